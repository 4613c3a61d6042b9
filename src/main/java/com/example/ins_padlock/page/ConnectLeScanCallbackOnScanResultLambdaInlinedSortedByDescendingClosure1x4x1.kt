package com.example.ins_padlock.page

import java.util.Comparator

class ConnectLeScanCallbackOnScanResultLambdaInlinedSortedByDescendingClosure1x4x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as Connect.InfoDevice).rssi, (a as Connect.InfoDevice).rssi)
    }
}
