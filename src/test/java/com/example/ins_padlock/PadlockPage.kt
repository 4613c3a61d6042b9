package com.example.ins_padlock

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import com.example.ins_padlock.stubs.Padlock
import com.example.ins_padlock.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** What the setup-page tests do as a user: reach a page from the app's start, tap, answer dialogs. */
abstract class PadlockPage {
    @get:Rule val phone = Phone()
    val p = Padlock("030DACC5")
    val page: Activity get() = phone.top!!

    /** Connect -> the padlock's row -> Status -> [menuId]; [prep] runs on the new page before its read. */
    fun reach(menuId: Int, prep: (Activity) -> Unit = {}) {
        val status = phone.reach(p) // Status shows its read (a menu tap sooner gets Status's late reply on the new page)
        shadowOf(status).clickMenuItem(menuId)
        phone.idle()
        prep(page)
        phone.idle(2000) // the page's read goes out 1.5 s after resume; reply, then 250 ms guards
    }

    /** The page's own menu item: a new copy of it and a fresh read. */
    fun reopen(menuId: Int) { shadowOf(page).clickMenuItem(menuId); phone.idle(2000) }

    fun tap(id: Int) = page.findViewById<View>(id).let { assertTrue("enabled", it.isEnabled); it.performClick(); phone.idle(100) }
    fun pick(id: Int, pos: Int) { page.findViewById<Spinner>(id).setSelection(pos); phone.idle(100) }
    fun pos(id: Int) = page.findViewById<Spinner>(id).selectedItemPosition
    fun checked(id: Int) = page.findViewById<CheckBox>(id).isChecked
    fun text(id: Int) = page.text(id)
    fun lit(id: Int) = page.findViewById<TextView>(id).currentTextColor == page.getColor(R.color.ineo_dark_blue)
    fun overlay() = page.findViewById<View>(R.id.overlayView).visibility == View.VISIBLE

    /** The dialog on screen and its text. */
    fun dialog(): String {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue("a dialog is showing", d != null && d.isShowing)
        return (shadowOf(d).view as TextView).text.toString()
    }

    fun answer(which: Int = DialogInterface.BUTTON_POSITIVE, ms: Long = 100) = phone.answer(which, ms)

    /** The frames the padlock received while [action] ran. */
    fun sent(action: () -> Unit): List<String> { val n = p.frames.size; action(); return p.since(n) }

    fun assertSent(expected: String, action: () -> Unit) = assertEquals(listOf(expected), sent(action))
}
