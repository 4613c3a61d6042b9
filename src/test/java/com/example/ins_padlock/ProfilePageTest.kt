/*
 * Robolectric tests of Profile_Management reached through Connect and Status. They cover joining,
 * the run/storage toggle and factory reset, checked against the padlock's registers and frames.
 * They also cover saving a profile to app files and Downloads, loading a picked JSON profile and
 * writing it, the file name rule, and which JSON gives which write frame. Downloads are faked by
 * registering an output stream per MediaStore insert before the page opens. Picked documents are
 * faked by registering an input stream and handing the ACTION_OPEN_DOCUMENT result to the page.
 */
package com.example.ins_padlock

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.EditText
import com.example.ins_padlock.FileManager.FileManager
import com.example.ins_padlock.page.Profile_Management
import com.example.ins_padlock.stubs.Padlock
import com.example.ins_padlock.stubs.Phone
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** JOBS 11-13: profile management reached from Status through the menu. */
@RunWith(RobolectricTestRunner::class)
class ProfilePageTest {
    @get:Rule val phone = Phone()
    private val p = Padlock("030DACC5")
    /**
     * The page's join text paired with its run/storage text.
     */
    private val shown get() = phone.top!!.text(R.id.profil_management_joinned_unjoinned) to phone.top!!.text(R.id.profil_management_on_off)
    private val resolver get() = shadowOf(phone.app.contentResolver)
    /**
     * Five registers in lowercase hex; written frames and the padlock's registers carry the same
     * values in uppercase.
     */
    private val profile = """{"2D":"00f0","44":"21c0","60":"000300000000000000012c00000258","8B":"0001","8D":"0100"}"""

    /** The phone's Downloads collection: what each MediaStore insert (ids 1, 2, ...) receives. */
    private val downloads = List(30) { ByteArrayOutputStream() }

    private fun reachProfile() {
        resolver.setNextDatabaseIdForInserts(0)
        // One stream per Downloads URI, ids 1 to 30, so the first insert's bytes land in
        // downloads[0].
        downloads.forEachIndexed { i, o -> resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/${i + 1}"), o) }
        phone.reach(p)
        phone.menu(R.id.menu_profil_management, 1600)
    }

    /** Setup reading, then [name] in the file name dialog and Save. */
    private fun save(name: String) {
        // Reset so that dialog() sees only the file name dialog this press opens.
        ShadowAlertDialog.reset()
        phone.press(R.id.profil_management_setup_reading)
        assertEquals("File Name: ", dialog())
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText(name)
        // The positive answer saves under the typed name.
        phone.answer()
    }

    /** The document picker returns [json] for the ACTION_OPEN_DOCUMENT the page started. */
    private fun pick(json: String) {
        ShadowAlertDialog.reset()
        phone.press(R.id.profil_management_load_profile)
        // The page's last external intent must be the text/plain document picker.
        val asked = phone.external.last()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "text/plain", asked.action to asked.type)
        // The URI comes from the JSON's hash, so different JSONs usually get different documents.
        val doc = Uri.parse("content://com.android.providers.downloads.documents/document/${json.hashCode()}")
        resolver.registerInputStream(doc, json.byteInputStream())
        // Hands the picked document to the page as its activity result.
        shadowOf(phone.top!!).receiveResult(asked, Activity.RESULT_OK, Intent().setData(doc))
        phone.idle(100)
    }

    /** Opened before Status has read: Status's reply (8305, 64 characters) reaches this page and is not a profile. */
    @Test fun statusReplyReachingThePageIsNoProfile() {
        phone.inRange(p)
        phone.start()
        phone.idle(1500)
        phone.open()
        // The menu tap comes before Status has its reply, so that reply reaches
        // Profile_Management, which must not show a dialog for it.
        phone.menu(R.id.menu_profil_management, 1600)
        assertTrue(phone.top is Profile_Management)
        assertNull(dialog())
    }

    @Test fun joinRunStorageToggleAndFactoryReset() {
        // Registers 03 and 02 set so that the page opens as UNJOINED and Storage Mode.
        p[0x03] = "0000"; p[0x02] = "0001"
        reachProfile()
        assertEquals("UNJOINED" to "Storage Mode", shown)
        // Pressed with no idle time, so Joining... is seen before the reply sets JOINED and
        // register 03 becomes 4000.
        phone.press(R.id.profil_management_join, 0)
        assertEquals("Joining...", shown.first)
        phone.idle(100)
        assertEquals("JOINED" to "Storage Mode", shown)
        assertEquals("4000", p[0x03])
        phone.press(R.id.profil_management_on)
        assertEquals("0000", p[0x02])
        assertEquals("JOINED" to "Run Mode", shown)
        assertEquals("Information: Write successful", dialog())
        var n = p.frames.size
        // A second press switches back: the two frames are checked as sent, and register 02
        // returns to 0001.
        phone.press(R.id.profil_management_on, 300)
        assertEquals(listOf("3304018802FFFF", "0401028200010001"), p.since(n))
        assertEquals("0001" to "Storage Mode", p[0x02] to shown.second)
        p[0x2D] = "0078"
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(p.address)
        // The device is made bonded so that the reset can be seen removing the bond at the end.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED); shadowOf(device).setCreatedBond(true)
        phone.press(R.id.profile_management_factory)
        assertEquals("WARNING: Factory reset: the padlock settings will be erased. Continue?", dialog())
        n = p.frames.size
        phone.answer()
        assertEquals("Information: Write successful", dialog())
        phone.idle(1000)
        assertEquals(listOf("04017003123456", "05030000"), p.since(n))
        // After the two reset frames, register 2D reads 003C instead of 0078 and the page shows
        // UNJOINING...
        assertEquals("003C" to "UNJOINING...", p[0x2D] to shown.first)
        phone.idle(500)
        assertEquals(BluetoothDevice.BOND_NONE, device.bondState)
    }

