/*
 * Reads and edits the state of the connected BLE device through the shared Bluetooth service. On
 * each resume it registers a local broadcast receiver and, after a short delay, writes a status
 * request through Helper.writeCMD, plus a time-set command once when Helper_val.need_rtc is set.
 * The device's reply arrives as a hex string in a broadcast and is decoded bit by bit into the
 * LoRaWAN, battery, seal, tamper and BLE security fields. The send button writes a new PIN command
 * and keeps one user id per device name in Helper_val.userID, stored as JSON by save and read back
 * by load on every status reply. The receiver is tied to onResume and onPause, so replies are
 * handled only while the page is in front; menu items and horizontal swipes replace this page with
 * other pages.
 */
package com.example.ins_padlock.page

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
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
import com.google.gson.Gson

import java.util.ArrayList
import java.util.Calendar

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Deprecated APIs are used throughout the class: Handler(), the window bar colours, onBackPressed
 * and overridePendingTransition. The warnings are therefore suppressed for the whole class.
 */
@Suppress("DEPRECATION")
class Status : AppCompatActivity() {

    /**
     * Assigned at the start of both save and load, so it is never read before one of them has run.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Gate for the send button, whose click does nothing while this is false. It is set back to
     * false after every send and on every status ("8305") reply.
     */
    var enable_send = false
    /**
     * Holds the delayed status-request coroutine started in onResume, so that onPause can cancel
     * it if the page leaves within the 1.5 s delay.
     */
    private var job: Job? = null
    /**
     * Copied from Helper_val.deviceName in onCreate and used as the key when the user id is
     * stored.
     */
    private var deviceName = ""
    /**
     * The send handler stores this only when it has exactly 4 characters; the default "1234"
     * passes that check.
     */
    var user_id = "1234"
    // get second since 2010
    private val rtcValue = getSecondsSince2010()
    /**
     * Computed once, when the activity instance is constructed, as 8 uppercase hex digits padded
     * with zeros. For example, 86400 seconds gives "00015180". onResume puts "11" in front of it
     * to form the time-set command.
     */
    private val hexValue: String = String.format("%08X", rtcValue)

