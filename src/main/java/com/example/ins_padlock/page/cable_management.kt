/*
 * Screen that shows a cable ID read from a Bluetooth LE device and runs a cable replacement flow.
 * Each time the screen resumes, it registers a receiver and, after 1.5 seconds, sends a request
 * through Helper.writeCMD. The replies come back as broadcast hex strings. The receiver picks a
 * branch from the start of each reply, fills the ID field, shows dialogs and sends follow-up
 * commands. The isLoading and replace flags are shared between the button handlers and the
 * receiver, and they decide which dialogs appear. Menu items and horizontal swipes open other
 * screens and finish this one.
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
import android.os.Looper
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
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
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
 * Activity for the cable screen; the deprecated calls it uses (overridePendingTransition,
 * statusBarColor, onBackPressed) are why the deprecation warning is suppressed.
 */
@Suppress("DEPRECATION")
class cable_management  : AppCompatActivity() {

    /**
     * Built in onCreate and fed every touch on the root view, so it must exist before the first
     * touch arrives.
     */
    private lateinit var gestureDetector: GestureDetector
    /**
     * Delayed first request launched in onResume; kept so that onPause can cancel it if the screen
     * leaves within the 1.5 s delay.
     */
    private var job : Job? = null
    /**
     * True from onResume until a reply carrying a cable ID arrives; while true, the replacement
     * button does nothing.
     */
    private var isLoading = true
    /**
     * Set when the user confirms a replacement; an ID reply seen while it is set leads to a
     * success or failure dialog instead of a plain display update.
     */
    private var replace = false

