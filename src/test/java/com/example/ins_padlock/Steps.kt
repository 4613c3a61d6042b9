/* What a user does on the pages, shared by the page tests (Phone and Padlock are the stand-ins of stubs/). */
package com.example.ins_padlock

import android.app.Activity
import android.app.AlertDialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.example.ins_padlock.page.Status
import com.example.ins_padlock.stubs.Padlock
import com.example.ins_padlock.stubs.Phone
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Connect with these padlocks in range, tap the first one (or [serial]) and let Status read it. */
fun Phone.reach(vararg locks: Padlock, serial: String = locks[0].serial): Status {
    locks.forEach { inRange(it) }
    start()
    idle(1500)
    return open(serial).also { idle(1000) }
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The phone runs [ms] with the wall clock (Dispatchers.IO jobs keep pace). */
fun Phone.live(ms: Long) { var left = ms; waitFor(ms + 1000) { (left <= 0).also { left -= 10 } } }

/** The user empties the field and types [s] into it. */
fun Phone.enter(id: Int, s: String) = top!!.findViewById<EditText>(id).let { it.text.clear(); type(it, s) }

/** The user taps the view [id] of the page on top (or picks [id] in its app_menu); the phone runs [ms] on. */
fun Phone.press(id: Int, ms: Long = 100) { top!!.findViewById<View>(id).performClick(); idle(ms) }

fun Phone.menu(id: Int, ms: Long = 100) { top!!.findViewById<Toolbar>(R.id.menuApp).menu.performIdentifierAction(id, 0); idle(ms) }

/** A fling on the page's main_page: dx < 0 is a left swipe. */
fun Phone.swipe(dx: Float) {
    val v = top!!.findViewById<View>(R.id.main_page)
    val t = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dx / 2, MotionEvent.ACTION_UP to dx)
        .forEachIndexed { i, (a, x) -> v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, a, 500f + x, 400f, 0)) }
    idle(100)
}

/** The latest dialog as "title: text of its view". */
fun dialog(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { d ->
    "${shadowOf(d).title}: ${(shadowOf(d).view as? TextView)?.text}"
}

fun Phone.answer(button: Int = AlertDialog.BUTTON_POSITIVE, ms: Long = 100) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick(); idle(ms)
}

/** The frames the padlock received since the index [from]. */
fun Padlock.since(from: Int) = frames.toList().drop(from)
