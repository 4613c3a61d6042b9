/*
 * Robolectric tests that open each setup page from the app menu, change its controls as a user
 * would, and then check three things: the exact frames the Padlock received, its registers
 * afterwards, and the dialog text. Write frames follow the Padlock's grammar: 04, a register
 * count, then for each register its id, length and value. A length with bit 7 set carries a mask
 * before the value, so only the masked bits change. Reopening a page after a write checks that the
 * stored values read back into the same controls.
 */
package com.example.ins_padlock

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.example.ins_padlock.FileManager.FileManager
import com.example.ins_padlock.page.TAP_Setup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** JOBS 14-19, each reached from the app's start: Connect -> the padlock -> Status -> the menu. */
@RunWith(RobolectricTestRunner::class)
class SetupPagesTest : PadlockPage() {

    @Test fun transmissionShowsAndWritesBothPeriodsAndGatesLoRaWAN() {
        // 0078 is entry 2 of the keep-alive table and 21C0 is entry 3 of the technical-frame
        // table, so the two spinners must open at positions 2 and 3.
        p[0x2D] = "0078"; p[0x44] = "21C0"
        reach(R.id.menu_transmission_setup)
        assertEquals(listOf(2, 3), listOf(pos(R.id.transmission_keep_alive), pos(R.id.transmission_technical_frame)))
        assertEquals(emptyList<String>(), sent { tap(R.id.send_conf) }) // nothing changed: Send is not armed

        pick(R.id.transmission_keep_alive, 0)
        // Both periods are written unmasked even though only keep-alive changed: 04 02, then 2D 02
        // 0014 (keep-alive entry 0), then 44 02 21C0 unchanged.
        assertSent("04022D0200144402" + "21C0") { tap(R.id.send_conf) }
        assertEquals("0014" to "21C0", p[0x2D] to p[0x44])
        assertEquals("Transfer successful", dialog())

        // The Padlock sends no reply to 00 6D FF 01 01. The button acts here because the default
        // registers give 02 = 0000 and 03 with bit 14 set.
        assertSent("006DFF0101") { tap(R.id.transmision_setup_lorawan) } // joined, run mode
        p[0x02] = "0001" // storage mode
        reopen(R.id.menu_transmission_setup)
        assertFalse(lit(R.id.transmision_setup_lorawan))
        assertEquals(emptyList<String>(), sent { tap(R.id.transmision_setup_lorawan) })
    }

    @Test fun motionShowsSendsAndSwitchesMotionWithItsOverlay() {
        // The last three words are bytes 9-10 (start delay), 11-12 and 13-14 (stop delay), in
        // seconds. The low two bits of byte 1 hold the sensitivity level.
        p[0x60] = "55F3" + "00000000000000" + "0258" + "0000" + "0384" // high, start 10 min, stop 15 min
        reach(R.id.menu_motion_setup)
        assertEquals(listOf(2, 3), listOf(pos(R.id.motion_start), pos(R.id.motion_stop)))
        assertEquals(listOf(false, false, true, true),
            listOf(R.id.motion_setup_low, R.id.motion_setup_med, R.id.motion_setup_high, R.id.motion_setup_motion).map(::lit))
        assertFalse(overlay())

        tap(R.id.motion_setup_low)
        // Length 8F is a masked 15-byte write. Its mask 00 03 … FFFF 0000 FFFF opens only the
        // sensitivity bits and the two delay words. Byte 1 becomes (F3 and not 03) or 01 = F1.
        assertSent("0401608F000300000000000000FFFF0000FFFF" + "0001" + "00000000000000" + "0258" + "0000" + "0384") { tap(R.id.send_conf) }
        assertEquals("55F1" + "00000000000000" + "0258" + "0000" + "0384", p[0x60]) // masked: byte 0 and byte 1's high bits kept
        assertEquals("Transfer successful", dialog())
        pick(R.id.motion_stop, 0)
        tap(R.id.send_conf)
        // Stop entry 0 of the delay table is 003C (60 s), stored in bytes 13-14.
        assertEquals("003C", p[0x60].takeLast(4))

        tap(R.id.motion_setup_motion)
        assertEquals("Are you sure you want to deactivate MOTION ?", dialog())
        // Register 82 is masked with 1028 and 57 with 0006, and both are written as zeros. This
        // clears bits 3, 5 and 12 of 82 and bits 1 and 2 of 57. The 300 ms covers the write
        // callback and the reply that follows it.
        assertEquals(listOf("0402828210280000578200060000"), sent { answer(ms = 300) })
        assertEquals("0000" to "0000", p[0x82] to p[0x57])
        assertEquals("Write successful", dialog())
        // With motion off, the overlay covers the page and the sensitivity buttons are disabled.
        assertTrue(overlay())
        assertFalse(page.findViewById<View>(R.id.motion_setup_low).isEnabled)

        tap(R.id.motion_setup_motion)
        assertEquals("Are you sure you want to activate MOTION and to deactivate TAP ?", dialog())
        // The masks are the same as for deactivation, but the values are now 0008 and 0002, the
        // only pair SetupRulesTest accepts as motion on.
        assertEquals(listOf("0402828210280008578200060002"), sent { answer(ms = 300) })
        assertEquals("0008" to "0002", p[0x82] to p[0x57])
        assertEquals("Write successful", dialog())
        assertFalse(overlay())
    }