    /**
     * Inflates the shared app menu, forces icons to show in the overflow list when the menu is a
     * MenuBuilder, and shows the connection item's title in bold.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        (menu?.findItem(R.id.menu_connexion))?.title?.let {
                // The span covers the whole title, from 0 to its length, and the spanned copy
                // replaces the plain title on the same item.
                SpannableString(it).apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    menu.findItem(R.id.menu_connexion).title = this
                }
            }
        return true
    }

    /**
     * Each known item opens its screen and finishes this one, so the screens do not pile up on the
     * back stack; unknown ids go to the superclass, whose result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var ret = true
        when (item.itemId) {
            // The connection item only finishes this screen, which returns to whatever activity is
            // below it.
            R.id.menu_connexion -> {
                finish()
            }

            R.id.menu_status -> {
                val intent = Intent(this, Status::class.java)
                startActivity(intent)
                finish()
            }

            R.id.menu_lock_management -> {
                val intent = Intent(this, lock_management::class.java)
                startActivity(intent)
                finish()
            }

            R.id.menu_profil_management -> {
                val intent = Intent(this, Profile_Management::class.java)
                startActivity(intent)
                finish()
            }

            R.id.menu_transmission_setup -> {
                val intent = Intent(this, Transmission_Setup::class.java)
                startActivity(intent)
                finish()
            }

            R.id.menu_motion_setup -> {
                val intent = Intent(this, Motion_Setup::class.java)
                startActivity(intent)
                finish()
            }

            R.id.menu_events_setup -> {
                val intent = Intent(this, Events_Setup::class.java)
                startActivity(intent)
                finish()
            }

            R.id.menu_tap_setup -> {
                val intent = Intent(this, TAP_Setup::class.java)
                startActivity(intent)
                finish()
            }

            // Choosing this same screen starts a fresh instance and finishes the current one,
            // which runs onResume and the ID request again.
            R.id.menu_cable_management -> {
                val intent = Intent(this, cable_management::class.java)
                startActivity(intent)
                finish()
            }

            else -> {
                ret = super.onOptionsItemSelected(item)
            }
        }
        return ret
    }


    /**
     * Sets up the layout, toolbar, swipe detection, edge-to-edge insets and bar colours, then
     * wires the send and replacement buttons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cable_management_page)
        val toolbar: Toolbar = findViewById(R.id.menuApp)
        setSupportActionBar(toolbar)
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)

        // detecter les mouvements
        gestureDetector = GestureDetector(this, SwipeGestureListener())
        val rootView = findViewById<View>(R.id.main_page)
        // Returning true consumes every touch on the root view, so the gesture detector sees the
        // whole sequence, from the first down event through the fling.
        rootView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        // chavanger le layout pour pas aller dans la notification bar ou buuton bar d'android
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Top and bottom padding follow the system bar insets, and the left and right padding are
        // kept. The insets are returned as received, so child views still get them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, windowInsets ->
            val insets: Insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Adjust layout
            view.setPadding(
                view.paddingLeft,
                insets.top,
                view.paddingRight,
                insets.bottom
            )
            windowInsets
        }

        // changer la couleur des icon de la notification bar android
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Light bar appearance gives dark icons, which stay readable on the colour set just below.
        val windowInsetsController = WindowCompat.getInsetsController(window, rootView)
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true

        // changer la couleur de la notification bar
        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        window.navigationBarColor= ContextCompat.getColor(this, R.color.color_ineo_1)

        // Local flag captured by the click listener: the send button reacts only while it is true,
        // and clicking greys the button, shows the transfer dialog and clears the flag.
        var enable_send = false
        val send_conf = findViewById<ImageButton>(R.id.send_conf)
        send_conf.setOnClickListener {
            if (enable_send){
                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                send_conf.setImageResource(R.drawable.send_button_gray)

                val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)
                val dial = AlertDialog.Builder(this)
                    .setTitle("Information")
                    .setView(dialogViewWrite)
                    .setPositiveButton("OK") { _, _ -> }
                    .create()
                dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                dial.show()

                enable_send = false
            }
        }
        // The replacement dialog is offered only after the first ID reply has cleared isLoading.
        val cable_management_replacement = findViewById<Button>(R.id.cable_management_replacement)
        cable_management_replacement.setOnClickListener {
            if (!isLoading){
                val dialogViewWrite = layoutInflater.inflate(R.layout.cable_replace_start, null)
                val dial = AlertDialog.Builder(this)
                    .setTitle("Information")
                    .setView(dialogViewWrite)
                    .setPositiveButton("Replace Done") { _, _ ->
                        // envoie commande
                        replace = true
                        // Falls back to this value when Helper_val.userID has no pair whose first
                        // element equals the current device name; otherwise the second element of
                        // the first match is used.
                        var user_id = "1234"
                        val deviceName = Helper_val.deviceName
                        val index =
                            Helper_val.userID.indexOfFirst { it.first == deviceName }
                        if (index != -1) {
                            user_id = Helper_val.userID[index].second
                        }
                        // The command is "37" followed by the user id, e.g. "37" + "1234" gives
                        // "371234". Because replace is set before sending, the later ID reply is
                        // judged as a replacement result.
                        val cmd = "37" + user_id
                        Helper.writeCMD(cmd, this)
                    }
                    .setNegativeButton("Cancel") { _, _ -> {} }
                    .create()
                dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                dial.show()
            }
        }
    }

    /**
     * A fling counts only when the horizontal distance is larger than the vertical one. For
     * example, diffX 120 and diffY 30 is a right swipe, while diffX 20 and diffY 90 is ignored.
     * The event is reported as handled either way.
     */
    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(
            event1: MotionEvent?,
            event2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // If the start event is null, its coordinates count as 0, so the distance becomes the
            // end position itself.
            val diffX = event2.x - (event1?.x ?: 0f)
            val diffY = event2.y - (event1?.y ?: 0f)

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
     * A right swipe goes to TAP_Setup, sliding in from the left, and closes this screen.
     */
    private fun onSwipeRight() {
        val intent = Intent(this, TAP_Setup::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }

    /**
     * A left swipe goes to Status, sliding in from the right, and closes this screen.
     */
    private fun onSwipeLeft() {
        val intent = Intent(this, Status::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    /**
     * Runs on every return to the screen, so the receiver, the loading flag and the delayed ID
     * request are all renewed each time.
     */
    override fun onResume() {
        super.onResume()
        // Only an explicit false finishes the screen; if bluetoothService is null, the comparison
        // is false and the screen stays.
        if (Connect.bluetoothService?.isConnected() == false){
            finish()
        }
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())

        // Blocks the replacement button again until a fresh ID reply arrives.
        isLoading = true

        // Runs on the main dispatcher, so after the 1500 ms delay the write is made on the UI
        // thread.
        job = CoroutineScope(Dispatchers.Main).launch {
            delay(1500)
            Helper.writeCMD("03019608", this@cable_management)
        }

    }

    /**
     * Unregistering here pairs with the registration in onResume, so replies are handled only
     * while the screen is in front.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        job?.cancel()
    }

    /**
     * Handles disconnects and data replies. Within a data reply, the branch is chosen by the
     * leading characters: the first eight for ID and status replies, and the first four, compared
     * in upper case, for the B7 codes.
     */
    private val gattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    val toast = Toast.makeText(
                        this@cable_management.applicationContext,
                        "Disconnected",
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                    finish()
                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.d("Bluetooth", "ACTION AVAILABLE")
                    // A data broadcast without this extra is ignored after the log line.
                    val data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    if (data != null) {
                        Log.i("DATA", data)
                        // ID reply: the last 16 characters are taken as the cable ID, or the whole
                        // string if the reply is shorter.
                        if (data.take(8) == "83019608") {
                            val cable_management_cable_id = findViewById<TextView>(R.id.cable_management_cable_id)
                            val id_cable = data.takeLast(16)
                            val id = id_cable.uppercase()
                            // An all-zero ID after a confirmed replacement shows the failure
                            // dialog and leaves replace set, so the next ID reply is judged again.
                            if (id == "0000000000000000" && replace){
                                val dialogViewWrite = layoutInflater.inflate(R.layout.cable_replacement_failed, null)
                                val dial = AlertDialog.Builder(this@cable_management)
                                    .setTitle("Warning")
                                    .setView(dialogViewWrite)
                                    .setPositiveButton("OK") { _, _ -> }
                                    .create()
                                dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                dial.show()
                            } else {
                                // A non-zero ID after a replacement clears replace, shows the
                                // success dialog and requests status, which is handled by the
                                // 83018702 branch below.
                                if (id != "0000000000000000" && replace) {
                                    replace = false
                                    val dialogViewWrite = layoutInflater.inflate(R.layout.cable_replacement_success, null)
                                    val dial = AlertDialog.Builder(this@cable_management)
                                        .setTitle("Warning")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK") { _, _ -> }
                                        .create()
                                    dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()
                                    // statut cmd
                                    Helper.writeCMD("03018702", this@cable_management)
                                }
                            }
                            // The field is updated for every ID reply, whether or not a
                            // replacement is running, and isLoading is cleared so that the button
                            // works.
                            cable_management_cable_id.text = id_cable.uppercase()
                            isLoading = false

                        } else if (data.take(8) == "83018702") {
                            // The last four characters are parsed as hex, and bit 4 is tested. For
                            // example, "0010" is 16, 16 shr 4 is 1, and 1 and 1 is 1. A non-hex
                            // tail makes toInt throw inside the receiver.
                            val open_case_hex = data.takeLast(4)
                            val open_case_int = open_case_hex.toInt(16)
                            val open_case= ((open_case_int shr 4) and 0x01)

                            // When the bit is set, the user can confirm, which sets replace and
                            // requests status again; Cancel does nothing. When the bit is clear,
                            // "04018802FFFF" is written.
                            if (open_case == 1){
                                val dialogViewWrite = layoutInflater.inflate(R.layout.cable_replacement_uncomplete, null)
                                val dial = AlertDialog.Builder(this@cable_management)
                                    .setTitle("Information")
                                    .setView(dialogViewWrite)
                                    .setPositiveButton("OK") { _, _ ->
                                        // envoie commande
                                        replace = true
                                        Helper.writeCMD("03018702", this@cable_management)
                                    }
                                    .setNegativeButton("Cancel") { _, _ -> {} }
                                    .create()
                                dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                dial.show()
                            }else{
                                // envoie commande
                                Helper.writeCMD("04018802FFFF", this@cable_management)
                            }



                        } else if (data.take(4).uppercase() == "B700") {
                            // Shows "Detection in progress" in the shared write_ok layout and
                            // closes it by itself after 2500 ms.
                            val dialogViewWrite = layoutInflater.inflate(R.layout.write_ok, null)
                            val text = dialogViewWrite.findViewById<TextView>(R.id.text)
                            text.text = "Detection in progress"

                            val dial = AlertDialog.Builder(this@cable_management)
                                .setTitle("Information")
                                .setView(dialogViewWrite)
                                .setPositiveButton("OK") { _, _ -> }
                                .create()
                            dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                            dial.show()

                            Handler(Looper.getMainLooper()).postDelayed({
                                dial.dismiss()
                            }, 2500)

                            // Re-requests the ID 1000 ms later, so the new reply goes through the
                            // ID branch above while the dialog is still open.
                            Handler(Looper.getMainLooper()).postDelayed({
                                Helper.writeCMD("03019608", this@cable_management)
                            }, 1000)
                        } else if (data.take(4).uppercase() == "B7FE") {
                            // This reply only shows the standby dialog and sends nothing.
                            val dialogViewWrite = layoutInflater.inflate(R.layout.standby_mode_cable, null)
                            val dial = AlertDialog.Builder(this@cable_management)
                                .setTitle("Information")
                                .setView(dialogViewWrite)
                                .setPositiveButton("OK") { _, _ -> }
                                .create()
                            dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                            dial.show()
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Lists the actions the receiver is registered for. Connected and services-discovered
     * broadcasts match the filter but fall into the receiver's empty else branch.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        // The extra's key is also added as an action name, so a broadcast whose action is that
        // string is delivered too and ignored.
        intentFilter.addAction("com.example.bluetooth.le.EXTRA_DATA")
        return intentFilter
    }

    /**
     * Back closes the Bluetooth service when there is one and then finishes this screen.
     */
    override fun onBackPressed() {
        // Se deconnecte si on appuie sur le bouton retour
        super.onBackPressed()
        if( Connect.bluetoothService != null){
            Connect.bluetoothService!!.close()
        }
        finish()
    }
}
