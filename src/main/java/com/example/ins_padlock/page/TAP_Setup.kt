/*
 * Reads a padlock's TAP settings over a Bluetooth LE link and shows two codes: a temporary TAP
 * code and a daily master code, both built from the device PIN and a day counter. It also lets the
 * user switch TAP on or off, reset the tilt reference, or send a new four-character PIN. Outgoing
 * hex command strings go through Helper.writeCMD, and replies come back as local broadcasts to
 * gattUpdateReceiver, which chooses a handler from the first four characters of each reply.
 * onResume registers the receiver and, after 1.5 s, sends the read command; its "8305" reply
 * clears isLoading, which unlocks the buttons. onPause unregisters the receiver and cancels that
 * pending send. The code digits come from a CRC-16 XMODEM over the PIN and the day counter, with
 * each hex digit reduced to a value from 1 to maxDigit.
 */
package com.example.ins_padlock.page

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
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
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each confirmed action sends one command and redraws button styles locally. The screen's real
 * state only changes when the receiver decodes the matching reply.
 */
class TAP_Setup : AppCompatActivity() {

    private lateinit var tap_setup_tempo_pin_code : TextView
    private lateinit var tap_setup_daily_tap_code : TextView
    private lateinit var tap_setup_pin_code : EditText
    private lateinit var tap_setup_init : Button
    private lateinit var tap_setup_tap : Button
    /**
     * Whether TAP is on, taken from the last decoded "8305" reply or set as soon as the user
     * confirms a switch. The TAP button's click reads it to pick the enable or the disable prompt.
     */
    private var tap_state : Boolean = false

    /**
     * Eight hex characters taken from characters 8 to 15 of the "8305" reply. It stays empty until
     * that reply arrives, so the codes are only computed after it is set.
     */
    private var pin_code : String = ""
    /**
     * Computed once when the activity object is built, so the day counter stays fixed until the
     * activity is recreated, even if the screen stays open past midnight.
     */
    private val rtcValue: Long = getSecondsSince2010()
    /**
     * Eight uppercase hex digits, zero-padded. For example, one day after the start date is 86400
     * seconds, which gives "00015180".
     */
    private val rtchexValue = String.format("%08X", rtcValue)
    private val maxDigit = 5  // Chaque chiffre du code TAP va de 1 à 5

    /**
     * Holds the raw four-hex-digit CRC strings that generateTapCode stores as a side effect for
     * tap 1 and tap 2. generateMasterTapCode reads both, so the two CRC calls must run before it.
     */
    private var pin_1 : String = ""
    private var pin_2 : String = ""

    /**
     * Handle of the delayed read launched in onResume. It is kept so onPause can cancel the read
     * if the screen leaves before the 1.5 s delay ends.
     */
    private var job: Job? = null

    /**
     * Set true in onResume and cleared only after an "8305" reply has been fully processed. While
     * it is true, the TAP and init buttons ignore clicks.
     */
    private var isLoading = true

