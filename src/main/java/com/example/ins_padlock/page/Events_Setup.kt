/*
 * Screen for choosing which lock events go to the log and which go to the lora columns. It reads
 * the device's current settings over Bluetooth and writes new ones back. onResume registers
 * gattUpdateReceiver and, after 1.5 s, sends a read command. The reply sets the checkboxes and
 * greys out the send button. Any checkbox change lights the send button and sets enable_send, and
 * a press then builds a write command from the checkboxes and hands it to Helper.writeCMD. Menu
 * items and horizontal swipes replace this screen with other pages.
 */
package com.example.ins_padlock.page

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Events_Setup : AppCompatActivity() {
    /**
     * The delayed read started in onResume; onPause cancels it so the read is not written after
     * the screen has gone to the background.
     */
    private var job: Job? = null
    /**
     * True once a checkbox has changed since the last send or the last device read. The send
     * button's click does nothing while this is false.
     */
    private var enable_send: Boolean = false

    override fun onCreateOptionsMenu(menu: Menu?): Boolean { //override a function and inflate the app menu
        menuInflater.inflate(R.menu.app_menu, menu)
        // The overflow menu only shows item icons when the menu is a MenuBuilder, so the icons are
        // switched on explicitly here.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        val setting_button = menu?.findItem(R.id.menu_connexion) //make the "connexion" text bold
        val spannable = SpannableString(setting_button?.title) //take the text of the setting_button
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        setting_button?.title = spannable
        return true
    }

    /**
     * Each page item starts its page and finishes this one, so only one settings page stays on the
     * back stack. menu_connexion only finishes, which returns to the activity below. Choosing
     * menu_events_setup restarts this page, which reruns onResume and so reads the device again.
     * Unknown ids fall through to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean { //deal when the user clicks an item
        return when (item.itemId) {
            R.id.menu_connexion-> {
                finish()
                true
            }

            R.id.menu_status -> {
                val intent_status = Intent(this, Status::class.java)
                startActivity(intent_status)
                finish()
                true
            }

            R.id.menu_lock_management -> {
                val intent_lock_management = Intent(this, lock_management::class.java)
                startActivity(intent_lock_management)
                finish()
                true
            }

            R.id.menu_profil_management -> {
                val intent_profil_management = Intent(this, Profile_Management::class.java)
                startActivity(intent_profil_management)
                finish()
                true
            }

            R.id.menu_transmission_setup -> {
                val intent_transmission_setup = Intent(this, Transmission_Setup::class.java)
                startActivity(intent_transmission_setup)
                finish()
                true
            }

            R.id.menu_motion_setup -> {
                val intent_motion_setup = Intent(this, Motion_Setup::class.java)
                startActivity(intent_motion_setup)
                finish()
                true
            }

            R.id.menu_events_setup -> {
                val intent_events_setup = Intent(this, Events_Setup::class.java)
                startActivity(intent_events_setup)
                finish()
                true
            }

            R.id.menu_tap_setup -> {
                val intent_TAP_setup = Intent(this, TAP_Setup::class.java)
                startActivity(intent_TAP_setup)
                finish()
                true
            }

            R.id.menu_cable_management -> {
                val intent_cable_management = Intent(this, cable_management::class.java)
                startActivity(intent_cable_management)
                finish()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.events_setup_page)
        //menu
        val menu_app = findViewById<Toolbar>(R.id.menuApp)
        setSupportActionBar(menu_app)
        menu_app.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)
        //for swipe
        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        val main_view = findViewById<View>(R.id.main_page)
        // Every touch on main_page goes to the gesture detector. The listener returns true to
        // consume the event, so the detector sees the full down-to-up sequence that onFling needs.
        main_view.setOnTouchListener { v, event ->
            gestureDetector.onTouchEvent(event)
            true
        }
        //adapt screen on the phone
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // With decor fitting turned off, the layout draws under the system bars. The top and
        // bottom padding is therefore replaced by the status and navigation bar heights, while the
        // left and right padding is kept. The insets are returned unconsumed so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(main_view) { view, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            //status bar
            val top = systemBarsInsets.top
            //navigation bar
            val bottom = systemBarsInsets.bottom
            view.setPadding(view.paddingLeft, top, view.paddingRight, bottom)
            insets
        }
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val insetsController = WindowCompat.getInsetsController(window, main_view)
        // Light appearance gives dark bar icons, drawn over the color_ineo_1 bar backgrounds set
        // below.
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)

        //define all elements
        val start_log = findViewById<CheckBox>(R.id.start_log)
        val start_lora = findViewById<CheckBox>(R.id.start_lora)
        val stop_log = findViewById<CheckBox>(R.id.stop_log)
        val stop_lora = findViewById<CheckBox>(R.id.stop_lora)
        val shock_log = findViewById<CheckBox>(R.id.shock_log)
        val shock_lora = findViewById<CheckBox>(R.id.shock_lora)
        val open_case_log = findViewById<CheckBox>(R.id.open_case_log)
        val cable_cut_log = findViewById<CheckBox>(R.id.cable_cut_log)
        val cable_cut_lora = findViewById<CheckBox>(R.id.cable_cut_lora)
        val send_conf = findViewById<ImageButton>(R.id.send_conf)
        // Send handler. The button is greyed first, so it looks disabled as soon as it is pressed.
        // Presses while enable_send is false are ignored.
        send_conf.setOnClickListener {
            if (enable_send) {
                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                send_conf.setImageResource(R.drawable.send_button_gray)
                val log1: Int = when {
                    start_log.isChecked -> 1
                    else -> 0
                }
                val lora1: Int = when {
                    start_lora.isChecked -> 1
                    else -> 0
                }
                val log2: Int = when {
                    stop_log.isChecked -> 1
                    else -> 0
                }
                val lora2: Int = when {
                    stop_lora.isChecked -> 1
                    else -> 0
                }
                val log3: Int = when {
                    shock_log.isChecked -> 1
                    else -> 0
                }
                val lora3: Int = when {
                    shock_lora.isChecked -> 1
                    else -> 0
                }
                val open_case: Boolean = open_case_log.isChecked
                val cable_log: Boolean = cable_cut_log.isChecked
                val cable2log: Boolean = cable_cut_lora.isChecked
                //8B value: bit 13 = open case, bit 8 = cable cut, bits 0, 2, 4 = start, stop, shock
                val log_low = "%02X".format(log1 or (log2 shl 2) or (log3 shl 4))
                val lora_low = "%02X".format(lora1 or (lora2 shl 2) or (lora3 shl 4))
                val log_val = if (open_case && cable_log) "21 $log_low" else if (open_case) "20 $log_low" else if (cable_log) "01 $log_low" else "00 $log_low"
                // 0x0100 is bit 8, the bit the receiver decodes as cable_cut_tx_val_8d from the 8D
                // word.
                val cable_val2lora = if (cable2log) "01 $lora_low" else "00 $lora_low"
                // The parts are written with spaces for readability, and the spaces are stripped
                // before sending. For example, with open case and cable log checked and all the
                // other boxes unchecked, the result is "04028B82211521008D8201150000", which is 28
                // hex characters.
                var cmd = "04 02 8B 82 "
                cmd += "21 15 "
                cmd += "$log_val "
                cmd += "8D 82 "
                cmd += "01 15 "
                cmd += "$cable_val2lora "
                cmd = cmd.replace(" ", "")
                Helper.writeCMD(cmd, this)

                // The confirmation dialog is shown right after Helper.writeCMD is called, without
                // checking any reply from the device.
                val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)
                val dial = AlertDialog.Builder(this)
                    .setTitle("Information")
                    .setView(dialogViewWrite)
                    .setPositiveButton("OK") { _, _ ->
                    }
                    .create()
                // create() has already built the dialog, so its window exists here. The background
                // is set before show() so the first frame uses popup_background.
                val window = dial.window!!
                window.setBackgroundDrawableResource(R.drawable.popup_background)
                dial.show()
                // Further presses are ignored until another checkbox changes.
                enable_send = false
            }
        }
        //info button shows a help popup
        val info = findViewById<ImageButton>(R.id.info)
        // The help popup uses the same dialog styling as the send confirmation but does not touch
        // enable_send.
        info.setOnClickListener {
            val dialogViewWrite = layoutInflater.inflate(R.layout.info_send, null)
            val dial = AlertDialog.Builder(this)
                .setTitle("Help")
                .setView(dialogViewWrite)
                .setPositiveButton("OK") { _, _ ->
                }
                .create()
            val window = dial.window!!
            window.setBackgroundDrawableResource(R.drawable.popup_background)
            dial.show()
        }
        // All nine checkbox listeners do the same thing: light the send button and set
        // enable_send. They fire on any change to the checked state, including changes made by
        // gattUpdateReceiver when it loads device values.
        start_log.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        })
        start_lora.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        })
        stop_log.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        })
        stop_lora.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        })
        shock_log.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        })
        shock_lora.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        })

        open_case_log.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        })
        cable_cut_log.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        })
        cable_cut_lora.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        })
    }

    //bluetooth
    override fun onResume() {
        super.onResume()
        val bluetoothService = Connect.bluetoothService
        // The screen closes only when a service exists and reports it is not connected; with no
        // service at all it stays open. finish() does not stop this method, so the receiver is
        // still registered and later removed in onPause.
        if (bluetoothService != null && !bluetoothService.isConnected()) {
            finish()
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())
        // The read runs on the main thread after a 1500 ms delay, and its reply arrives through
        // gattUpdateReceiver.
        job = CoroutineScope(Dispatchers.Main).launch {
            delay(1500)
            Helper.writeCMD("03 04 8B 02 8D 02 57 02 82 02".replace(" ", ""), this@Events_Setup) //read 8B 8D 57 82
        }
    }
    /**
     * Handles broadcasts from the Bluetooth layer. Data replies update the checkboxes, and a
     * disconnect closes the screen. The other registered actions match no branch and are ignored.
     */
    private val gattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.d("Bluetooth", "ACTION AVAILABLE")
                    intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")?.let { reponse ->
                        Log.i("Reponse",reponse)
                        // Only replies starting with "8304" are parsed, compared
                        // case-insensitively. Any other data broadcast is logged and otherwise
                        // dropped.
                        if (reponse.take(4).uppercase() == "8304") {

                            // Offsets are fixed, in hex characters: the 8B word is characters 8 to
                            // 11, the 8D word is 16 to 19, the 57 word is 24 to 27 and the 82 word
                            // is 32 to 35. A reply shorter than 36 characters makes substring
                            // throw, and a non-hex word makes toInt(16) throw.
                            val reponse_global: String = reponse.substring(0, 20)
                            val param_8d: String = reponse_global.takeLast(4)
                            val param_8b: String = reponse_global.substring(8, 12)
                            val reponse_57: String = reponse.substring(24, 28)
                            val reponse_82: String = reponse.substring(32, 36)


                            val data_57: Int = reponse_57.toInt(16)
                            var data_57_b1: Int = (data_57 shr 1) and 0x01
                            var data_57_b2: Int = (data_57 shr 2) and 0x01

                            val data_82: Int = reponse_82.toInt(16)
                            var data_82_b3: Int = (data_82 shr 3) and 0x01
                            var data_82_b5: Int = (data_82 shr 5) and 0x01
                            var data_82_b12: Int = (data_82 shr 12) and 0x01

                            // Event flags in the 8B word are bit 0 for start, 2 for stop, 4 for
                            // shock, 8 for cable cut and 13 for open case. For example, "2115" is
                            // 0x2000 + 0x100 + 0x10 + 0x4 + 0x1, which sets all five flags. "0101"
                            // sets only start and cable cut.
                            val log_8b: Int = param_8b.toInt(16)
                            var start_tx_val_8B: Int = (log_8b shr 0) and 0x01
                            var stop_tx_val_8B: Int = (log_8b shr 2) and 0x01
                            var shock_tx_val_8B: Int = (log_8b shr 4) and 0x01
                            var cable_cut_tx_val_8B: Int = (log_8b shr 8) and 0x01
                            var open_case_val_8B: Int = (log_8b shr 13) and 0x01

                            // The 8D word uses the same bit positions as 8B for start, stop, shock
                            // and cable cut. It has no open-case bit, so there is no open-case
                            // lora checkbox.
                            val lora_8d: Int = param_8d.toInt(16)
                            var start_tx_val_8d: Int = (lora_8d shr 0) and 0x01
                            var stop_tx_val_8d: Int = (lora_8d shr 2) and 0x01
                            var shock_tx_val_8d: Int = (lora_8d shr 4) and 0x01
                            var cable_cut_tx_val_8d: Int = (lora_8d shr 8) and 0x01
                            //update value
                            //TX
                            findViewById<CheckBox>(R.id.start_log).isChecked = start_tx_val_8B == 1
                            findViewById<CheckBox>(R.id.start_lora).isChecked = start_tx_val_8d == 1
                            findViewById<CheckBox>(R.id.stop_log).isChecked = stop_tx_val_8B == 1
                            findViewById<CheckBox>(R.id.stop_lora).isChecked = stop_tx_val_8d == 1
                            findViewById<CheckBox>(R.id.shock_log).isChecked = shock_tx_val_8B == 1
                            findViewById<CheckBox>(R.id.shock_lora).isChecked = shock_tx_val_8d == 1
                            findViewById<CheckBox>(R.id.cable_cut_log).isChecked = cable_cut_tx_val_8B == 1
                            findViewById<CheckBox>(R.id.cable_cut_lora).isChecked = cable_cut_tx_val_8d == 1
                            findViewById<CheckBox>(R.id.open_case_log).isChecked = open_case_val_8B == 1
                            findViewById<ImageButton>(R.id.send_conf).apply {
                                background = getDrawable(R.drawable.send_button_background_gray)
                                setImageResource(R.drawable.send_button_gray)
                            }

                            // Setting isChecked above fires the checkbox listeners whenever a
                            // value changes, which lights the button and sets enable_send. Greying
                            // the button and clearing the flag after all the updates means a
                            // device read never leaves a send pending.
                            enable_send = false

                        }
                    }
                }
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    // The Toast uses applicationContext, so it can still show after the activity
                    // finishes.
                    Toast.makeText(applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }
    /**
     * The filter lists every action name the Bluetooth layer is expected to send. Only
     * data-available and disconnected are acted on in onReceive.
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
    /**
     * Unregisters the receiver registered in onResume, keeping the two calls paired on every
     * resume and pause. It also cancels the read if its 1500 ms delay has not yet passed.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        job?.cancel()
    }
    /**
     * While the overlay is visible, only send_conf is disabled; the checkboxes and the info button
     * keep their enabled state.
     */
    fun toggleOverlay(visible: Boolean) {
        val overlayView = findViewById<View>(R.id.overlayView)
        val send_conf = findViewById<ImageButton>(R.id.send_conf)
        overlayView.visibility = if (visible) View.VISIBLE else View.GONE
        // Disable interactions with elements below the overlay
        val allButtons = listOf(send_conf)
        for (button in allButtons) {
            button.isEnabled = !visible
        }
    }
    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * A fling counts only when its horizontal distance exceeds its vertical distance. A
         * missing start event is treated as starting at 0. For example, a fling from x = 100 to x
         * = 400 with 30 px of vertical travel gives diffX = 300, so it counts as a right swipe.
         * Vertical flings do nothing but are still reported as handled.
         */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)

            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (diffX > 0f) {
                    onSwipeRight()
                } else {
                    onSwipeLeft()
                }
            }
            return true
        }
    }
    /**
     * A left swipe opens TAP_Setup with the new page sliding in from the right, then finishes this
     * page.
     */
    private fun onSwipeLeft() {
        val intent = Intent(this, TAP_Setup::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }
    /**
     * A right swipe opens Transmission_Setup with the new page sliding in from the left, then
     * finishes this page.
     */
    private fun onSwipeRight() {
        val intent = Intent(this, Transmission_Setup::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }

    /**
     * Back closes the Bluetooth service held in Connect, whereas menu and swipe navigation leave
     * it open for the next page.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Connect.bluetoothService?.close()
        finish()
    }
}
