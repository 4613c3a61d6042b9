/*
 * Robolectric test of moving between padlock pages once Status is reached. Each menu entry, and
 * then a series of swipes, must put its page on top as the only open page above Connect, and the
 * page must send its own read, listed in reads. The Connexion entry and Back must both end the
 * link and leave Connect on top.
 */
package com.example.ins_padlock

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import com.example.ins_padlock.page.Connect
import com.example.ins_padlock.page.Events_Setup
import com.example.ins_padlock.page.Motion_Setup
import com.example.ins_padlock.page.Profile_Management
import com.example.ins_padlock.page.Status
import com.example.ins_padlock.page.TAP_Setup
import com.example.ins_padlock.page.Transmission_Setup
import com.example.ins_padlock.page.cable_management
import com.example.ins_padlock.page.lock_management
import com.example.ins_padlock.stubs.Padlock
import com.example.ins_padlock.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** JOB 9: the menu, the swipes and Back, from Status reached through Connect. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule val phone = Phone()
    private val p = Padlock("030DACC5")
    /** Each page and the read it sends on resume. */
    private val reads = mapOf<Class<out Activity>, String>(Status::class.java to "0305700303025F0188026E0C",
        lock_management::class.java to "03018702", Profile_Management::class.java to "030203020202",
        Transmission_Setup::class.java to "03042D02440203020202", Motion_Setup::class.java to "0303600F57028202",
        Events_Setup::class.java to "03048B028D0257028202", TAP_Setup::class.java to "0305680482026C0957028202",
        cable_management::class.java to "03019608")

    /** The page now on top is [page], the only open page above Connect (the one it came from has finished), and it sent its read. */
    private fun opened(page: Class<out Activity>, before: Int) {
        assertEquals(page, phone.top!!.javaClass)
        // Finishing pages are dropped from the list, so the page left behind must have finished
        // for only Connect and the new page to remain.
        assertEquals(listOf(Connect::class.java, page), phone.pages.map { it.get() }.filter { !it.isFinishing }.map { it.javaClass })
        // The read only has to be among the frames sent since before; other frames may come with
        // it.
        assertTrue(reads[page] in p.since(before))
    }

    @Test fun menuEntriesAndSwipesOpenTheirPagesAndBackClosesTheLink() {
        phone.reach(p)
        // Nine entries: the eight pages looped over below plus Connexion.
        assertEquals(9, phone.top!!.findViewById<Toolbar>(R.id.menuApp).menu.size())
        for ((id, page) in listOf(R.id.menu_status to Status::class.java, R.id.menu_lock_management to lock_management::class.java,
            R.id.menu_profil_management to Profile_Management::class.java, R.id.menu_transmission_setup to Transmission_Setup::class.java,
            R.id.menu_motion_setup to Motion_Setup::class.java, R.id.menu_events_setup to Events_Setup::class.java,
            R.id.menu_tap_setup to TAP_Setup::class.java, R.id.menu_cable_management to cable_management::class.java)) {
            val n = p.frames.size
            // 1600 ms lets each page send the read it delays after resume.
            phone.menu(id, 1600)
            opened(page, n)
        }
        // Connexion goes back to Connect and drops the padlock's link.
        phone.menu(R.id.menu_connexion); phone.idle(500)
        assertTrue(phone.top is Connect && !p.connected)
        phone.open(p.serial); phone.idle(1000)
        // Negative dx moves to the next page and positive to the previous one. From Status a
        // positive swipe wraps to cable_management, and from cable_management a negative one wraps
        // back to Status.
        for ((dx, page) in listOf(-300f to lock_management::class.java, -300f to Profile_Management::class.java,
            300f to lock_management::class.java, 300f to Status::class.java, 300f to cable_management::class.java,
            -300f to Status::class.java)) {
            val n = p.frames.size
            phone.swipe(dx); phone.idle(1600)
            opened(page, n)
        }
        // Back from a padlock page also ends the link.
        phone.back(); phone.idle(500)
        assertTrue(phone.top is Connect)
        assertFalse(p.connected)
    }
}
