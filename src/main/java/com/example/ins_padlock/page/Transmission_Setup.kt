/*
 * Shows and edits two device transmission periods, keep-alive and technical frame, over a
 * Bluetooth link, and offers a LoRaWAN action button. On resume the page registers a local
 * broadcast receiver and, after 1.5 seconds, writes a read request. The receiver parses the "8304"
 * reply into spinner positions and into the button's enabled look. User changes to either spinner,
 * once the updating guard has cleared, arm the send button, which encodes both selections into one
 * command. The flags updating, isLoading, enable_send and lorawan_state are shared by the receiver and
 * the listeners; on pause the receiver is unregistered and the pending read cancelled.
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.ins_padlock.R
import com.example.ins_padlock.helper.Helper
import com.example.ins_padlock.helper.Helper_val

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every move to another page finishes this one, so only one page of this set stays open at a time.
 */
class Transmission_Setup : AppCompatActivity() {
    /**
     * Positions 0 to 3 stand for 600, 1800, 3600 and 7200 seconds, both when a reply is parsed and
     * when the send command is built.
     */
    private lateinit var transmission_keep_alive: Spinner
    /**
     * Positions 0 to 3 stand for 43200, 86400, 172800 and 259200 seconds, in both the parser and
     * the send handler.
     */
    private lateinit var transmission_technical_frame: Spinner

