/*
 * Holds app-wide settings and state as mutable companion fields, so every reader and writer shares
 * one copy; the four lists are fixed text choices.
 */
package com.example.ins_padlock.helper

class Helper_val {

    companion object {
        val transmission_keep_alive = listOf("10min", "30min", "60min", "120min")
        val transmission_technical_frame = listOf("12h", "24h", "48h", "72h")
        val auto_relock = listOf("10s", "30s", "60s")
        val motion_setup = listOf("1min", "5min", "10min", "15min")

        // Status
        var status_disconnect:Int = 0
        var status_direct_read = false
        var need_rtc = true

        var deviceName: String = ""
        var deviceAddress: String = ""

        /**
         * Starts with two pairs; any caller may add or replace entries at run time.
         */
        var userID: MutableList<Pair<String, String>> = mutableListOf(
            Pair("030DACC5", "1234"),
            Pair("02715B0F", "1234")
        )

        var anti_reco = false
    }

}
