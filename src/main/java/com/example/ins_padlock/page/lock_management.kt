/*
 * Runs a lock control screen: three buttons send hex command strings through Helper.writeCMD, and
 * replies that arrive as local broadcasts update status text, dialogs and the send button.
 * onResume registers the receiver, may queue a one-shot clock write and starts a read command
 * every five seconds; onPause undoes all three, so the two must stay paired. The enable_send flag
 * and the send_conf button's look are shared state: any command button arms them, and a send_conf
 * click or a reply handler greys the button again. The toolbar menu, left and right swipes and the
 * back key leave this page by starting another activity and finishing this one.
 */
package com.example.ins_padlock.page

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.ins_padlock.R
import com.example.ins_padlock.helper.Helper
import com.example.ins_padlock.helper.Helper_val
import java.util.Calendar
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds the screen's state between lifecycle calls; both jobs are created in onResume and
 * cancelled in onPause.
 */
@Suppress("DEPRECATION", "NAME_SHADOWING")
class lock_management : AppCompatActivity() {
    /**
     * Main-thread coroutine from onResume that waits, sends one read command and then starts the
     * repeating loop.
     */
    private var job: Job? = null
    /**
     * IO-thread loop from startRepeatingTask that repeats the read command until cancelled.
     */
    private var job_read: Job? = null
    private var deviceName: String = ""
    /**
     * Inserted into every command after the four-character prefix; onCreate replaces it with the
     * entry matched to deviceName, or keeps "1234".
     */
    private var user_id: String = "1234"
    /**
     * Set by each command button and cleared by a send_conf click or the B5FF dialog's OK; while
     * false, send_conf clicks do nothing.
     */
    private var enable_send: Boolean = false
    private lateinit var auto_relock: Spinner
    /**
     * Computed once when the activity object is built, so the clock value sent later is the time
     * of construction, not the time of sending.
     */
    private val rtcValue: Long = getSecondsSince2010()
    /**
     * Eight upper-case hex digits, zero-padded; for example 100000 seconds becomes "000186A0".
     */
    private val hexValue: String = String.format("%08X", rtcValue)


