/*
 * Robolectric tests of the Connect page, driven through the Phone rule. Padlocks are put in range,
 * the app is started, and the test waits until the scan list shows them. Taps, typed serials and
 * dropped links are then checked against the rows, toasts, dialog titles and the frames each
 * padlock received. scanned() is the usual start of a test, and titles() and refresh() read what
 * the page shows. The last tests check advert decoding, the serial filter and the hex helpers on
 * their own.
 */
package com.example.ins_padlock

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.example.ins_padlock.bluetooth.BluetoothLeService
import com.example.ins_padlock.helper.Helper
import com.example.ins_padlock.helper.Helper_val
import com.example.ins_padlock.page.Connect
import com.example.ins_padlock.page.Status
import com.example.ins_padlock.stubs.Padlock
import com.example.ins_padlock.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Connect's jobs (JOBS.md 1-4) with stand-in padlocks in range, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * Phone is a JUnit rule, so a fresh one is set up around each test.
     */
    @get:Rule val phone = Phone()
    /**
     * b is stronger (-50 against -70), so its row comes first until a's RSSI is raised in the scan
     * test.
     */
    private val a = Padlock("030DACC5", rssi = -70)
    /**
     * b's registers 0x87 and 0x5F differ from a's, so its row shows another lock, cable and
     * battery text.
     */
    private val b = Padlock("02715B0F", rssi = -50).apply { this[0x87] = "0004"; this[0x5F] = "2D" }

    private fun str(id: Int) = phone.app.getString(id)
    /**
     * Only dialogs still showing count, and mapNotNull skips any dialog without an alertTitle
     * view.
     */
    private fun titles() = ShadowDialog.getShownDialogs().filter(Dialog::isShowing)
        .mapNotNull { it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString() }
    private fun Connect.refresh() = findViewById<Button>(R.id.selectDeviceRefresh)

    /**
     * Puts every padlock in range, starts the app and waits for one row per padlock; the returned
     * Connect is the started page.
     */
    private fun scanned(vararg p: Padlock): Connect {
        p.forEach { phone.inRange(it) }
        return phone.start().also { phone.waitFor { phone.rows().size == p.size } }
    }

    @Test
    fun startWithAllGrantedStartsServiceAndScan() {
        val connect = scanned(a)
        assertEquals(BluetoothLeService::class.java.name, shadowOf(phone.app).nextStartedService.component!!.className)
        assertNull(shadowOf(connect).lastRequestedPermission)
        assertEquals(emptyList<String>(), titles())
        assertEquals(str(R.string.refreshListsniffingStop), connect.refresh().text)
    }

    @Test
    fun startChecksAdapterPermissionsBluetoothAndLocation() {
        phone.bluetoothSupported = false
        phone.start()
        phone.idle(1000)
        assertEquals(str(R.string.not_supported), phone.toast())
        assertNull(phone.top)

        phone.bluetoothSupported = true
        phone.denyPermissions()
        val asked = phone.start()
        phone.idle(1000)
        assertTrue(shadowOf(asked).lastRequestedPermission.requestedPermissions.toList()
            .containsAll(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)))

        phone.grantPermissions()
        phone.bluetoothOn = false
        phone.locationOn = false
        asked.refresh().performClick()
        phone.idle(1000)
        assertEquals(listOf(str(R.string.plz_bluetooth), str(R.string.plz_gps)), titles())
        assertEquals(str(R.string.refreshListsniffingStart), asked.refresh().text)
    }

    @Test
    fun scanListsPadlocksByRssiUpdatedInPlaceAndRefreshStartsAndStops() {
        val connect = scanned(a, b)
        assertEquals(listOf("S/N : 02715B0F\nACS-Padlock - Open\nSmart Cable - Out\nRSSI : -50dBm - Battery 55%",
            "S/N : 030DACC5\nACS-Padlock - Locked\nSmart Cable - In\nRSSI : -70dBm - Battery 80%"), phone.rows())
        a.rssi = -40
        a[0x87] = "000B"
        phone.idle(1000)
        assertEquals(listOf("S/N : 030DACC5\nACS-Padlock - Error\nSmart Cable - Cut\nRSSI : -40dBm - Battery 80%",
            "S/N : 02715B0F\nACS-Padlock - Open\nSmart Cable - Out\nRSSI : -50dBm - Battery 55%"), phone.rows())

        // Stopping the scan freezes the rows, so a's new register value is still not shown 2 s
        // later; restarting shows it within 1 s.
        connect.refresh().performClick()
        assertEquals(str(R.string.refreshListsniffingStart), connect.refresh().text)
        assertEquals(str(R.string.refreshListsniffingStop), phone.toast())
        a[0x87] = "0001"
        phone.idle(2000)
        assertTrue(phone.rows()[0].contains("Error"))
        connect.refresh().performClick()
        assertEquals(str(R.string.refreshListsniffingStop), connect.refresh().text)
        assertEquals(str(R.string.refreshListsniffingStart), phone.toast())
        phone.idle(1000)
        assertTrue(phone.rows()[0].contains("Locked"))
        phone.back() // leaving the app ends the scan
        // No scan callback is left on the adapter's LE scanner after Back.
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.size)
    }

    @Test
    fun theRowsShownAreTheListATapPicksFrom() {
        val connect = scanned(a, b)
        connect.refresh().performClick()
        connect.refresh().performClick() // a new scan starts from an empty list
        assertEquals(emptyList<String>(), phone.rows())
        phone.idle(1000)
        phone.type(connect.findViewById(R.id.snDevice), "030D") // before the next advert redraws the rows
        assertEquals(listOf("S/N : 030DACC5"), phone.rows().map { it.lines()[0] })
        assertEquals("030DACC5", phone.open().intent.getStringExtra(Connect.EXTRA_NAME))
    }

    @Test
    fun serialFieldTakesEightHexCharactersAndFiltersRows() {
        val connect = scanned(a, b)
        val sn = connect.findViewById<EditText>(R.id.snDevice)
        // Characters that are not hex are dropped and at most eight are kept: 0x3g0Dz keeps 0, 3,
        // 0 and D, then ACC5FF adds only ACC5, reaching eight.
        phone.type(sn, "0x3g0Dz")
        assertEquals("030D", sn.text.toString())
        phone.idle(1000)
        assertEquals(listOf("S/N : 030DACC5"), phone.rows().map { it.lines()[0] })
        phone.type(sn, "ACC5FF")
        assertEquals("030DACC5", sn.text.toString())
    }

    @Test
    fun tapConnectsThroughTheGattChainAndFirstReplyOpensStatus() {
        val connect = scanned(a, b)
        val status = phone.open("030DACC5")
        assertTrue(shadowOf(phone.app).boundServiceConnections.contains(connect.serviceConnection))
        assertTrue(a.connected && a.notifying && !b.connected)
        assertEquals(244, a.mtu)
        assertEquals("0304700303025F018802", a.frames[0])
        assertEquals("030DACC5", status.intent.getStringExtra(Connect.EXTRA_NAME))
        assertEquals("030DACC5", status.findViewById<TextView>(R.id.status_sn).text)
        assertFalse(connect.loadingDialog.isAdded)
        assertEquals("Connected", phone.toast())
    }

    @Test
    fun tapShowsLoadingAndALostLinkGivesItsToast() {
        val connect = scanned(a)
        // Status 0 gives a plain Disconnected toast and status 8 is added to the text. Either way
        // the dialog closes, the link is gone and Helper_val.status_disconnect keeps the status.
        for ((status, toast) in listOf(0 to "Disconnected", 8 to "Disconnected with status : 8")) {
            phone.tap()
            phone.waitFor { a.connected }
            assertTrue(connect.loadingDialog.isAdded)
            a.dropLink(status)
            phone.idle(500)
            assertEquals(toast, phone.toast())
            assertFalse(connect.loadingDialog.isAdded || a.connected)
            assertEquals(status, Helper_val.status_disconnect)
        }
        phone.tap()
        phone.pages.last().pause().stop() // Home while it connects: the loading dialog times out in the background
        phone.idle(10_000)
        phone.pages.last().restart().resume()
        assertFalse(connect.loadingDialog.isAdded)
    }

    @Test
    fun aLinkLostBeforeTheFirstReplyEndsTheProbeLoop() {
        scanned(a)
        phone.tap()
        phone.waitFor { a.frames.isNotEmpty() }
        a.dropLink(8)
        phone.idle(500)
        phone.open()
        val n = a.frames.size
        phone.live(2500)
        assertEquals(emptyList<String>(), a.since(n).filter { it == "0304700303025F018802" })
    }

    @Test
    fun aFailedDiscoveryOrAPadlockThatCannotNotifyLeavesConnectOnTop() {
        a.discoveryError = true
        scanned(a, b.apply { cccd = false })
        phone.tap(a.serial)
        phone.idle(1000)
        assertEquals("onServicesDiscovered received: 129", phone.toast())
        phone.idle(10_000)
        phone.tap(b.serial) // no 2902 descriptor: the probe goes on, unanswered, until the timeout
        phone.waitFor { b.frames.size >= 2 }
        phone.idle(10_000)
        assertTrue(phone.top is Connect && !(phone.top as Connect).loadingDialog.isAdded)
    }

    @Test
    fun advertDecodingGivesEachLockAndCableStateAndSkipsOtherAdverts() {
        val states = listOf("Open" to "In", "Locked" to "Out", "Locked in LockOut mode" to "Cut", "Error" to "Checks Disable")
        states.indices.forEach { phone.inRange(Padlock("0000000$it", rssi = -40 - it).apply { this[0x87] = "000" + "05AF"[it] }) }
        phone.start()
        phone.waitFor { phone.rows().size == 4 }
        phone.hear("11111111", "C4:64:11:11:11:11", -30, Padlock.hex("0054000000140001")) // another product
        phone.hear("22222222", "C4:64:22:22:22:22", -30, Padlock.hex("00530000001400")) // 7 bytes: too short
        phone.idle(1000)
        assertEquals(states.map { (lock, cable) -> "ACS-Padlock - $lock\nSmart Cable - $cable" },
            phone.rows().map { it.lines().subList(1, 3).joinToString("\n") })
    }

    @Test
    fun serialFilterIsExactAtEightCharactersAndPartialBelow() {
        val connect = scanned(a, b)
        val sn = connect.findViewById<EditText>(R.id.snDevice)
        // 5 is in both serials (2 rows), 0D only in a's (1 row), and 030DACC4 in neither (0 rows).
        for ((typed, rows) in listOf("5" to 2, "0D" to 1, "030DACC4" to 0)) {
            sn.setText(typed)
            phone.idle(1000)
            assertEquals(typed, rows, phone.rows().size)
        }
    }

    @Test
    fun hexStringToByteArrayAndHexadecimalInputFilter() {
        // Case does not matter, and FF becomes -1 as a signed byte; a string of odd length throws.
        assertEquals(listOf<Byte>(3, 0x70, -1, 0x0a), Helper.hexStringToByteArray("0370Ff0a").toList())
        assertEquals("Hex string must have an even length",
            assertThrows(IllegalArgumentException::class.java) { Helper.hexStringToByteArray("037") }.message)
        val field = EditText(phone.app).apply { filters = arrayOf(Helper.Companion.HexadecimalInputFilter(6)) }
        // setText goes through the filter too.
        field.setText("12ab-CD34ef")
        assertEquals("12abC", field.text.toString())
        field.setText("")
        // Typed one key at a time: G is dropped and c is the sixth character kept, so the final 4
        // is refused and A1b2G3c4 becomes A1b23c.
        phone.type(field, "A1b2G3c4")
        assertEquals("A1b23c", field.text.toString())
    }
}
