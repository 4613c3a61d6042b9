/*
 * Robolectric tests of the Status page reached through Connect, run against Padlock. On opening,
 * the page sends the padlock clock as seconds since 2010, reads five registers and shows them as
 * text. Its Send, Clear, Disconnect and Help controls then write, clear, close the link or show a
 * dialog. Each test checks the frames through Padlock.since, the registers, the dialogs and the
 * user IDs saved per serial in SharedPreferences as a JSON list.
 */
package com.example.ins_padlock

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import com.example.ins_padlock.page.Connect
import com.example.ins_padlock.stubs.Padlock
import com.example.ins_padlock.stubs.Phone
import com.google.gson.JsonParser
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** JOBS 5-8: the Status page reached from Connect, against the padlock stand-in. */
@RunWith(RobolectricTestRunner::class)
class StatusPageTest {
    @get:Rule val phone = Phone()
    /**
     * A read of five registers, each given as id and length: 70 (3 bytes), 03 (2), 5F (1), 88 (2)
     * and 6E (12).
     */
    private val read = "0305700303025F0188026E0C"
    /**
     * The order matches the expected lists below: LoRaWAN, battery, seal, tamper, BLE security,
     * user ID.
     */
    private val shown = listOf(R.id.status_lorawan, R.id.status_battery_level, R.id.status_seal, R.id.status_tamper,
        R.id.status_ble_security, R.id.status_user_id)

    private fun fields() = shown.map { phone.top!!.text(it) }
    /**
     * A masked 12-byte write of 6E (8C). Mask and value both hold only byte 5's 04 bit, so it sets
     * that bit and keeps the rest.
     */
    private val security = "6E8C000000000004000000000000000000000004000000000000"
    private fun prefs() = phone.app.getSharedPreferences("com.example.ins_padlock", Context.MODE_PRIVATE)
    /** The saved user IDs (SharedPreferences "userID", a JSON list of {first: serial, second: ID}). */
    private fun saved() = prefs().getString("userID", null)?.let { JsonParser.parseString(it).asJsonArray }
        ?.map { it.asJsonObject.let { o -> o["first"].asString to o["second"].asString } } ?: emptyList()

    @Test fun readSetsTheClockAndShowsTheRegisters() {
        val p = Padlock("030DACC5")
        val s = phone.reach(p)
        val since2010 = Calendar.getInstance().apply { set(2010, 0, 1, 0, 0, 0); set(Calendar.MILLISECOND, 0) }
        // The clock must be within 5 s of the seconds since local midnight on 2010-01-01.
        assertEquals((System.currentTimeMillis() - since2010.timeInMillis) / 1000.0, p.clock!!.toDouble(), 5.0)
        // Exactly one 11 frame is sent, carrying the clock as four big-endian bytes.
        assertEquals("11%08X".format(p.clock), p.frames.single { it.startsWith("11") })
        assertTrue(read in p.frames)
        assertEquals("030DACC5", s.text(R.id.status_sn))
        // Defaults: 03 = 4000 gives Joined, and 5F = 14 (20) gives 80%. The battery text is 100
        // minus the register, so 3C gives 40% and 00 gives 100%.
        assertEquals(listOf("Joined", "80%", "OK", "OK", "Enabled", "1234"), fields())
        // 88 = 2100 sets the seal and tamper bits, and a zero 6E clears the security bit.
        p[0x03] = "0000"; p[0x5F] = "3C"; p[0x88] = "2100"; p[0x6E] = "00".repeat(12)
        phone.menu(R.id.menu_status, 1600) // Status again: its read on resume
        assertEquals(listOf("Unjoined", "40%", "Default", "Tamper Detected", "Disabled", "1234"), fields())
    }

    @Test fun sendWritesThePinAndSavesTheUserIdOfThisSerial() {
        val p = Padlock("030DACC5")
        phone.reach(p)
        val n = p.frames.size
        phone.press(R.id.send_conf) // nothing changed yet: Send does nothing
        assertEquals(n, p.frames.size)
        assertNull(dialog())
        p[0x6E] = "00".repeat(12)
        phone.enter(R.id.status_pin_code, "a1b2c3")
        phone.enter(R.id.status_user_id, "ABCD")
        phone.press(R.id.send_conf)
        // The typed PIN must not appear in any log message.
        assertFalse(ShadowLog.getLogs().any { it.msg.contains("a1b2c3", ignoreCase = true) })
        // The PIN goes uppercased as three bytes to 70. The same frame also carries the masked
        // write that sets the security bit.
        assertEquals(listOf("04027003A1B2C3$security"), p.since(n))
        assertEquals("A1B2C3", p[0x70])
        assertEquals("000000000004000000000000", p[0x6E])
        assertEquals("Information: Transfer successful", dialog())
        assertEquals(listOf("030DACC5" to "ABCD"), saved())
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(p.address)
        // Marking the device bonded makes the unpairing on OK visible.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED); shadowOf(device).setCreatedBond(true)
        phone.answer() // OK unpairs the padlock
        assertEquals(BluetoothDevice.BOND_NONE, device.bondState)
        phone.menu(R.id.menu_status, 1600) // the next status reply loads the saved ID
        assertEquals("ABCD", phone.top!!.text(R.id.status_user_id))
    }