    @Test fun eventsShowsCheckboxesAndWritesWhatThePageWrites() {
        reach(R.id.menu_events_setup) // 8B 2115: all five log bits; 8D 0115: start, stop, shock, cable cut
        val log = listOf(R.id.start_log, R.id.stop_log, R.id.shock_log, R.id.cable_cut_log, R.id.open_case_log)
        val lora = listOf(R.id.start_lora, R.id.stop_lora, R.id.shock_lora, R.id.cable_cut_lora)
        assertTrue((log + lora).all(::checked))
        assertEquals(emptyList<String>(), sent { tap(R.id.send_conf) }) // a read leaves nothing to send

        tap(R.id.cable_cut_log)
        // Each register is written masked with its default bits (2115 and 0115), so bits outside
        // the page's boxes are kept. Clearing cable-cut log, bit 8, turns 2115 into 2015.
        assertSent("04028B822115" + "2015" + "8D820115" + "0115") { tap(R.id.send_conf) }
        assertEquals("2015" to "0115", p[0x8B] to p[0x8D])
        assertEquals("Transfer successful", dialog())
        reopen(R.id.menu_events_setup)
        assertFalse(checked(R.id.cable_cut_log))
        assertTrue(checked(R.id.open_case_log) && checked(R.id.cable_cut_lora))
        tap(R.id.start_log); tap(R.id.shock_lora)
        // The masks stay the same. Start log clears bit 0 of 8B (2015 to 2014) and shock LoRa
        // clears bit 4 of 8D (0115 to 0105).
        assertSent("04028B822115" + "2014" + "8D820115" + "0105") { tap(R.id.send_conf) }
        assertEquals("2014" to "0105", p[0x8B] to p[0x8D])
        reopen(R.id.menu_events_setup)
        // After the reopen, each box follows its stored bit again.
        assertEquals(listOf(false, true, false, true), listOf(R.id.start_log, R.id.shock_log, R.id.shock_lora, R.id.start_lora).map(::checked))
    }