    @Test fun setupReadingSavesTheProfileToFilesAndDownloads() {
        reachProfile()
        // Registers are set after the page has opened, so only the read sent on Setup reading
        // picks them up.
        p[0x2D] = "00F0"; p[0x44] = "21C0"; p[0x60] = "000300000000000000012C00000258"; p[0x8B] = "0001"; p[0x8D] = "0100"
        val n = p.frames.size
        save("site-7 north")
        // One read frame covers all five registers.
        assertEquals("03052D024402600F8B028D02", p.since(n).single())
        val file = File(phone.app.filesDir, "site-7 north")
        // The file holds the values in lowercase, although the padlock held them in uppercase,
        // indented by 4.
        assertEquals(JSONObject(profile).toString(4), file.readText())
        // The Downloads copy has the same text.
        assertEquals(file.readText(), downloads[0].toString())
        val entry = resolver.insertStatements.single().contentValues
        assertEquals(listOf("site-7 north", "text/plain", "Download"), listOf(MediaStore.Downloads.DISPLAY_NAME,
            MediaStore.Downloads.MIME_TYPE, MediaStore.Downloads.RELATIVE_PATH).map { entry.getAsString(it) })
        assertEquals("The log file has been copied to the Downloads folder.", phone.toast())
    }

    @Test fun aLoadedProfileIsWrittenAfterConfirmation() {
        reachProfile()
        pick(profile)
        // Picking asks for confirmation first; yes writes one frame with all five registers.
        assertEquals("File Name: Write this profile to the padlock?", dialog())
        val n = p.frames.size
        phone.answer()
        assertEquals("04052D0200F0440221C0600F000300000000000000012C000002588B0200018D020100", p.since(n).single())
        assertEquals(listOf("00F0", "21C0", "000300000000000000012C00000258", "0001", "0100"), listOf(0x2D, 0x44, 0x60, 0x8B, 0x8D).map { p[it] })
        assertEquals("File Name: Write successful", dialog())
        // With writeError set, the write ends in the Write failed dialog.
        p.writeError = true
        pick("""{"8B":"2115"}""")
        phone.answer()
        assertEquals("Information: Write failed", dialog())
    }

    /** Empty names and names with a forbidden character are saved as Padlock-II, others as typed. */
    @Test fun theFileNameRule() {
        reachProfile()
        for (name in listOf("", "a!", "@", "#", "$", ";", ":", "a/b", "%", "£", "^", "°", "(", ")", "{", "}", "\"", "a.txt", "?", ",", "&", "*",
            "Site 7", "lock_B-2", "été")) {
            ShadowToast.reset()
            save(name)
            // The same forbidden set the toast is about: a.txt is renamed because of its dot,
            // while été and lock_B-2 are kept.
            val bad = name.isEmpty() || name.any { it in "!@#$;:/%£^°(){}\".?,&*" }
            assertEquals(if (bad) "Padlock-II" else name, FileManager.logFileName)
            assertEquals(bad, ShadowToast.showedToast("File name contain unautorized caracter, file is Renamed as : Padlock-II"))
            assertTrue(File(phone.app.filesDir, FileManager.logFileName).exists())
        }
    }

    /** Only the registers a file names go into the write frame, counted; no register, no dialog. A saved profile loads back. */
    @Test fun profileJsonToWriteFrame() {
        reachProfile()
        p[0x60] = "000100000000000000001E0000003C"
        save("before")
        // The byte after 04 counts the registers: the saved file gives 05; an unknown key XX drops
        // it to 04; a lowercase value is sent in uppercase; the key foo is skipped, leaving 01. A
        // file naming no register, or not JSON at all, sends nothing.
        for ((json, frame) in listOf(downloads[0].toString() to "04052D02003C44020B40600F000100000000000000001E0000003C8B0221158D020115",
            profile.replace("\"2D\"", "\"XX\"") to "0404440221C0600F000300000000000000012C000002588B0200018D020100",
            """{"60":"00020000000000000000780000012c","8D":"0004"}""" to "0402600F00020000000000000000780000012C8D020004",
            """{"44":"05a0","foo":1}""" to "0401440205A0", """{"x":"1"}""" to null, "not json" to null)) {
            val n = p.frames.size
            pick(json)
            // With no frame expected, no dialog may appear, and the loop moves to the next case.
            if (frame == null) { assertNull(dialog()); continue }
            phone.answer()
            // Each write is exactly one frame.
            assertEquals(frame, p.since(n).single())
        }
    }
}