    @Test fun clearEventsGivesClearOkAndAFreshReadOrClearNok() {
        val p = Padlock("030DACC5").apply { this[0x88] = "2100" }
        phone.reach(p)
        assertEquals(listOf("Default", "Tamper Detected"), fields().subList(2, 4))
        val n = p.frames.size
        phone.press(R.id.status_clear)
        // Clear sends 33 followed by a write of FFFF to 88. The Padlock applies that as bits to
        // clear, and the page then reads the registers again.
        assertEquals(listOf("3304018802FFFF", read), p.since(n))
        assertEquals("Information: Events cleared", dialog())
        assertEquals(listOf("OK", "OK"), fields().subList(2, 4))
        // With writeError set, the status is FF and the page reports a failure.
        p.writeError = true
        phone.press(R.id.status_clear)
        assertEquals("Information: Clearing events failed", dialog())
    }

    @Test fun disconnectClosesTheLinkAndHelpShowsItsDialog() {
        val p = Padlock("030DACC5")
        phone.reach(p)
        phone.press(R.id.info)
        assertEquals("Help: Change a setting, then press SEND to write it to the padlock.", dialog())
        // The 500 ms covers the disconnect callbacks before Connect is back on top.
        phone.press(R.id.status_disconnect, 500)
        assertFalse(p.connected)
        assertEquals(1, p.disconnects)
        assertTrue(phone.top is Connect)
        assertEquals("Disconnected", phone.toast())
    }

    /** Each bit is read alone: all other bits set (or clear) leave the text as it was. */
    @Test fun statusBitsAreDecodedFromTheirOwnPlaces() {
        // Every register is the inverse of what its text needs: 03 lacks only bit 14, 88 lacks
        // only bits 8 and 13, and 6E lacks only byte 5's 04 bit. 5F = 00 shows 100%.
        val p = Padlock("030DACC5").apply { this[0x03] = "BFFF"; this[0x5F] = "00"; this[0x88] = "DEFF"; this[0x6E] = "FFFFFFFFFFFBFFFFFFFFFFFF" }
        phone.reach(p)
        assertEquals(listOf("Unjoined", "100%", "OK", "OK", "Disabled"), fields().dropLast(1))
        p[0x03] = "4000"; p[0x5F] = "64"; p[0x88] = "2100"; p[0x6E] = "000000000004000000000000"
        phone.menu(R.id.menu_status, 1600)
        assertEquals(listOf("Joined", "0%", "Default", "Tamper Detected", "Enabled"), fields().dropLast(1))
        // 0100 alone shows that seal reads bit 8 and tamper reads bit 13.
        p[0x88] = "0100"
        phone.menu(R.id.menu_status, 1600)
        assertEquals(listOf("Default", "OK"), fields().subList(2, 4))
    }

    /** IDs saved in an earlier run are read back per serial; a new ID adds an entry, a changed one replaces it. */
    @Test fun userIdsAreKeptPerSerialAsJson() {
        // commit writes the entry synchronously, before the app reads it.
        prefs().edit().putString("userID", """[{"first":"030DACC5","second":"BEEF"}]""").commit()
        // b has the weaker signal; reach opens a, the first padlock.
        val a = Padlock("030DACC5"); val b = Padlock("02715B0F", rssi = -70)
        phone.reach(a, b)
        assertEquals("BEEF", phone.top!!.text(R.id.status_user_id))
        phone.enter(R.id.status_user_id, "C0DE")
        phone.press(R.id.send_conf)
        phone.press(R.id.status_disconnect, 500)
        phone.idle(1000)
        phone.open(b.serial); phone.idle(1000)
        // b has no saved entry, and its field shows 1234 as a first reach does.
        assertEquals("1234", phone.top!!.text(R.id.status_user_id))
        phone.enter(R.id.status_user_id, "0B0B")
        phone.press(R.id.send_conf)
        // a's entry is replaced in place and b's entry is appended.
        assertEquals(listOf("030DACC5" to "C0DE", "02715B0F" to "0B0B"), saved())
    }

    /** PIN of 6 or not, user ID of 4 or not: what is written, saved, shown and told. */
    @Test fun eachPinAndUserIdCombinationHasItsAnswer() {
        val p = Padlock("030DACC5")
        phone.reach(p)
        // Each row gives the PIN, the user ID and the dialog expected; null means no dialog.
        for ((pin, uid, told) in listOf(
            Triple("123456", "AB12", "Transfer successful"),
            Triple("654321", "AB1", "only PIN CODE BLE\nTransfert Success"),
            Triple("12345", "AB14", "only User ID\nTransfert Success"),
            Triple("", "AB15", "only User ID\nTransfert Success"),
            Triple("12345", "AB", null))) {
            // Resetting makes each row's dialog and toast checks see only that row.
            ShadowAlertDialog.reset(); ShadowToast.reset()
            val n = p.frames.size
            val before = saved().toMap()["030DACC5"]
            phone.enter(R.id.status_pin_code, pin); phone.enter(R.id.status_user_id, uid)
            phone.press(R.id.send_conf)
            // Only a six-character PIN produces a frame. A valid user ID on its own writes nothing
            // and is only saved.
            assertEquals(if (pin.length == 6) listOf("04027003$pin$security") else emptyList<String>(), p.since(n))
            assertEquals(told?.let { "Information: $it" }, dialog())
            assertEquals(pin.length != 6, ShadowToast.showedToast("PIN CODE invalid and not write, please make sure to enter 6 digits"))
            assertEquals(uid.length != 4, ShadowToast.showedToast("USER ID invalid, please make sure to enter 4 digits"))
            // An invalid user ID leaves the saved entry as it was before the row.
            assertEquals(if (uid.length == 4) uid else before, saved().toMap()["030DACC5"])
        }
        // 654321 is the last six-character PIN in the table, so it is what register 70 holds.
        assertEquals("654321", p[0x70])
    }
}