    @Test fun tapShowsCodesSwitchesTapInitsTiltAndTakesANewPin() {
        // PIN "1234" (reg 68 31323334), day 2025-01-01: 5479 days since 2010 = 0x1C374A80 s
        reach(R.id.menu_tap_setup) { TAP_Setup::class.java.getDeclaredField("rtchexValue").apply { isAccessible = true }.set(it, "1C374A80") }
        // The codes come from register 68 and that day value; only their results are checked here.
        assertEquals("4231" to "5552", text(R.id.tap_setup_tempo_pin_code) to text(R.id.tap_setup_daily_tap_code))
        assertFalse(lit(R.id.tap_setup_tap)) // 57 0002, 82 0008: motion, not TAP
        assertTrue(overlay())
        assertFalse(page.findViewById<View>(R.id.tap_setup_init).isEnabled)

        tap(R.id.tap_setup_tap)
        assertEquals("Are you sure you want to activate TAP ?", dialog())
        // TAP uses the same masks as motion (1028 on 82, 0006 on 57) but writes 1020 and 0004.
        // That sets bits 5 and 12 of 82 and bit 2 of 57.
        assertEquals(listOf("0402828210281020578200060004"), sent { answer() })
        assertEquals("1020" to "0004", p[0x82] to p[0x57])
        assertEquals("Write successful", dialog())
        // The OK on "Write successful" is what leaves the overlay hidden.
        answer()
        assertFalse(overlay())

        tap(R.id.tap_setup_init)
        assertEquals("Are you sure you want to reinitialize TAP tilt reference ?", dialog())
        // 18 is a one-byte frame. The Padlock replies 98 00, or 98 FF when tiltInitError is set.
        assertEquals(listOf("18"), sent { answer() })
        assertEquals("TAP tilt refercence successfully init", dialog())

        phone.type(page.findViewById<EditText>(R.id.tap_setup_pin_code), "ABCD")
        // The PIN is written unmasked as four bytes, one ASCII byte per typed character (A = 41).
        assertSent("0401680441424344") { tap(R.id.send_conf) }
        assertEquals("41424344", p[0x68])
        assertEquals("TAP code updated", dialog())
        phone.idle(300) // the page reads the PIN back and computes the new codes
        // Both codes change because register 68 now holds 41424344.
        assertEquals("1324" to "3541", text(R.id.tap_setup_tempo_pin_code) to text(R.id.tap_setup_daily_tap_code))
    }

    @Test fun cableReplacementDetectsTheNewCableAndClearsEventStatus() {
        // The fitted cable differs from the id in register 96 (A1B2C3D4E5F60718 by default), and
        // register 88 has bits 8 and 13 set.
        p.cable = "0102030405060708"; p[0x88] = "2100"
        reach(R.id.menu_cable_management)
        assertEquals("A1B2C3D4E5F60718", text(R.id.cable_management_cable_id))

        tap(R.id.cable_management_replacement)
        assertEquals("Replace the cable, then press Replace Done.", dialog())
        // The frame is 37 followed by the user ID bytes 12 34. The Padlock copies its cable id
        // into register 96 and replies B7 00.
        assertSent("371234") { answer() } // the user ID saved for this serial
        assertEquals("Detection in progress", dialog())
        // The page first reads 96 (8 bytes) and 87 (2 bytes), then writes FFFF to 88. The Padlock
        // applies a write to 88 as bits to clear, so 2100 becomes 0000.
        assertEquals(listOf("03019608", "03018702", "04018802FFFF"), sent { phone.idle(1200) })
        assertEquals("Cable replaced successfully", dialog())
        // The field now shows the id just read back from register 96.
        assertEquals("0102030405060708", text(R.id.cable_management_cable_id))
        assertEquals("0000", p[0x88])
    }

    @Test fun logFileReadsBackTheSavedProfileAndSharesItThroughTheProvider() {
        reach(R.id.menu_profil_management)
        tap(R.id.profil_management_setup_reading)
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("site-7")
        answer()
        // The log lines join into one JSON object keyed by register id in uppercase hex, with the
        // values in lowercase hex.
        val saved = JSONObject(FileManager(page).getLogs().joinToString("\n"))
        // These are the default values of 2D, 44, 60, 8B and 8D.
        assertEquals(listOf("003c", "0b40", "000200000000000000003c0000012c", "2115", "0115"),
            listOf("2D", "44", "60", "8B", "8D").map(saved::getString))

        FileManager(page).shareLogFile()
        phone.idle()
        // The share goes out as a chooser that wraps a send intent whose stream is a content URI.
        val chooser = phone.external.last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content" to "ins.app.ins_nfc_ble.nfc.provider", uri.scheme to uri.authority)
        // Reading through the URI returns exactly the saved lines, so the provider serves that
        // file.
        assertEquals(FileManager(page).getLogs(), page.contentResolver.openInputStream(uri)!!.reader().readLines())

        // With logFileName pointing at a file never written, shareLogFile shows a toast instead of
        // a chooser.
        FileManager.logFileName = "never-saved"
        FileManager(page).shareLogFile()
        assertEquals("The log file does not exist.", phone.toast())
    }
}