    /**
     * Set when the user changes either spinner and cleared after a send, so the send button writes
     * nothing until there is a new change.
     */
    private var enable_send = false
    /**
     * True only when the last reply had the join bit set and the onTX bit clear; it gates the
     * LoRaWAN button.
     */
    private var lorawan_state = false
    /**
     * Starts true so that spinner callbacks fired during adapter setup are ignored; it is raised
     * again while a reply moves the spinners and cleared 250 ms later.
     */
    private var updating = true
    /**
     * True from each resume until a reply has been parsed, so the LoRaWAN button ignores state
     * from before the resume.
     */
    private var isLoading = true
    /**
     * Kept so that onPause can cancel the delayed read request if the page leaves before the 1.5
     * seconds pass.
     */
    private var job: Job? = null
    /**
     * Only the disconnect and data actions are handled; the other registered actions fall through
     * with no effect.
     */
    private val gattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    Toast.makeText(applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                    // A lost link closes the page.
                    finish()
                }

                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.d("Bluetooth", "ACTION AVAILABLE")
                    val reponse = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    if (reponse != null) {
                        Log.i("Reponse", reponse)
                        // The first four characters select the reply type, and uppercasing lets
                        // lower-case hex match; other types are ignored.
                        val cmd = reponse.take(4).uppercase()
                        when (cmd) {
                            "8304" -> {
                                // Raised before setSelection so the listeners treat these moves as
                                // device values, not as user edits that would arm sending.
                                updating = true

                                // Periods are reported in 30-second units
                                val ka = reponse.substring(8, 12)
                                // Example: "0014" is 20, times 30 is 600, which selects position
                                // 0. A value missing from the table leaves the spinner unchanged.
                                val ka_per = ka.toInt(16) * 30
                                when (ka_per) {
                                    600 -> transmission_keep_alive.setSelection(0)
                                    1800 -> transmission_keep_alive.setSelection(1)
                                    3600 -> transmission_keep_alive.setSelection(2)
                                    7200 -> transmission_keep_alive.setSelection(3)
                                }

                                val tech = reponse.substring(16, 20)
                                // Example: "0B40" is 2880, times 30 is 86400, which selects
                                // position 1.
                                val tech_per = tech.toInt(16) * 30
                                when (tech_per) {
                                    43200 -> transmission_technical_frame.setSelection(0)
                                    86400 -> transmission_technical_frame.setSelection(1)
                                    172800 -> transmission_technical_frame.setSelection(2)
                                    259200 -> transmission_technical_frame.setSelection(3)
                                }

                                // The delay lets the selection callbacks triggered by setSelection
                                // arrive while updating is still true.
                                Handler().postDelayed({ updating = false }, 250)

                                val st_join = reponse.substring(24, 28)
                                // Bit 14 of this four-digit field: "4000" gives 0x4000 shr 14 = 1.
                                val join = (st_join.toInt(16) shr 14) and 1

                                val st_onTX = reponse.takeLast(4)
                                // Bit 0 of the last four characters: "0001" gives 1.
                                val onTX = (st_onTX.toInt(16) shr 0) and 1

                                val transmision_setup_lorawan = findViewById<Button>(R.id.transmision_setup_lorawan)

                                // Joined with onTX set still takes this gray branch.
                                if (join == 0 || onTX == 1) {
                                    transmision_setup_lorawan.background = getDrawable(R.drawable.important_button_background_gray)
                                    transmision_setup_lorawan.setTextColor(resources.getColor(R.color.grayText))

                                    lorawan_state = false
                                } else if (join == 1 && onTX == 0) {
                                    transmision_setup_lorawan.background = getDrawable(R.drawable.important_button_background)
                                    transmision_setup_lorawan.setTextColor(resources.getColor(R.color.ineo_dark_blue))

                                    lorawan_state = true
                                }

                                // Set only after a full 8304 reply, so LoRaWAN clicks are ignored
                                // until the first reply after each resume.
                                isLoading = false

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows item icons when the menu is a MenuBuilder and bolds the connection item's title.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)

        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }

        val connection = menu?.findItem(R.id.menu_connexion)
        val spannable = SpannableString(connection?.title)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        connection?.title = spannable

        return true
    }

    /**
     * Each page item starts its page and finishes this one, so choosing this page's own item
     * restarts it. The connection item only finishes this page.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_connexion -> {
                finish()
                true
            }

            R.id.menu_status -> {
                val intentToStatus = Intent(this, Status::class.java)
                startActivity(intentToStatus)
                finish()
                true
            }

            R.id.menu_lock_management -> {
                val intentToLock = Intent(this, lock_management::class.java)
                startActivity(intentToLock)
                finish()
                true
            }

            R.id.menu_profil_management -> {
                val intentToProfil = Intent(this, Profile_Management::class.java)
                startActivity(intentToProfil)
                finish()
                true
            }

            R.id.menu_transmission_setup -> {
                val intentToTransmission = Intent(this, Transmission_Setup::class.java)
                startActivity(intentToTransmission)
                finish()
                true
            }

            R.id.menu_motion_setup -> {
                val intentToMotion = Intent(this, Motion_Setup::class.java)
                startActivity(intentToMotion)
                finish()
                true
            }

            R.id.menu_events_setup -> {
                val intentToEvents = Intent(this, Events_Setup::class.java)
                startActivity(intentToEvents)
                finish()
                true
            }

            R.id.menu_tap_setup -> {
                val intentToTap = Intent(this, TAP_Setup::class.java)
                startActivity(intentToTap)
                finish()
                true
            }

            R.id.menu_cable_management -> {
                val intentToCable = Intent(this, cable_management::class.java)
                startActivity(intentToCable)
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Wires the toolbar, swipe detection, spinners and buttons; device values arrive later through
     * the receiver, after onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.transmission_setup_page)

        val toolbar = findViewById<Toolbar>(R.id.menuApp)
        setSupportActionBar(toolbar)

        val overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)
        toolbar.overflowIcon = overflowIcon

        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        val rootView: View = findViewById(R.id.main_page)
        // Returning true consumes every touch on the root view, so the detector sees whole
        // gestures.
        rootView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        transmission_keep_alive = findViewById(R.id.transmission_keep_alive)

        // Both the send handler and the reply parser map indexes 0 to 3 to periods, so the order
        // of these entries must match those tables.
        val options_ka = ArrayAdapter(this, android.R.layout.simple_spinner_item, Helper_val.transmission_keep_alive)
        options_ka.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        transmission_keep_alive.adapter = options_ka

        transmission_technical_frame = findViewById(R.id.transmission_technical_frame)

        val options_tech = ArrayAdapter(this, android.R.layout.simple_spinner_item, Helper_val.transmission_technical_frame)
        options_tech.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        transmission_technical_frame.adapter = options_tech

        // Ignore the spinner callbacks fired while the screen is being set up
        Handler().postDelayed({ updating = false }, 250)

        val send_conf = findViewById<ImageButton>(R.id.send_conf)
        send_conf.setOnClickListener {
            // Does nothing unless a spinner was changed by the user since the last send.
            if (enable_send) {
                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                send_conf.setImageResource(R.drawable.send_button_gray)

                val ka_spinner = transmission_keep_alive.selectedItemPosition
                val tech_spinner = transmission_technical_frame.selectedItemPosition

                var ka = 0
                var tech = 0

                // Values are periods in 30-second units, the same as in the reply: position 1
                // gives 60, which is 1800 seconds. An unmatched position leaves 0.
                when (ka_spinner) {
                    0 -> { ka = 20 }
                    1 -> { ka = 60 }
                    2 -> { ka = 120 }
                    3 -> { ka = 240 }
                }

                when (tech_spinner) {
                    0 -> { tech = 1440 }
                    1 -> { tech = 2880 }
                    2 -> { tech = 5760 }
                    3 -> { tech = 8640 }
                }

                // The command is a fixed prefix, the keep-alive as four hex digits, a fixed field,
                // then the technical period. Example: positions 1 and 1 give "04022D02" + "003C" +
                // "4402" + "0B40".
                var cmd = "04022D02"
                cmd += ka.toString(16).padStart(4, '0')
                cmd += "4402"
                cmd += tech.toString(16).padStart(4, '0')

                Helper.writeCMD(cmd, this)

                val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)

                AlertDialog.Builder(this)
                    .setTitle("Information")
                    .setView(dialogViewWrite)
                    .setPositiveButton("OK") { _, _ ->

                    }
                    .create()
                    .apply {
                        // The window exists once create() has run, so it is styled there, before
                        // show().
                        window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                    }
                    .show()

                // Cleared so that repeated taps do not resend until another change.
                enable_send = false
            }
        }

        val info = findViewById<ImageButton>(R.id.info)

        info.setOnClickListener {
            val dialogViewWrite = layoutInflater.inflate(R.layout.info_send, null)

            AlertDialog.Builder(this)
                .setTitle("Help")
                .setView(dialogViewWrite)
                .setPositiveButton("OK") { _, _ ->

                }
                .create()
                .apply {
                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                }
                .show()
        }

        val transmision_setup_lorawan = findViewById<Button>(R.id.transmision_setup_lorawan)

        transmision_setup_lorawan.setOnClickListener {
            // A reply must have been parsed since resume, and it must have shown the joined state
            // with onTX clear.
            if (!isLoading && lorawan_state) {
                var cmd = "006D"
                cmd += "FF0101"

                Helper.writeCMD(cmd, this)
            }
        }

        transmission_keep_alive.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Skips callbacks caused by adapter setup or by the parser's setSelection calls.
                if (updating) return

                send_conf.background = getDrawable(R.drawable.send_button_background)
                send_conf.setImageResource(R.drawable.send_button)

                enable_send = true
            }
        }

        transmission_technical_frame.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Same guard and arming as the keep-alive spinner; either change sends both
                // values.
                if (updating) return

                send_conf.background = getDrawable(R.drawable.send_button_background)
                send_conf.setImageResource(R.drawable.send_button)

                enable_send = true
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Only an explicit false closes the page; a null service leaves it open.
        if (Connect.bluetoothService?.isConnected() == false) {
            finish()
        }

        // Registered on each resume and unregistered in onPause, which keeps the pair balanced.
        LocalBroadcastManager.getInstance(this).registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())
        isLoading = true

        // The read request is written 1.5 seconds after resume; its reply then drives the
        // receiver.
        job = CoroutineScope(Dispatchers.Main).launch {
            delay(1500)

            Helper.writeCMD("03042D02440203020202", this@Transmission_Setup)
        }
    }

    override fun onPause() {
        super.onPause()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        // Stops a read request that has not yet fired from being written after the page is hidden.
        job?.cancel()
    }

    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // A missing start event is treated as coordinate 0.
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)

            // Only mostly horizontal flings navigate; vertical flings are consumed without effect.
            if (abs(diffX) > abs(diffY)) {
                if (diffX > 0) {
                    onSwipeRight()
                } else {
                    onSwipeLeft()
                }
            }

            return true
        }
    }

    /**
     * A left swipe opens Events_Setup with a right-to-left slide.
     */
    private fun onSwipeLeft() {
        val intent = Intent(this, Events_Setup::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    /**
     * A right swipe opens Profile_Management with a left-to-right slide.
     */
    private fun onSwipeRight() {
        val intent = Intent(this, Profile_Management::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }

    /**
     * Also closes the Bluetooth service, unlike the menu's connection item.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Connect.bluetoothService?.close()
        finish()
    }

    /**
     * onReceive acts only on the disconnect and data actions of this set.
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
