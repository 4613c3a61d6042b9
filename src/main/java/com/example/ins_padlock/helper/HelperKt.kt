@file:JvmName("HelperKt")

package com.example.ins_padlock.helper

import java.util.UUID

val serviceUUID: UUID = UUID.fromString("4880c12c-fdcb-4077-8920-a450d7f9b907")
val characteristicUUID: UUID = UUID.fromString("fec26ec4-6d71-4442-9f81-55bc21d658d6")