    // menu
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.app_menu, menu)

        // Make icons visible
        if (menu is MenuBuilder) {
            // Lets the overflow menu show the icons of its items; only the AppCompat MenuBuilder
            // offers this.
            menu.setOptionalIconsVisible(true)
        }

        // Mettre en gras le titre de l'élément connexion
        val menuItem = menu?.findItem(R.id.menu_connexion)
        // Puts a bold span over the whole title, from index 0 to its length, so the connexion
        // entry stands out in the menu.
        val spannable = SpannableString(menuItem?.title)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        menuItem?.title = spannable
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each page entry starts its target and then finishes this activity, so this page is not
        // left underneath the new one. Connexion only finishes, which returns to whatever started
        // this page. Status starts a fresh copy of this same page. Any other item goes to the
        // superclass.
        return when (item.itemId) {
            R.id.menu_connexion -> {
                finish()
                true
            }
            R.id.menu_status -> {
                val intent = Intent(this, Status::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_lock_management -> {
                val intent = Intent(this, lock_management::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_profil_management -> {
                val intent = Intent(this, Profile_Management::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_transmission_setup -> {
                val intent = Intent(this, Transmission_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_motion_setup -> {
                val intent = Intent(this, Motion_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_events_setup -> {
                val intent = Intent(this, Events_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_tap_setup -> {
                val intent = Intent(this, TAP_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_cable_management -> {
                val intent = Intent(this, cable_management::class.java)
                startActivity(intent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.status_page)
        // Copied once here; a later change to Helper_val.deviceName does not update this field.
        deviceName = Helper_val.deviceName
        Helper_val.anti_reco = true

        val toolbar = findViewById<Toolbar>(R.id.menuApp)
        setSupportActionBar(toolbar)
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)

        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        @Suppress("DEPRECATION")
        val rootView = findViewById<View>(R.id.main_page)
        // The detector sees every touch on the root view. Returning true consumes the event, so
        // swipes are caught on any part of the root.
        rootView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        // Affichage anti recouvrement - debut
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Intéragir de manière dynamique avec les insets (barre de navigation et barre de statut)
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Once the decor no longer fits the system windows, content would draw under the bars.
            // The top and bottom insets therefore become padding, while the left and right padding
            // are kept as they are.
            val statusBarHeight = systemBars.top
            val navigationBarHeight = systemBars.bottom

            // Ajuster le padding
            view.setPadding(
                view.paddingLeft,
                statusBarHeight,
                view.paddingRight,
                navigationBarHeight
            )

            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // The status and navigation bar colours set below only take effect with this flag set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // Forcer les bar de navigation et les bar de status en mode claire
        @Suppress("DEPRECATION")
        val windowInsetsController = WindowCompat.getInsetsController(window, rootView)
        // Light appearance makes the bar icons dark.
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true
        // Changer la bar de navigation et la bar de status
        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        // Affichage anti recouvrement - fin

        // Components
        val text_sn: TextView = findViewById(R.id.status_sn)
        text_sn.text = deviceName
        val pin_code: EditText = findViewById(R.id.status_pin_code)
        val send_conf: ImageButton = findViewById(R.id.send_conf)
        send_conf.setOnClickListener {
            if (enable_send){
                // Grays the button out at once, to show that the pending send has been taken.
                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                send_conf.setImageResource(R.drawable.send_button_gray)
                //PIN CODE
                if (pin_code.text.length == 6) {
                    var data = "0402"
                    data += "7003"
                    data += pin_code.text
                    data += "6E8C000000000004000000000000000000000004000000000000"
                    Helper.writeCMD(data, this)
                }else{
                    Toast.makeText(this, "PIN CODE invalid and not write, please make sure to enter 6 digits",
                        Toast.LENGTH_LONG).show()
                }
                //USER ID
                if (user_id.length == 4){
                    // Insert-or-update keyed by device name. An unknown device gets a new pair
                    // appended; for a known device only the second value of its first matching
                    // pair is replaced.
                    val index = Helper_val.userID.indexOfFirst { it.first == deviceName }
                    if (index == -1){
                        Helper_val.userID.add(Pair(deviceName, user_id))
                    }else{
                        Helper_val.userID[index] = Helper_val.userID[index].copy(second = user_id)
                    }
                    // Writes the whole list to preferences after each change.
                    save()
                }else{
                    Toast.makeText(this, "USER ID invalid, please make sure to enter 4 digits",
                        Toast.LENGTH_SHORT).show()
                }

                Log.i("TEST", "PIN length: ${pin_code.text.length}")

                // Three cases choose the dialog: both values valid, PIN only, or user id only.
                // When neither is valid, only the toasts above appear and the PIN field keeps its
                // text.
                if (pin_code.text.length == 6 && user_id.length == 4) {
                    pin_code.hint = "******"
                    pin_code.setText("")

                    val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)
                    val dial: AlertDialog = android.app.AlertDialog.Builder(this)
                        .setTitle("Information")
                        .setView(dialogViewWrite)
                        .setPositiveButton("OK") {_, _ ->
                            val bluetoothManager: BluetoothManager? = getSystemService(BluetoothManager::class.java)
                            val mBluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter
                            val device: BluetoothDevice = mBluetoothAdapter!!.getRemoteDevice(Helper_val.deviceAddress)
                            // Confirming the dialog removes the bond with the device at
                            // Helper_val.deviceAddress once the PIN has been written.
                            unpairDevice(device)
                        }
                        .create()
                    val window = dial.window
                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                    dial.show()
                }else if (pin_code.text.length == 6 && user_id.length != 4) {
                    pin_code.hint = "******"
                    pin_code.setText("")

                    val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)
                    val text: TextView = dialogViewWrite.findViewById(R.id.text)
                    text.text = "only PIN CODE BLE\nTransfert Success"
                    val dial: AlertDialog = android.app.AlertDialog.Builder(this)
                        .setTitle("Information")
                        .setView(dialogViewWrite)
                        .setPositiveButton("OK") {_, _ ->
                            val bluetoothManager: BluetoothManager? = getSystemService(BluetoothManager::class.java)
                            val mBluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter
                            val device: BluetoothDevice = mBluetoothAdapter!!.getRemoteDevice(Helper_val.deviceAddress)
                            unpairDevice(device)
                        }
                        .create()
                    val window = dial.window
                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                    dial.show()
                }else if (pin_code.text.length != 6 && user_id.length == 4) {
                    pin_code.hint = "******"
                    pin_code.setText("")

                    val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)
                    val text: TextView = dialogViewWrite.findViewById(R.id.text)
                    // Only the user id was stored and nothing was written to the device, so OK
                    // just closes the dialog and the bond stays.
                    text.text = "only User ID\nTransfert Success"
                    val dial: AlertDialog = android.app.AlertDialog.Builder(this)
                        .setTitle("Information")
                        .setView(dialogViewWrite)
                        .setPositiveButton("OK") {_, _ ->
                        }
                        .create()
                    val window = dial.window
                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                    dial.show()
                }

                // Another send requires enable_send to be set again.
                enable_send = false
            }
        }

        // info
        val info: ImageButton = findViewById(R.id.info)
        info.setOnClickListener {
            // Shows the help layout in a dialog with the shared popup background.
            val dialogViewWrite = layoutInflater.inflate(R.layout.info_send, null)
            val dial: AlertDialog = android.app.AlertDialog.Builder(this)
                .setTitle("Help")
                .setView(dialogViewWrite)
                .setPositiveButton("OK") { _, _ -> }
                .create()
            val window = dial.window
            window!!.setBackgroundDrawableResource(R.drawable.popup_background)
            dial.show()
        }

        // PIN CODE
        pin_code.setOnTouchListener { _, _ ->
            if (pin_code.text.isEmpty()) {
                pin_code.hint = ""
            }
            false
        }
        // The filter is built with length 6, the same length the send handler requires for the
        // PIN.
        pin_code.filters = arrayOf(Helper.Companion.HexadecimalInputFilter(6))
        pin_code.addTextChangedListener(PinCodeWatcher(pin_code, send_conf, this))

        val text_user_id: EditText = findViewById(R.id.status_user_id)
        // Built with length 4, the same length the send handler checks for the user id.
        text_user_id.filters = arrayOf(Helper.Companion.HexadecimalInputFilter(4))
        text_user_id.addTextChangedListener(UserIdWatcher(send_conf, this, text_user_id))


        // Clear EVT STAT
        val clear_evt_stat: Button = findViewById(R.id.status_clear)
        // The device answers with a "B384" message, which gattUpdateReceiver turns into a success
        // or failure dialog.
        clear_evt_stat.setOnClickListener {
            val data = "3304018802FFFF"
            Helper.writeCMD(data, this)
        }

        val disconnect: Button = findViewById(R.id.status_disconnect)
        // Closes the shared service connection and leaves the page.
        disconnect.setOnClickListener {
            Connect.bluetoothService!!.close()
            finish()
        }
    }

    /**
     * Handles broadcasts from the Bluetooth service while this page is resumed. A reply is a hex
     * string dispatched on its first four characters, case-insensitive. Unknown prefixes and the
     * connected and services-discovered actions are ignored.
     */
    private val gattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    // A lost link closes this page.
                    Toast.makeText(applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                    finish()
                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.d("Bluetooth", "ACTION AVAILABLE")
                    // If the extra is missing, the let block is skipped and nothing is handled.
                    val reponse = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    reponse?.let {
                        Log.i("Reponse", it)
                        // Vérifier et traiter les réponses reçues
                        when (reponse.take(4).uppercase()) {
                            "8305" -> { // Status
                                // Reloads the stored user ids and fills the user id field for the
                                // current device before the status fields are updated.
                                load()
                                // PIN CODE
                                val pin_code: EditText = findViewById(R.id.status_pin_code)
                                pin_code.hint = "******"
                                pin_code.setText("")

                                // Lorawan - 18
                                val lorawan: TextView = findViewById(R.id.status_lorawan)
                                // Characters 18 to 21 are read as a 16-bit hex value, and bit 14
                                // is the join flag. For example, "4000" is 16384; shifted right by
                                // 14 it gives 1, so the field shows "Joined". The reply must be at
                                // least 22 characters long for this substring.
                                val value: Int = reponse.substring(18, 18 + 4).toInt(16)
                                val join_stat = value shr 14 and 0x01
                                if (join_stat == 1) {
                                    lorawan.text = "Joined"
                                }else{
                                    lorawan.text = "Unjoined"
                                }

                                // Battery level - 26
                                val battery_level: TextView = findViewById(R.id.status_battery_level)
                                // The byte at characters 26–27 is subtracted from 100. For
                                // example, "0A" is 10 and is shown as 90%.
                                val value_bat_level: Int = reponse.substring(26, 26 + 2).toInt(16)
                                val batery_level = 100 - value_bat_level
                                battery_level.text = "$batery_level%"

                                // EVT STAT
                                // Set traiter EVT STAT
                                val reponse_evt: String = reponse.takeLast(32)
                                // 32 ah l'index de 'EVT STAT'
                                val evt_stat = reponse_evt.take(4)
                                // The first 4 characters of the last 32 form the event status
                                // word, read here as hex.
                                val value_evt_stat: Int = evt_stat.toInt(16)

                                // Tamper & seal
                                val seal = (value_evt_stat shr 8) and 1
                                val tamper = (value_evt_stat shr 13) and 1
                                val status_seal: TextView = findViewById(R.id.status_seal)
                                if (seal == 1){
                                    status_seal.text = "Default"
                                }else{
                                    status_seal.text = "OK"
                                }
                                val status_tamper: TextView = findViewById(R.id.status_tamper)
                                if (tamper == 1){
                                    status_tamper.text = "Tamper Detected"
                                }else{
                                    status_tamper.text = "OK"
                                }

                                // Security
                                val set_traiter_6E: String = reponse_evt.takeLast(24)
                                // These 24 characters come from the last 32, so they are the
                                // reply's last 24. Characters 10–11 of them form one byte, and bit
                                // 2 is the security flag. For example, "04" shifted right by 2
                                // gives 1, so the field shows "Enabled".
                                val stat_6E: String = set_traiter_6E.substring((2 * 4) + 2, (2 * 4) + 2 + 2)
                                val value_6E: Int = stat_6E.toInt(16)
                                val security = (value_6E shr 2) and 1
                                val status_ble_security: TextView = findViewById(R.id.status_ble_security)
                                if (security == 1){
                                    status_ble_security.text = "Enabled"
                                }else{
                                    status_ble_security.text = "Disabled"
                                }

                                // Désactivation du Bouton Send
                                val send_conf: ImageButton = findViewById(R.id.send_conf)
                                // After a fresh status reply nothing is waiting to be sent, so the
                                // button is grayed and the gate closed.
                                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                send_conf.setImageResource(R.drawable.send_button_gray)
                                enable_send = false
                            }
                            "B384" -> { // Reset Event Status
                                // The last 4 characters carry the result. "8800" shows the success
                                // dialog and asks for a new status so the cleared flags appear.
                                // "88FF", in any case, shows the failure dialog. Any other ending
                                // shows nothing.
                                if (reponse.takeLast(4) == "8800"){
                                    // OK
                                    val dialogViewWrite = layoutInflater.inflate(R.layout.clear_ok, null)
                                    val dial: AlertDialog = android.app.AlertDialog.Builder(this@Status)
                                        .setTitle("Information")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK") {_, _ ->}
                                        .create()
                                    val window = dial.window
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()

                                    Helper.writeCMD("0305700303025F0188026E0C", this@Status)
                                }else if (reponse.takeLast(4).uppercase() == "88FF"){
                                    val dialogViewWrite = layoutInflater.inflate(R.layout.clear_nok, null)
                                    val dial: AlertDialog = android.app.AlertDialog.Builder(this@Status)
                                        .setTitle("Information")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK") {_, _ ->}
                                        .create()
                                    val window = dial.window
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()
                                }
                            }
                            "B4FF" -> {
                                // NOK
                                val handler = Handler()
                                // After 4 s this writes a fixed command and grays the send button.
                                // LocalBroadcastManager delivers on the main looper, so the
                                // Handler posts there.
                                handler.postDelayed({
                                    Helper.writeCMD("0303700303025F01", this@Status)
                                    // Désactivation du Bouton Send
                                    val send_conf: ImageButton = findViewById(R.id.send_conf)
                                    send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                    send_conf.setImageResource(R.drawable.send_button_gray)
                                }, 4000)
                            }
                            "B5FF" -> {
                                // LW NOK
                                val handler = Handler()
                                // Same delayed handling as the "B4FF" reply.
                                handler.postDelayed({
                                    Helper.writeCMD("0303700303025F01", this@Status)
                                    // Désactivation du Bouton Send
                                    val send_conf: ImageButton = findViewById(R.id.send_conf)
                                    send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                    send_conf.setImageResource(R.drawable.send_button_gray)
                                }, 4000)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls BluetoothDevice.removeBond through reflection, because it is not public API. Any
     * exception, for example when the method is missing or the call is refused, is caught and only
     * printed, so the caller gets no result either way.
     */
    @SuppressLint("MissingPermission")
    fun unpairDevice(device: BluetoothDevice) {
        try {
            val m = device.javaClass.getMethod("removeBond")
            m.invoke(device)
            println("Appairage supprimé avec succès")
        } catch (e: Exception) {
            e.printStackTrace()
            println("Échec de la suppression de l’appairage")
        }
    }

    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()

        // Connect to LocalBroadcastManager
        if (Connect.bluetoothService?.isConnected() == false) {
            finish()
        }
        // Registered on every resume and removed on every pause, so each registration has a
        // matching removal.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            gattUpdateReceiver, makeGattUpdateIntentFilter()
        )

        // On the first resume after need_rtc is set, the status request goes out at 250 ms and the
        // time-set command at 500 ms, which spaces the two writes. Clearing the flag sends later
        // resumes to the else branch.
        if (Helper_val.need_rtc){
            Handler().postDelayed({
                Helper.writeCMD("0305700303025F0188026E0C", this)
            }, 250)

            // Set time
            Handler().postDelayed({
                val rtc = "11" + hexValue
                Helper.writeCMD(rtc, this)
            }, 500)

            Helper_val.need_rtc = false

        }else{
            // Later resumes only request the status, after 1.5 s, on the main dispatcher, so
            // Helper.writeCMD runs on the main thread.
            job = CoroutineScope(Dispatchers.Main).launch {
                delay(1500)
                Helper.writeCMD("0305700303025F0188026E0C", this@Status)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Disconnect to LocalBroadcastManager
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        // Cancels a status request that is still waiting in its 1.5 s delay. The Handler posts
        // from the need_rtc branch are not part of this job.
        job?.cancel() // Allows you to stop the job
    }

    /**
     * Returns the whole seconds between local midnight on 1 January 2010 and now. Both calendars
     * use the default time zone, and dividing by 1000 drops the milliseconds.
     */
    private fun getSecondsSince2010(): Long {
        val calendar2010 = Calendar.getInstance()
        calendar2010.set(2010, Calendar.JANUARY, 1, 0, 0, 0)
        calendar2010.set(Calendar.MILLISECOND, 0)

        val calendarToday = Calendar.getInstance()

        val timeSince2010 = (calendarToday.timeInMillis - calendar2010.timeInMillis) / 1000

        return timeSince2010
    }

    // Swipe
    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(
            e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float
        ): Boolean {

            // A null start event counts as position 0, so the distance is measured from the view's
            // origin.
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)

            // Only flings that move more horizontally than vertically lead to another page.
            // Vertical flings do nothing but are still consumed, since the method returns true in
            // every case.
            if (abs(diffX) > abs(diffY)) {
                // Swipe horizontal
                if (diffX > 0) {
                    // Swipe droit
                    onSwipeRight()
                } else {
                    // Swipe gauche
                    onSwipeLeft()
                }
            }

            return true
        }
    }

    /**
     * A left swipe opens lock_management, with the new page sliding in from the right.
     */
    private fun onSwipeLeft() {
        val intent = Intent(this, lock_management::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    /**
     * A right swipe opens cable_management, with the new page sliding in from the left.
     */
    private fun onSwipeRight() {
        val intent = Intent(this, cable_management::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The superclass finishes the activity first. The shared Bluetooth service is then closed
        // if one exists, so going back also drops the connection.
        super.onBackPressed()
        if (Connect.bluetoothService != null) {
            Connect.bluetoothService!!.close()
        }
        finish()
    }

    /**
     * gattUpdateReceiver acts only on the disconnected and data-available actions. The other
     * entries are registered but have no branch there.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        intentFilter.addAction("com.example.bluetooth.le.EXTRA_DATA")
        return intentFilter
    }

    // Sauvegarder
    private fun save(){
        // Turns the whole Helper_val.userID list of (device name, user id) pairs into JSON under
        // the "userID" key; apply writes it asynchronously.
        sharedPreferences = getSharedPreferences("com.example.ins_padlock", Context.MODE_PRIVATE)
        val gson = Gson()
        val json = gson.toJson(Helper_val.userID)

        val sauvegarder_id = sharedPreferences.edit()
        sauvegarder_id.putString("userID", json)
        sauvegarder_id.apply()
    }

    private fun load(){
        sharedPreferences = getSharedPreferences("com.example.ins_padlock", Context.MODE_PRIVATE)
        val json = sharedPreferences.getString("userID", null)
        val gson = Gson()
        val type = UserIdListType().type
        // Replaces the shared list with the stored one. With nothing stored, fromJson receives
        // null and returns null, so an empty list is used.
        Helper_val.userID = gson.fromJson(json, type) ?: ArrayList<Pair<String, String>>()

        val text_user_id: EditText = findViewById(R.id.status_user_id)
        // Looks up the current device by Helper_val.deviceName. With no entry, the field shows the
        // default "1234".
        val index = Helper_val.userID.indexOfFirst { it.first == Helper_val.deviceName }
        if (index != -1){
            text_user_id.setText(Helper_val.userID[index].second)
        }else{
            text_user_id.setText("1234")
        }
        val send_conf: ImageButton = findViewById(R.id.send_conf)
        send_conf.background = getDrawable(R.drawable.send_button_background_gray)
        send_conf.setImageResource(R.drawable.send_button_gray)
    }
}
