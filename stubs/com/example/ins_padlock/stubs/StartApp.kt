/*
 * The app's start under Robolectric (not a test): two stand-in padlocks in range, page.Connect
 * from the launcher intent; then, as a user would, it waits for the scan, taps the padlock given by
 * -Dserial (default: the first row) and prints what each screen shows. README gives the command.
 */
package com.example.ins_padlock.stubs

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val phone = Phone()

    @Test
    fun start() {
        phone.inRange(Padlock("030DACC5", rssi = -52)) // locked, cable in, battery 80 %, joined
        phone.inRange(Padlock("02715B0F", rssi = -71).apply { this[0x87] = "0004"; this[0x5F] = "2D"; this[0x03] = "0000" })
        phone.start()
        phone.waitFor { phone.rows().size == 2 }
        println("== Connect (from the launcher intent), rows after the scan:")
        phone.rows().forEach { println("  " + it.replace("\n", "\n    ")) }
        val serial = System.getProperty("serial")?.takeIf { it.isNotBlank() }?.uppercase()
        println("== tap on " + (serial?.let { "the row of $it" } ?: "the first row"))
        val status = phone.open(serial)
        println("  toast: ${phone.toast()}")
        val padlock = phone.padlocks.first { it.connected }
        phone.waitFor { padlock.frames.any { it.startsWith("0305") } }
        phone.idle(500)
        println("== Status, after its read of ${padlock.serial}:")
        texts(status.window.decorView).forEach { println("  $it") }
    }

    /** What a page shows, in layout order: "view id: text" (an empty field shows its hint in brackets). */
    private fun texts(v: View): List<String> {
        if (v.visibility != View.VISIBLE) return emptyList()
        if (v is ViewGroup) return (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        val text = when {
            v is EditText && v.text.isEmpty() -> "[${v.hint ?: ""}]"
            v is TextView -> v.text.toString()
            else -> ""
        }
        val id = if (v.id > 0) v.resources.getResourceEntryName(v.id) + ": " else ""
        return if (text.isBlank()) emptyList() else listOf(id + text)
    }
}
