package com.example.ins_padlock.page

import java.util.function.Predicate

internal class ConnectSamJavaUtilFunctionPredicateClosure0<T>(private val function: (T) -> Boolean) : Predicate<T> {
    override fun test(t: T): Boolean {
        return function(t)
    }
}
