/*
 * Robolectric tests for the rules the setup pages follow. They cover the tables that map spinner
 * entries to register values in both directions, the bit combinations that light the motion, TAP
 * and LoRaWAN controls, and how event bits map to checkboxes and masked write values. They also
 * check the page's answers when Padlock flags (writeError, tiltInitError, standby, cut) turn its
 * replies into errors. Each check sets registers, reopens the page so that it reads them again,
 * and then compares controls, frames or dialogs.
 */
package com.example.ins_padlock

import android.view.View
import android.widget.EditText
import com.example.ins_padlock.page.TAP_Setup
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** The tables, bit tests and reply branches the setup pages rest on, through the pages and the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SetupRulesTest : PadlockPage() {

    @Test fun transmissionPeriodTablesBothWaysAndLoRaWANOnlyWhenJoined() {
        val ka = listOf("0014", "003C", "0078", "00F0") // 10, 30, 60, 120 min in 30 s units
        val tech = listOf("05A0", "0B40", "1680", "21C0") // 12, 24, 48, 72 h
        reach(R.id.menu_transmission_setup)
        for (i in 0..3) {
            // Opposite indices make every pass write a different pair. For example, i = 0 expects
            // 0014 followed by 21C0.
            pick(R.id.transmission_keep_alive, i); pick(R.id.transmission_technical_frame, 3 - i)
            tap(R.id.send_conf)
            assertEquals(ka[i] + tech[3 - i], p[0x2D] + p[0x44])
            reopen(R.id.menu_transmission_setup)
            // Reading back must turn each stored value into the same spinner index.
            assertEquals(listOf(i, 3 - i), listOf(pos(R.id.transmission_keep_alive), pos(R.id.transmission_technical_frame)))
        }
        // With the default register 03 (4000), LoRaWAN is lit.
        assertTrue(lit(R.id.transmision_setup_lorawan))
        p[0x03] = "BFFF" // every status bit but 14 (joined)
        reopen(R.id.menu_transmission_setup)
        assertFalse(lit(R.id.transmision_setup_lorawan))
        assertEquals(emptyList<String>(), sent { tap(R.id.transmision_setup_lorawan) })
    }

    @Test fun motionDelayTablesSensitivityAndTheMotionBits() {
        val delay = listOf("003C", "012C", "0258", "0384") // 1, 5, 10, 15 min in seconds
        val level = listOf(R.id.motion_setup_low, R.id.motion_setup_med, R.id.motion_setup_high)
        reach(R.id.menu_motion_setup) // medium
        for (i in 0..3) {
            pick(R.id.motion_start, i); pick(R.id.motion_stop, 3 - i)
            // Byte 1 follows (i + 1) % 4: low 1, medium 2, high 3. At i = 3, high is tapped a
            // second time and turns off, so 0 is written and no level is lit after the reopen.
            tap(level[minOf(i, 2)]) // the fourth tap takes high back off: no sensitivity
            tap(R.id.send_conf)
            val r = p[0x60]
            // substring(2, 4) is byte 1, substring(18, 22) is bytes 9-10 (start), and takeLast(4)
            // is bytes 13-14 (stop).
            assertEquals(listOf((i + 1) % 4, delay[i], delay[3 - i]), listOf(r.substring(2, 4).toInt(16), r.substring(18, 22), r.takeLast(4)))
            reopen(R.id.menu_motion_setup)
            assertEquals(listOf(i, 3 - i), listOf(pos(R.id.motion_start), pos(R.id.motion_stop)))
            assertEquals(level.indices.map { it == i }, level.map(::lit))
        }
        // motion on only with 57 bit 1 set, bit 2 clear and 82 bit 3 set, bits 5 and 12 clear
        for ((r57, r82) in listOf("0002" to "0008", "0000" to "0008", "0006" to "0008", "0002" to "0000", "0002" to "0028", "0002" to "1008")) {
            p[0x57] = r57; p[0x82] = r82
            reopen(R.id.menu_motion_setup)
            val on = r57 == "0002" && r82 == "0008"
            // The switch and the overlay are opposites in every case.
            assertEquals(r57 + r82, on to !on, lit(R.id.motion_setup_motion) to overlay())
        }
        // With writeError set, the Padlock stores nothing and answers with status FF, which the
        // page reports as "Write failed".
        p.writeError = true
        tap(R.id.motion_setup_motion)
        answer()
        assertEquals("Write failed", dialog())
    }

    @Test fun eventsBitsReadIntoTheirCheckboxesAndTheWriteFrame() {
        val log = mapOf(0 to R.id.start_log, 2 to R.id.stop_log, 4 to R.id.shock_log, 8 to R.id.cable_cut_log, 13 to R.id.open_case_log)
        val lora = mapOf(0 to R.id.start_lora, 2 to R.id.stop_lora, 4 to R.id.shock_lora, 8 to R.id.cable_cut_lora)
        val all = log.values + lora.values
        reach(R.id.menu_events_setup)
        for ((reg, bits) in listOf(0x8B to log, 0x8D to lora)) for ((bit, box) in bits) {
            // Exactly one bit is set in one register. For example, bit 13 of 8B gives 2000, and
            // only its box may be checked.
            p[0x8B] = "0000"; p[0x8D] = "0000"; p[reg] = "%04X".format(1 shl bit)
            reopen(R.id.menu_events_setup)
            assertEquals("reg %X bit $bit".format(reg), all.map { it == box }, all.map(::checked))
        }
        // open case, cable cut log, cable cut lora -> the two masked words; other bits kept
        p[0x8B] = "FFFF"; p[0x8D] = "FFFF"
        reopen(R.id.menu_events_setup)
        // Bits outside the masks 2115 and 0115 are kept. With no box checked, 8B becomes FFFF and
        // not 2115 = DEEA, then or 0015 = DEFF.
        for ((set, frame, regs) in listOf(
            Triple(listOf(false, false, false), "0015" + "8D8201150015", "DEFF" + "FEFF"),
            Triple(listOf(true, false, true), "2015" + "8D8201150115", "FEFF" + "FFFF"),
            Triple(listOf(false, true, false), "0115" + "8D8201150015", "DFFF" + "FEFF"),
            Triple(listOf(true, true, true), "2115" + "8D8201150115", "FFFF" + "FFFF"))) {
            // A tap toggles a box, so only boxes whose state differs from the row are tapped.
            listOf(R.id.open_case_log, R.id.cable_cut_log, R.id.cable_cut_lora).zip(set).forEach { (box, on) -> if (checked(box) != on) tap(box) }
            assertSent("04028B822115$frame") { tap(R.id.send_conf) }
            assertEquals(regs, p[0x8B] + p[0x8D])
        }
    }

    @Test fun tapBitsDayCounterAndReplies() {
        val zone = TimeZone.getDefault()
        // UTC as the default zone makes the page's local midnight match the UTC date used here.
        // The finally block restores the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            // The day count is taken before and after the page opens, so a date change in between
            // still passes.
            val days = { ChronoUnit.DAYS.between(LocalDate.of(2010, 1, 1), LocalDate.now(ZoneOffset.UTC)) * 86400 }
            val before = days()
            p[0x6C] = "00" + "FF".repeat(8) // byte 0 not 05: the page writes it back
            reach(R.id.menu_tap_setup)
            val rtc = TAP_Setup::class.java.getDeclaredField("rtcValue").apply { isAccessible = true }.get(page) as Long
            assertTrue(rtc == before || rtc == days()) // local midnight, in seconds since 2010-01-01
            // 6C 89 is a masked 9-byte write: mask FF on byte 0 only, with value 05. Bytes 1-8
            // keep their FF.
            assertTrue(p.frames.contains("04016C89FF0000000000000000050000000000000000"))
            assertEquals("05" + "FF".repeat(8), p[0x6C])
            assertEquals("Write successful", dialog())
        } finally {
            TimeZone.setDefault(zone)
        }
        // TAP on only with 57 bit 1 clear, bit 2 set and 82 bit 3 clear, bits 5 and 12 set
        for ((r57, r82) in listOf("0004" to "1020", "0006" to "1020", "0000" to "1020", "0004" to "1028", "0004" to "1000", "0004" to "0020")) {
            p[0x57] = r57; p[0x82] = r82
            reopen(R.id.menu_tap_setup)
            val on = r57 == "0004" && r82 == "1020"
            assertEquals(r57 + r82, on to !on, lit(R.id.tap_setup_tap) to overlay())
        }
        p[0x57] = "0004"; p[0x82] = "1020"
        reopen(R.id.menu_tap_setup)
        tap(R.id.tap_setup_tap)
        assertEquals("Are you sure you want to deactivate TAP ?", dialog())
        assertEquals(listOf("0402828210280000578200060000"), sent { answer() })
        assertEquals("0000" to "0000", p[0x82] to p[0x57])
        answer(ms = 300) // write_ok; its OK shows the overlay again
        assertTrue(overlay())

        // tiltInitError makes the Padlock answer 98 FF.
        p[0x57] = "0004"; p[0x82] = "1020"; p.tiltInitError = true
        reopen(R.id.menu_tap_setup)
        tap(R.id.tap_setup_init)
        answer()
        assertEquals("TAP tilt refercence error while init", dialog())

        val pin = page.findViewById<EditText>(R.id.tap_setup_pin_code)
        // "12G" has three characters, one of them not hex, so nothing is written.
        phone.type(pin, "12G")
        assertEquals(emptyList<String>(), sent { tap(R.id.send_conf) })
        assertEquals("PIN CODE must contain 4 hexa caracters", dialog())
        // This PIN is valid but the write fails, so register 68 keeps its default 31323334.
        p.writeError = true
        pin.setText("")
        phone.type(pin, "12AB")
        tap(R.id.send_conf)
        assertEquals("Write failed", dialog())
        assertEquals("31323334", p[0x68])

        p.cut = 20 // a read reply cut short: the page shows nothing of it and keeps its buttons locked
        reopen(R.id.menu_tap_setup)
        // Clearing the recorded dialogs lets the null check prove that the click opened none.
        ShadowAlertDialog.reset()
        page.findViewById<View>(R.id.tap_setup_tap).performClick()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun cableRepliesStandbyNoCableAndOpenCase() {
        reach(R.id.menu_cable_management)
        // In standby, the Padlock replies B7 FE and leaves register 96 unchanged.
        p.standby = true
        tap(R.id.cable_management_replacement); answer()
        assertEquals("The padlock is in standby mode: the cable cannot be replaced now", dialog())

        // An all-zero cable id counts as no cable. The id field shows the zeros now stored in 96.
        p.standby = false; p.cable = "0".repeat(16)
        tap(R.id.cable_management_replacement); answer(ms = 1200)
        assertEquals("Cable replacement failed: no cable detected", dialog())
        assertEquals("0".repeat(16), text(R.id.cable_management_cable_id))

        p.cable = "0102030405060708"; p[0x87] = "0011" // case open
        tap(R.id.cable_management_replacement); answer(ms = 1200)
        assertEquals("Cable replacement not finished: the case is open. Close it and press OK.", dialog())
        // No clear of register 88 is sent while the case is open.
        assertFalse(p.frames.contains("04018802FFFF"))
        p[0x87] = "0001"
        // OK reads register 87 again and, with the case now closed, clears 88.
        assertEquals(listOf("03018702", "04018802FFFF"), sent { answer() })
    }
}
