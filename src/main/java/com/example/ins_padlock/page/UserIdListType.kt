/*
 * Gson TypeToken that keeps the List<Pair<String, String>> type at runtime.
 */
package com.example.ins_padlock.page

import com.google.gson.reflect.TypeToken

class UserIdListType internal constructor() : TypeToken<List<Pair<String, String>>>()