    /**
     * Inflates the shared app menu and forces icons to show in the overflow through MenuBuilder.
     * It then replaces the connexion item's title with a bold copy whose span covers the whole
     * text.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Charger le menu
        menuInflater.inflate(R.menu.app_menu, menu)

        // Activer l'affichage forcé des icônes dans le menu overflow
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }

        // Appliquer du gras au texte du menu
        val menuItem = menu?.findItem(R.id.menu_connexion)
        val spannable = SpannableString(menuItem?.title)

        val boldSpan = StyleSpan(android.graphics.Typeface.BOLD)
        spannable.setSpan(boldSpan, 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        menuItem?.title = spannable
        return true
    }


    /**
     * Every navigation entry starts its target screen and then finishes this one, so only one
     * setup screen remains open at a time. The connexion entry only finishes. The TAP entry starts
     * a new copy of this same screen, which runs onResume and its delayed read again.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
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


    /**
     * Receives broadcasts from the Bluetooth service. A disconnect shows a toast and closes the
     * screen. A data broadcast carries a hex string, and its first four characters, uppercased,
     * pick the handler; any other prefix is ignored.
     */
    private val gattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            when (intent.action) {

                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    Toast.makeText(applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                    finish()
                }

                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.d("Bluetooth", "ACTION AVAILABLE")
                    val reponse : String? =
                        intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")

                    // A broadcast without the EXTRA_DATA string is skipped entirely, because let
                    // only runs on a non-null value.
                    reponse?.let{

                        Log.i("Reponse", it)
                        val start_reponse = it.take(4).uppercase()

                        when(start_reponse){

                            // ->REPONSE STATE MACHINE
                            "8305" -> {

                                // Fixed offsets into the read reply: data is characters 8 to 23,
                                // the PIN is characters 8 to 15, and param_6C is characters 28 to
                                // 45. The reply needs at least 62 characters, because the later
                                // substrings reach index 61; a shorter reply is skipped before
                                // anything is updated.
                                if (it.length < 62) return@let

                                tap_setup_pin_code.hint = "****"

                                val reponse_global = it.substring(0, 46)
                                val param = reponse_global.takeLast(38).uppercase()
                                val param_6C : String = param.takeLast(18).uppercase()
                                val data = param.take(16).uppercase()
                                val pin_code_data = data.take(8).uppercase()

                                pin_code = pin_code_data

                                // reponse_57 is characters 50 to 53 and reponse_82 is characters
                                // 58 to 61. Each is read as a 16-bit hex number, and single bits
                                // are then tested by shifting and masking.
                                val reponse_57 = it.substring(50, 54)
                                val reponse_82 = it.substring(58, 62)
                                val data_57 = reponse_57.toInt(16)
                                val data_57_b1 = (data_57 shr 1) and 0x01
                                val data_57_b2 = (data_57 shr 2) and 0x01
                                val data_82 = reponse_82.toInt(16)
                                val data_82_b3 = (data_82 shr 3) and 0x01
                                val data_82_b5 = (data_82 shr 5) and 0x01
                                val data_82_b12 = (data_82 shr 12) and 0x01

                                // TAP counts as active only when all five bits match: in the first
                                // word, bit 1 clear and bit 2 set; in the second word, bit 3 clear
                                // and bits 5 and 12 set. For example, 0x0004 with 0x1020 passes,
                                // while 0x0006 fails on bit 1 and takes the NO TAP branch.
                                if(data_57_b1 == 0 && data_57_b2 == 1 && data_82_b3 == 0 && data_82_b5 == 1 && data_82_b12 == 1) {
                                    // TAP
                                    tap_setup_tap = findViewById(R.id.tap_setup_tap)
                                    tap_setup_tap.background = getDrawable(R.drawable.important_button_background)
                                    tap_setup_tap.setTextColor(resources.getColor(R.color.ineo_dark_blue))
                                    tap_state = true
                                    // The overlay is posted 200 ms later on the main looper. It is
                                    // hidden when TAP is active and shown when it is not, so the
                                    // send and init buttons are usable only while TAP is on.
                                    Handler(Looper.getMainLooper()).postDelayed({ toggleOverlay(false) }, 200)
                                }
                                else {
                                    // NO TAP
                                    tap_setup_tap = findViewById(R.id.tap_setup_tap)
                                    tap_setup_tap.background = getDrawable(R.drawable.important_button_background_gray)
                                    tap_setup_tap.setTextColor(resources.getColor(R.color.grayText))
                                    tap_state = false
                                    Handler(Looper.getMainLooper()).postDelayed({ toggleOverlay(true) }, 200)
                                }

                                // Builds two 16-hex-digit inputs of 8 bytes each: PIN then day
                                // counter, and day counter then PIN. Because the byte order
                                // differs, the two CRCs usually differ, so pin_1 and pin_2 carry
                                // different values.
                                val concat_tap_1 : String = pin_code+rtchexValue
                                val concat_tap_2 = rtchexValue+pin_code

                                val tap_1 = generateTapCode(concat_tap_1,maxDigit,1)

                                // The return value is dropped; the call is made only to fill pin_2
                                // for the master code.
                                generateTapCode(concat_tap_2,maxDigit,2)

                                tap_setup_tempo_pin_code = findViewById(R.id.tap_setup_tempo_pin_code)
                                tap_setup_tempo_pin_code.text = tap_1

                                tap_setup_daily_tap_code = findViewById(R.id.tap_setup_daily_tap_code)
                                // This must stay after both generateTapCode calls, because it
                                // reads the pin_1 and pin_2 strings those calls just stored.
                                val master_daily_tap = generateMasterTapCode(pin_1,pin_2,maxDigit)
                                tap_setup_daily_tap_code.text = master_daily_tap

                                val fn_start = data.takeLast(4).toInt(16)
                                val fn_en = (fn_start shr 12) and 0x01

                                // Only now do the TAP and init buttons respond. A reply that
                                // throws earlier in this branch leaves them locked until the next
                                // successful read.
                                isLoading = false

                                // Takes the first two characters of param_6C, which are reply
                                // characters 28 and 29. Any value other than "05" makes the screen
                                // write one further fixed command.
                                val last_reponse = param_6C.take(2).uppercase()
                                if(last_reponse != "05") {
                                    Helper.writeCMD("04016C89FF0000000000000000050000000000000000", this@TAP_Setup)
                                }
                            }

                            "8401" -> {  // PIN PROGRAM RESPONSE

                                // Handles the reply to the PIN write. The send button is greyed
                                // out first. The reply's last eight characters, or its last four,
                                // decide success, and an ending of "6800" gets the specific "TAP
                                // code updated" text.
                                val send_conf = findViewById<ImageButton>(R.id.send_conf)

                                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                send_conf.setImageResource(R.drawable.send_button_gray)

                                val final_param = it.takeLast(8).uppercase()
                                val reponse_6C = it.takeLast(4).uppercase()
                                val reponse_68 = it.takeLast(4).uppercase()

                                if(final_param == "82005700" || reponse_6C == "6C00" || reponse_68 == "6800") {

                                    if(reponse_68 == "6800"){

                                        val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)

                                        val text = dialogViewWrite.findViewById<TextView>(R.id.text)
                                        text.setText("TAP code updated")

                                        val dial = AlertDialog.Builder(this@TAP_Setup)
                                            .setTitle("Information")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton("OK") { _, _ ->}
                                            .create()

                                        val window = dial.window
                                        window!!.setBackgroundDrawableResource(R.drawable.popup_background)

                                        dial.show()
                                    }

                                    else {
                                        val dialogViewWrite = layoutInflater.inflate(R.layout.write_ok, null)

                                        val dial = AlertDialog.Builder(this@TAP_Setup)
                                            .setTitle("Information")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton("OK") { _, _ ->}
                                            .create()

                                        val window = dial.window
                                        window!!.setBackgroundDrawableResource(R.drawable.popup_background)

                                        dial.show()
                                    }

                                    // After any accepted reply, a fixed command is written 250 ms
                                    // later. This happens after the dialog is shown, and whether
                                    // or not the user has pressed OK.
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        Helper.writeCMD("0305680482026C0957028202", this@TAP_Setup)
                                    }, 250)


                                }
                                else {
                                    // Any other ending shows the failure layout, and no follow-up
                                    // command is sent.
                                    val dialogViewWrite = layoutInflater.inflate(R.layout.write_nok, null)

                                    val dial = AlertDialog.Builder(this@TAP_Setup)
                                        .setTitle("Information")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK") { _, _ ->}
                                        .create()

                                    val window = dial.window
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)

                                    dial.show()
                                }
                            }

                            "8402" -> {  // PIN TAP RESPONSE

                                // Handles the reply to a TAP enable or disable command. Success
                                // requires the reply to end with "82005700".
                                val send_conf = findViewById<ImageButton>(R.id.send_conf)

                                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                send_conf.setImageResource(R.drawable.send_button_gray)

                                val final_param = it.takeLast(8).uppercase()

                                // On success, pressing OK applies the overlay for the state the
                                // user already confirmed. The overlay is hidden when tap_state is
                                // true, because tap_state was set at confirmation, before this
                                // reply arrived.
                                if(final_param == "82005700") {

                                    val dialogViewWrite = layoutInflater.inflate(R.layout.write_ok, null)

                                    val dial = AlertDialog.Builder(this@TAP_Setup)
                                        .setTitle("Information")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK") { _, _ ->
                                            toggleOverlay(!tap_state)
                                        }
                                        .create()

                                    val window = dial.window
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)

                                    dial.show()
                                }
                                else {
                                    val dialogViewWrite = layoutInflater.inflate(R.layout.write_nok, null)

                                    val dial = AlertDialog.Builder(this@TAP_Setup)
                                        .setTitle("Information")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK") { _, _ ->}
                                        .create()

                                    val window = dial.window
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)

                                    dial.show()

                                    // The switch did not take: the page's read shows the TAP state
                                    // the padlock kept.
                                    Helper.writeCMD("0305680482026C0957028202", this@TAP_Setup)
                                }
                            }

                            "9800" -> { // INIT REFERENCE SUCESS
                                // Handles the reply to the "18" command sent from the init button:
                                // the send button is greyed out and a message dialog is shown.
                                val send_conf = findViewById<ImageButton>(R.id.send_conf)

                                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                send_conf.setImageResource(R.drawable.send_button_gray)

                                val dialogViewWrite = layoutInflater.inflate(R.layout.write_ok, null)

                                val text = dialogViewWrite.findViewById<TextView>(R.id.text)
                                text.setText("TAP tilt refercence successfully init")

                                val dial = AlertDialog.Builder(this@TAP_Setup)
                                    .setTitle("Information")
                                    .setView(dialogViewWrite)
                                    .setPositiveButton("OK") { _, _ ->}
                                    .create()

                                val window = dial.window
                                window!!.setBackgroundDrawableResource(R.drawable.popup_background)

                                dial.show()
                            }

                            "98FF" -> { // INIT REFERENCE ERROR
                                // Handles the error reply to the "18" command, with the same
                                // greying and a dialog that uses different text.
                                val send_conf = findViewById<ImageButton>(R.id.send_conf)

                                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                send_conf.setImageResource(R.drawable.send_button_gray)

                                val dialogViewWrite = layoutInflater.inflate(R.layout.write_ok, null)

                                val text = dialogViewWrite.findViewById<TextView>(R.id.text)
                                text.setText("TAP tilt refercence error while init")

                                val dial = AlertDialog.Builder(this@TAP_Setup)
                                    .setTitle("Information")
                                    .setView(dialogViewWrite)
                                    .setPositiveButton("OK") { _, _ ->}
                                    .create()

                                val window = dial.window
                                window!!.setBackgroundDrawableResource(R.drawable.popup_background)

                                dial.show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Wires the views and all listeners. No command is sent from here; the first read happens in
     * onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.tap_page)

        val toolbar = findViewById<Toolbar>(R.id.menuApp)
        setSupportActionBar(toolbar)

        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)

        val gestureDetector = GestureDetector(this, SwipeGestureListener())

        val rootView = findViewById<View>(R.id.main_page)

        // Returns true so the root view consumes every touch it receives and passes it to
        // gestureDetector for swipe detection.
        rootView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        // Permet à l'application de s'afficher en plein écran
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Applique les padding nécessaires pour éviter que le contenu passe sous la barre de statut ou la barre de navigation
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the top and bottom padding follow the system bar insets; the existing left and
            // right padding are kept.
            view.setPadding(view.paddingLeft, systemBars.top, view.paddingRight, systemBars.bottom)
            insets
        }

        // Permet à la fenêtre de dessiner le fond des barres système
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // Compatible avec les versions Android antérieures
        val windowInsetsController = WindowCompat.getInsetsController(window, rootView)
        windowInsetsController.isAppearanceLightStatusBars = true // Barre de statut claire
        windowInsetsController.isAppearanceLightNavigationBars = true // Barre de navigation claire

        // Définir les couleurs de la barre de statut et de navigation
        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)

        // A local flag captured by both the send click listener and the text watcher. It becomes
        // true on any text change and false after every send attempt, whether or not that attempt
        // was valid.
        var enable_send : Boolean = false
        val send_conf = findViewById<ImageButton>(R.id.send_conf)

        send_conf.setOnClickListener{
            // Clicks do nothing while the flag is false, so the same PIN cannot be resent without
            // editing the field again.
            if(enable_send == true){
                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                send_conf.setImageResource(R.drawable.send_button_gray)

                var cmd = "04016804"

                tap_setup_pin_code = findViewById(R.id.tap_setup_pin_code)

                // Sends the typed characters as ASCII, not as parsed hex. For example, "12AB"
                // becomes the bytes 0x31 0x32 0x41 0x42, which gives "31324142" in lowercase after
                // the "04016804" prefix.
                var hex = tap_setup_pin_code.text.toString().toByteArray(Charsets.UTF_8)
                var hexParam = hex.joinToString("") { "%02x".format(it) }

                cmd += hexParam

                // Only exactly four characters are sent. Any other length shows a warning, and the
                // command that was built is discarded.
                if(tap_setup_pin_code.text.toString().length == 4){
                    Helper.writeCMD(cmd,this)
                    tap_setup_pin_code.setHint("****")
                    // Clearing the text fires the text watcher, which sets enable_send back to
                    // true and redraws the send button as active. The assignment after this
                    // if-else then runs and leaves enable_send false.
                    tap_setup_pin_code.setText("")
                }
                else {
                    val dialogViewWrite = layoutInflater.inflate(R.layout.write_nok, null)

                    val text : TextView = dialogViewWrite.findViewById(R.id.text)
                    text.setText("PIN CODE must contain 4 hexa caracters")

                    val dial = AlertDialog.Builder(this@TAP_Setup)
                        .setTitle("WARNING")
                        .setView(dialogViewWrite)
                        .setPositiveButton("OK") { _, _ ->}
                        .create()

                    val window = dial.window
                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)

                    dial.show()
                }
                enable_send = false
            }
        }

        val info : ImageButton = findViewById(R.id.info)

        // Only shows a help dialog; no command is sent.
        info.setOnClickListener {

            val dialogViewWrite = layoutInflater.inflate(R.layout.info_send, null)

            val dial = AlertDialog.Builder(this@TAP_Setup)
                .setTitle("Help")
                .setView(dialogViewWrite)
                .setPositiveButton("OK") { _, _ ->}
                .create()

            val window = dial.window
            window!!.setBackgroundDrawableResource(R.drawable.popup_background)

            dial.show()

        }

        tap_setup_tap = findViewById(R.id.tap_setup_tap)

        // While isLoading is true, clicks do nothing. Otherwise the prompt depends on tap_state.
        // Confirming writes a fixed command, and at once flips the button style and tap_state
        // without waiting for the "8402" reply (a failure reply has the page read the padlock's
        // state again), then restyles the send button as active.
        tap_setup_tap.setOnClickListener{

            if(isLoading){

            }
            else {
                if(tap_state == true){ // -> DISABLE

                    val dialogViewWrite = layoutInflater.inflate(R.layout.write_ok, null)

                    val text = dialogViewWrite.findViewById<TextView>(R.id.text)
                    text.setText("Are you sure you want to deactivate TAP ?")

                    val dial = AlertDialog.Builder(this@TAP_Setup)
                        .setTitle("Information")
                        .setView(dialogViewWrite)
                        .setPositiveButton("OK") { _, _ ->
                            Helper.writeCMD("0402828210280000578200060000",this@TAP_Setup)

                            tap_setup_tap.background = getDrawable(R.drawable.important_button_background_gray)
                            tap_setup_tap.setTextColor(resources.getColor(R.color.grayText))
                            tap_state = false

                            send_conf.background = getDrawable(R.drawable.send_button_background)

                            send_conf.setImageResource(R.drawable.send_button)
                        }
                        .setNegativeButton("Cancel") { _, _ ->

                        }
                        .create()

                    val window = dial.window
                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)

                    dial.show()
                }
                else { // -> ENABLE

                    val dialogViewWrite = layoutInflater.inflate(R.layout.write_ok, null)

                    val text = dialogViewWrite.findViewById<TextView>(R.id.text)
                    text.setText("Are you sure you want to activate TAP ?")

                    val dial = AlertDialog.Builder(this@TAP_Setup)
                        .setTitle("Information")
                        .setView(dialogViewWrite)
                        .setPositiveButton("OK") { _, _ ->
                            Helper.writeCMD("0402828210281020578200060004",this@TAP_Setup)

                            tap_setup_tap.background = getDrawable(R.drawable.important_button_background)
                            tap_setup_tap.setTextColor(resources.getColor(R.color.ineo_dark_blue))
                            tap_state = true

                            send_conf.background = getDrawable(R.drawable.send_button_background)

                            send_conf.setImageResource(R.drawable.send_button)
                        }
                        .setNegativeButton("Cancel") { _, _ ->

                        }
                        .create()

                    val window = dial.window
                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)

                    dial.show()
                }
            }

        }

        tap_setup_init = findViewById(R.id.tap_setup_init)

        // Ignored while loading. Confirming sends the single command "18", whose reply is handled
        // by the "9800" and "98FF" branches.
        tap_setup_init.setOnClickListener{

            if(isLoading){

            }
            else {
                val dialogViewWrite = layoutInflater.inflate(R.layout.write_ok, null)

                val text = dialogViewWrite.findViewById<TextView>(R.id.text)
                text.setText("Are you sure you want to reinitialize TAP tilt reference ?")

                val dial = AlertDialog.Builder(this@TAP_Setup)
                    .setTitle("Information")
                    .setView(dialogViewWrite)
                    .setPositiveButton("OK") { _, _ ->
                        Helper.writeCMD("18",this@TAP_Setup)

                        send_conf.background = getDrawable(R.drawable.send_button_background)

                        send_conf.setImageResource(R.drawable.send_button)
                    }
                    .setNegativeButton("Cancel") { _, _ ->

                    }
                    .create()

                val window = dial.window
                window!!.setBackgroundDrawableResource(R.drawable.popup_background)

                dial.show()
            }
        }

        tap_setup_pin_code = findViewById(R.id.tap_setup_pin_code)

        // Clears the placeholder as soon as the empty field is touched. It returns false, so the
        // EditText still gets the touch for focus and cursor placement.
        tap_setup_pin_code.setOnTouchListener { _, _ ->

            if (tap_setup_pin_code.text.length == 0) { // -> VIDE
                tap_setup_pin_code.setHint("")
            }

            false
        }

        // Applique le InputFilter au EditText

        tap_setup_pin_code.filters = arrayOf(Helper.Companion.HexadecimalInputFilter(4))

        // TextWatcher pour détecter les changements de texte
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // The "****" hint shows only when the field is empty. Any edit, including clearing the
            // field, marks the send button active and allows one send.
            override fun afterTextChanged(s: Editable?) {

                if (tap_setup_pin_code.text.length == 0) { // -> VIDE
                    tap_setup_pin_code.setHint("****")
                }
                else {
                    tap_setup_pin_code.setHint("")
                }

                send_conf.background = getDrawable(R.drawable.send_button_background)

                send_conf.setImageResource(R.drawable.send_button)
                enable_send = true
            }
        }

        tap_setup_pin_code.addTextChangedListener(textWatcher)

    }

    /**
     * Finishes the screen if a service exists but reports itself disconnected; with no service it
     * carries on. It always registers the receiver and schedules the read, which onPause later
     * undoes.
     */
    override fun onResume() {
        super.onResume()

        Connect.bluetoothService?.let {
            if (!it.isConnected()) {
                finish()
            }
        }

        // Enregistrer le BroadcastReceiver pour écouter les intents GATT
        LocalBroadcastManager.getInstance(this).registerReceiver(
            gattUpdateReceiver, makeGattUpdateIntentFilter()
        )

        // Locks the buttons again on every resume, so stale state from an earlier read cannot be
        // acted on until a fresh "8305" reply is processed.
        isLoading = true
        // The coroutine scope is not tied to the activity lifecycle, so the only thing that stops
        // this pending write is onPause cancelling job.
        job = CoroutineScope(Dispatchers.Main).launch {
            delay(1500)  // Délai de 1,5 seconde
            Helper.writeCMD("0305680482026C0957028202",this@TAP_Setup)
        }

    }

    /**
     * Unregisters the receiver and cancels the pending read, so replies that arrive while paused
     * are not handled and no late read is sent.
     */
    override fun onPause() {
        super.onPause()

        // Désinscrire le BroadcastReceiver lorsque l'activité est en pause
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)

        job?.cancel()
    }

    /**
     * When visible is true, the overlay is shown and the send and init buttons are disabled. When
     * it is false, the overlay is gone and those buttons are enabled again. The TAP button is
     * enabled in both cases, so TAP can always be switched.
     */
    fun toggleOverlay(visible: Boolean) {
        val overlayView = findViewById<View>(R.id.overlayView)
        tap_setup_tap = findViewById(R.id.tap_setup_tap)
        tap_setup_init = findViewById(R.id.tap_setup_init)
        val send_conf = findViewById<ImageButton>(R.id.send_conf)

        overlayView.visibility = if (visible) View.VISIBLE else View.GONE

        // Désactiver ou réactiver les boutons selon l'état de l'overlay
        listOf(send_conf, tap_setup_init).forEach {
            it.isEnabled = !visible  // Désactiver si overlay visible
        }
        // Garde le bouton TAP toujours actif
        tap_setup_tap.isEnabled = true
    }

    // Fonction de calcul du CRC XMODEM
    private fun crcXmodem(data: ByteArray): Int {
        // Bitwise CRC-16 with polynomial 0x1021 and a start value of 0. Each byte is XORed into
        // the top of the register, followed by eight most-significant-bit-first shifts, with no
        // final XOR. The standard check input, ASCII "123456789", gives 0x31C3.
        val polynomial = 0x1021
        var crc = 0x0000
        for (byte in data) {
            // byte.toInt() sign-extends negative bytes. The extra bits land above bit 15, only
            // move further left, and are removed by the final mask, so the result matches unsigned
            // handling.
            crc = crc xor (byte.toInt() shl 8)
            for (bit in 0 until 8) {
                if ((crc and 0x8000) != 0) {
                    crc = (crc shl 1) xor polynomial
                } else {
                    crc = crc shl 1
                }
            }
        }
        return crc and 0xFFFF
    }

    // Fonction pour convertir une chaîne hexadécimale en ByteArray
    private fun hexStringToByteArray(hex: String): ByteArray {
        // Uses two hex characters per byte, so "0A1F" becomes [10, 31]. An odd length leaves a
        // one-character last chunk that is read as a single nibble, and any non-hex character
        // throws NumberFormatException.
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    // Fonction principale pour générer le code TAP
    private fun generateTapCode(hexData: String, maxDigitValue: Int, tap : Int): String {
        // Étape 1: Convertir l'entrée hexadécimale en octets
        val data = hexStringToByteArray(hexData)

        // Étape 2: Emulation du CRC XMODEM
        val crcValue = crcXmodem(data)

        // Étape 3: Conversion en hexadécimal (4 caractères)


        val hexCrc = String.format("%04X", crcValue)

        // tap picks which field receives the raw CRC; any value other than 1 or 2 stores nothing.
        // The stored value is the four-hex-digit CRC, not the 1-to-5 code returned below.
        when (tap) {
            1 -> pin_1 = hexCrc
            2 -> pin_2 = hexCrc
        }

        // Étape 4: Modulo et construction du code TAP
        val tapCode = hexCrc.map { char ->
            val digit = char.digitToInt(16)   // Conversion Hexa → Entier
            ((digit % maxDigitValue) + 1).toString()
        }.joinToString("")

        // Each CRC hex digit d becomes (d % maxDigitValue) + 1. With 5, the CRC "3A7F" gives the
        // digits 3, 10, 7 and 15, which become "4131". The result always has four characters, each
        // from 1 to 5.
        return tapCode
    }

    /**
     * Called here with the raw CRC strings pin_1 and pin_2. It XORs digit pairs and then applies
     * the same modulo-plus-one step. For example, "3A7F" with "1C20" gives the XORs 2, 6, 5 and
     * 15, which become "3211".
     */
    private fun generateMasterTapCode(tapCode1: String, tapCode2: String, maxDigitValue: Int): String {
        // Digits beyond the shorter input are dropped. Both inputs here are four characters, so
        // all four positions are used.
        val minLength = minOf(tapCode1.length, tapCode2.length)

        // Étape 1 et 2: XOR des deux entrées après conversion Hexa → Entier
        val masterTapCode = (0 until minLength).map { i ->
            val digit1 = tapCode1[i].digitToInt(16)
            val digit2 = tapCode2[i].digitToInt(16)
            val xorResult = digit1 xor digit2

            // Étape 3: Modulo puis ajout de 1 pour chaque digit
            ((xorResult % maxDigitValue) + 1).toString()
        }.joinToString("")

        return masterTapCode
    }


    // Fonction pour obtenir le nombre de secondes depuis le 1er janvier 2010
    private fun getSecondsSince2010(): Long {
        // Définir la date de départ : 1er janvier 2010 à 0h00
        val startCalendar = Calendar.getInstance().apply {
            set(2010, Calendar.JANUARY, 1, 0, 0, 0) // Année, Mois, Jour, Heure, Minutes, Secondes
            set(Calendar.MILLISECOND, 0)
        }

        // Définir la date actuelle, mais réinitialiser l'heure à 0h00
        val today = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0) // Met l'heure à minuit
            set(Calendar.MINUTE, 0) // Met les minutes à 0
            set(Calendar.SECOND, 0) // Met les secondes à 0
            set(Calendar.MILLISECOND, 0) // Met les millisecondes à 0
        }

        // Calculer la différence en millisecondes et la convertir en secondes
        val differenceMillis = today.timeInMillis - startCalendar.timeInMillis
        // Both calendars use the default time zone, and today is truncated to local midnight. The
        // value therefore only changes when the local date changes, not during the day.
        return differenceMillis / 1000
    }




    /**
     * Swiping left moves to the cable management screen with a slide-in-from-the-right animation
     * and closes this screen.
     */
    private fun onSwipeLeft() {
        val intent = Intent(this, cable_management::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    /**
     * Swiping right moves to the events setup screen with the opposite animation and closes this
     * screen.
     */
    private fun onSwipeRight() {
        val intent = Intent(this, Events_Setup::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }

    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Only flings that are more horizontal than vertical navigate. A missing start event is
         * treated as starting at 0,0, and the method always reports the fling as consumed.
         */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)

            if (Math.abs(diffX) > Math.abs(diffY)) {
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
     * Going back also closes the shared Bluetooth service connection, so the next screen has to
     * connect again.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Connect.bluetoothService?.close()
        finish()
    }


    /**
     * The receiver's when only acts on the disconnect and data actions; the other actions in this
     * filter are received and ignored.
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
