package com.example.ins_padlock

import android.widget.Spinner
import com.example.ins_padlock.stubs.Padlock
import com.example.ins_padlock.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** JOB 10: lock management reached from Status, with the user ID Status keeps for this serial. */
@RunWith(RobolectricTestRunner::class)
class LockManagementTest {
    @get:Rule val phone = Phone()
    private val p = Padlock("030DACC5")
    private val shown get() = phone.top!!.text(R.id.status_status) to phone.top!!.text(R.id.status_cable)

    /** What the page wrote since [n], its 5 s poll of reg 87 aside. */
    private fun sent(n: Int) = p.since(n).filter { it != "03018702" }.single()

    @Test fun lockUnlockAndTimedUnlockSendTheUserIdAndThePadlockFollows() {
        p[0x87] = "0006"
        phone.reach(p)
        phone.enter(R.id.status_user_id, "BEEF") // saved on Status for this serial
        phone.press(R.id.send_conf)
        phone.menu(R.id.menu_lock_management, 1600)
        phone.live(500) // its read on resume and its first poll are done: one GATT write at a time
        assertEquals("Locked in LockOut mode" to "Out", shown)
        var n = p.frames.size
        phone.press(R.id.status_Unlock)
        assertEquals("35FFBEEFEEEEEEEE40FFFFFFFF0000", sent(n))
        assertEquals("0004", p[0x87])
        phone.waitFor { shown == "Unlocked" to "Out" } // the next poll (every 5 s)
        n = p.frames.size
        phone.press(R.id.status_Lock)
        assertEquals("34FFBEEFEEEEEEEE41FFFFFFFF", sent(n))
        assertEquals("0005", p[0x87])
        for ((pos, relock) in listOf(0 to "05", 1 to "0F", 2 to "1E")) { // 10 s, 30 s, 60 s in 2 s units
            phone.top!!.findViewById<Spinner>(R.id.auto_relock).setSelection(pos)
            n = p.frames.size
            phone.press(R.id.status_tempo_unlock)
            assertEquals("35FFBEEFEEEEEEEE40FFFFFFFF00$relock", sent(n))
            assertEquals("0004", p[0x87])
        }
        phone.idle(59_800)
        assertEquals("0004", p[0x87])
        phone.idle(300) // relocked by itself after 60 s
        assertEquals("0005", p[0x87])
        p.standby = true // a padlock in standby answers FA and stays as it is
        for (button in listOf(R.id.status_Unlock, R.id.status_Lock)) {
            ShadowAlertDialog.reset()
            phone.press(button)
            assertEquals("Warning: The padlock is in standby mode", dialog())
            assertEquals("0005", p[0x87])
        }
    }
}