    /**
     * Shows optional icons when the menu is a MenuBuilder and makes the connection item's title
     * bold across its whole length.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        val menuItem = menu?.findItem(R.id.menu_connexion)
        val spannableString = SpannableString(menuItem?.title)
        val boldSpan = StyleSpan(Typeface.BOLD)
        spannableString.setSpan(boldSpan, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        menuItem?.title = spannableString
        return true
    }

    /**
     * Each page item starts its activity and then finishes this one, so only one page stays on the
     * stack; the lock-management item restarts this page and runs onCreate again.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
                R.id.menu_connexion -> {
                    // Finishing without starting anything returns to whatever activity sits below
                    // this one.
                    finish()
                    return true
                }
                R.id.menu_status -> {
                    val intent = Intent(this, Status::class.java)
                    this.startActivity(intent)
                    finish()
                    return true
                }
                R.id.menu_lock_management -> {
                    val intent = Intent(this, lock_management::class.java)
                    this.startActivity(intent)
                    finish()
                    return true
                }
                R.id.menu_profil_management -> {
                    val intent = Intent(this, Profile_Management::class.java)
                    this.startActivity(intent)
                    finish()
                    return true
                }
                R.id.menu_transmission_setup -> {
                    val intent = Intent(this, Transmission_Setup::class.java)
                    this.startActivity(intent)
                    finish()
                    return true
                }
                R.id.menu_motion_setup -> {
                    val intent = Intent(this, Motion_Setup::class.java)
                    this.startActivity(intent)
                    finish()
                    return true
                }
                R.id.menu_events_setup -> {
                    val intent = Intent(this, Events_Setup::class.java)
                    this.startActivity(intent)
                    finish()
                    return true
                }
                R.id.menu_tap_setup -> {
                    val intent = Intent(this, TAP_Setup::class.java)
                    this.startActivity(intent)
                    finish()
                    return true
                }
                R.id.menu_cable_management -> {
                    val intent = Intent(this, cable_management::class.java)
                    this.startActivity(intent)
                    finish()
                    return true
                }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds the UI, resolves user_id and wires the three command buttons; later commands depend
     * on user_id being set here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lock_management_page)
        Helper_val.anti_reco = true
        val toolbar: Toolbar = findViewById(R.id.menuApp)
        setSupportActionBar(toolbar)
        val overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)
        toolbar.overflowIcon = overflowIcon
        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        val rootView: View = findViewById(R.id.main_page)
        // Returning true consumes every touch on the root view so the gesture detector sees full
        // fling sequences.
        rootView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }
        // With the decor no longer fitting system windows, the insets listener below pads the top
        // and bottom by the system bar sizes so content is not hidden behind them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, systemBars.top, view.paddingRight, systemBars.bottom)
            insets
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val windowInsetsController = WindowCompat.getInsetsController(window, rootView)
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true
        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        auto_relock = findViewById(R.id.auto_relock)
        // The spinner lists Helper_val.auto_relock directly, so a selected position indexes the
        // same list in the temporary-unlock handler.
        val auto_adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, Helper_val.auto_relock)
        auto_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        auto_relock.adapter = auto_adapter
        val send_conf : ImageButton = findViewById(R.id.send_conf)
        // Only reverts the button to grey and disarms it; it sends nothing itself.
        send_conf.setOnClickListener {
                if (enable_send) {
                    send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                    send_conf.setImageResource(R.drawable.send_button_gray)
                    enable_send = false
                }
        }
        deviceName = Helper_val.deviceName
        val userID = Helper_val.userID
        // Helper_val.userID is searched for the first pair whose first value equals deviceName;
        // with no match, index is -1 and the default is kept.
        val index = userID.indexOfFirst { it.first == deviceName }
        user_id = if (index == -1) {
            "1234"
        } else {
            userID[index].second
        }
        val status_Lock: Button = findViewById(R.id.status_Lock)
        status_Lock.setOnClickListener {
            // With user_id "1234" the command is "34FF1234EEEEEEEE41FFFFFFFF".
            val data = "34FF" + user_id + "EEEEEEEE41FFFFFFFF"
            Helper.writeCMD(data, applicationContext)
            // Arms the send button so a later click or reply can grey it again.
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }

        val status_Unlock: Button = findViewById(R.id.status_Unlock)
        status_Unlock.setOnClickListener {
            // Same layout as the temporary unlock, but with a fixed "0000" tail.
            val data = "35FF" + user_id + "EEEEEEEE40FFFFFFFF0000"
            Helper.writeCMD(data, applicationContext)
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }
        val status_tempo_unlock: Button = findViewById(R.id.status_tempo_unlock)
        status_tempo_unlock.setOnClickListener {
            // The position is assumed to be a valid index; with an empty list nothing can be
            // selected and the lookup below fails.
            val auto_delay: Int = auto_relock.selectedItemPosition
            // The first two characters of the entry must be decimal digits or toInt throws; an
            // entry starting with "30" gives 30 / 2 = 15.
            val ten = Helper_val.auto_relock[auto_delay].take(2).toInt().div(2)
            val ten_hex = ten.toString(16) // Convertir en chaîne hexadécimale
            // Utiliser padStart pour ajouter des zéros si nécessaire
            val paddedData = ten_hex.padStart(2, '0')
            // With user_id "1234" and "0f": "35FF1234EEEEEEEE40FFFFFFFF000f".
            val data = "35FF" + user_id + "EEEEEEEE40FFFFFFFF00" + paddedData
            Helper.writeCMD(data, applicationContext)
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }
    }

    /**
     * Sends the read command at once and then every 5000 ms on the IO dispatcher; the loop ends
     * only when job_read is cancelled.
     */
    private fun startRepeatingTask() {
        job_read = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                Helper.writeCMD("03018702", this@lock_management)
                delay(5000L) // Delay in milliseconds
            }
        }
    }

    /**
     * A null job_read, meaning the loop was never started, is simply skipped.
     */
    private fun stopRepeatingTask() {
        job_read?.cancel()
    }

    /**
     * Registers the receiver, sends the clock once if requested and schedules the reads; onPause
     * reverses each of these.
     */
    override fun onResume() {
        super.onResume()
        val bleService = Connect.bluetoothService
        // A null service skips the check; a service that reports it is disconnected closes the
        // page.
        if (bleService != null) {
            if (!bleService.isConnected()) {
                finish()
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())
        // Clearing need_rtc right after posting makes the clock write happen once, until something
        // sets the flag again.
        if (Helper_val.need_rtc){
            Handler().postDelayed({
                // The command is "11" followed by the eight hex digits of hexValue, sent 250 ms
                // later on the main looper.
                Helper.writeCMD("11" + hexValue, this)
            }, 250)  // 250 milliseconds
            Helper_val.need_rtc = false
        }
        // The 1500 ms wait delays the first read after resume; if onPause cancels this job first,
        // the repeating loop is never started.
        job = CoroutineScope(Dispatchers.Main).launch {
            delay(1500L)
            Helper.writeCMD("03018702", this@lock_management)
            startRepeatingTask()
        }
    }

    /**
     * Unregistering here matches the registration in onResume; cancelling job before stopping the
     * loop covers a pause during the initial wait.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        job?.cancel()
        stopRepeatingTask()
    }

    /**
     * Acts only on disconnect and data actions; the other registered actions fall through the when
     * and are ignored.
     */
    private val gattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action){
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    Toast.makeText(applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                    // A disconnect shows a toast and closes the page.
                    finish()
                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.d("Bluetooth","ACTION AVAILABLE")
                    val reponse = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    reponse?.let {
                        Log.i("Reponse",reponse)
                        // The first four characters, in upper case, choose how the reply is
                        // parsed; unknown headers are ignored.
                        val header = reponse.take(4).uppercase()
                        when(header){
                            "8301" -> {
                                // The last four characters are read as a hex number: bits 0 to 1
                                // hold the lock state and bits 2 to 3 the seal state, so "0005"
                                // gives lock 1 "Locked" and cable 1 "Out".
                                val extra = reponse.takeLast(4).toInt(16)
                                val lock_state = (extra shr 0) and 0x03
                                val seal_state = (extra shr 2) and 0x03
                                val status_status = findViewById<TextView>(R.id.status_status)
                                when (lock_state) {
                                    0 -> status_status.text = "Unlocked"
                                    1 -> status_status.text = "Locked"
                                    2 -> status_status.text = "Locked in LockOut mode"
                                    3 -> status_status.text = "Error"
                                }
                                val status_cable = findViewById<TextView>(R.id.status_cable)
                                when (seal_state) {
                                    0 -> status_cable.text = "In"
                                    1 -> status_cable.text = "Out"
                                    2 -> status_cable.text = "Cut"
                                    3 -> status_cable.text = "Checks Disable"
                                }
                            }
                            "B4FF" -> {
                                // A final "FA" shows the warning dialog; any other code greys the
                                // send button after 3500 ms without clearing enable_send.
                                val status_code = reponse.takeLast(2).uppercase()
                                if (status_code == "FA"){
                                    val dialogViewWrite = layoutInflater.inflate(R.layout.standby_mode, null)
                                    val dial = AlertDialog.Builder(this@lock_management)
                                        .setTitle("Warning")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK") { _, _ ->

                                        }.create()
                                    val window = dial.window
                                    // The dialog's window is expected to exist after create(); the
                                    // !! throws if it does not.
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()
                                }else{
                                    Handler().postDelayed({
                                        val send_conf : ImageButton = findViewById(R.id.send_conf)
                                        send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                        send_conf.setImageResource(R.drawable.send_button_gray)
                                    }, 3500)
                                }
                            }
                            "B5FF" -> {
                                // Same handling as B4FF, except that the dialog's OK button also
                                // greys the send button and clears enable_send.
                                val status_code = reponse.takeLast(2).uppercase()
                                if (status_code == "FA"){
                                    val dialogViewWrite = layoutInflater.inflate(R.layout.standby_mode, null)
                                    val dial = AlertDialog.Builder(this@lock_management)
                                        .setTitle("Warning")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK") { _, _ ->
                                            val send_conf : ImageButton = findViewById(R.id.send_conf)
                                            send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                            send_conf.setImageResource(R.drawable.send_button_gray)
                                            enable_send = false
                                        }.create()
                                    val window = dial.window
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()
                                }else{
                                    Handler().postDelayed({
                                        val send_conf : ImageButton = findViewById(R.id.send_conf)
                                        send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                        send_conf.setImageResource(R.drawable.send_button_gray)
                                    }, 3500)
                                }
                            }
                        }

                    }


                }
            }
        }
    }
    /**
     * Subtracts the reference instant, midnight at the start of the year set below in the default
     * time zone, from now and truncates to whole seconds.
     */
    private fun getSecondsSince2010(): Long {
        val calendar2010 = Calendar.getInstance()
        calendar2010.set(2010, Calendar.JANUARY, 1, 0, 0, 0) // 1er janvier 2010 à minuit
        // Zeroing the milliseconds makes the reference exact, so the division gives whole seconds
        // from that instant.
        calendar2010.set(Calendar.MILLISECOND, 0) // On ignore les millisecondes
        val calendarToday = Calendar.getInstance()
        val timeSince2010 = calendarToday.timeInMillis - calendar2010.timeInMillis
        return timeSince2010 / 1000 // Convertir millisecondes en secondes
    }

    /**
     * Turns a horizontal fling into page navigation; flings that move more vertically than
     * horizontally are ignored.
     */
    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // A missing start event counts as starting at 0, so the direction follows the end
            // position alone.
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)
            if (abs(diffX) > abs(diffY)) {
                if (diffX > 0) {
                    // Swipe right
                    onSwipeRight()
                } else {
                    // Swipe left
                    onSwipeLeft()
                }
            }
            // Always reports the fling as handled, even when no navigation happens.
            return true
        }
    }

    /**
     * A left swipe goes to Profile_Management with a slide from the right, then finishes this
     * page.
     */
    private fun onSwipeLeft() {
        val intent = Intent(this, Profile_Management::class.java)
        this.startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    /**
     * A right swipe goes to Status with a slide from the left, then finishes this page.
     */
    private fun onSwipeRight() {
        val intent = Intent(this, Status::class.java)
        this.startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }

    /**
     * Leaving by the back key also closes the Bluetooth service when one exists, unlike menu and
     * swipe navigation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val bleService = Connect.bluetoothService
        if (bleService != null) {
            bleService.close()
        }
        finish()
    }

    /**
     * Lists the actions the receiver is registered for; "EXTRA_DATA" is added as an action even
     * though the receiver reads it as the key for the reply string.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        return IntentFilter().apply {
            addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
            addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
            addAction("com.example.bluetooth.le.EXTRA_DATA")
        }
    }
}
