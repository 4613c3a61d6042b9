/*
 * Shows and edits a lock's motion settings over a Bluetooth link: a MOTION on/off switch, three
 * mutually exclusive sensitivity buttons, and two spinners that pick start and stop delays. Each
 * time the page resumes, it registers a local broadcast receiver and, after 1.5 s, writes a read
 * command through Helper.writeCMD. A reply whose type is "8303" is decoded into the on/off state,
 * the delays and the sensitivity, then isLoading is cleared so button taps take effect. User edits
 * only light up the send button; pressing it packs the current choices into one hex command, and a
 * "8402" reply makes the page show either the success or the failure dialog.
 */
package com.example.ins_padlock.page

import android.annotation.SuppressLint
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
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * State is held in the fields below, plus a local enable_send flag that the click listeners set up
 * in onCreate capture; the gatt receiver and the listeners both read and write the same flags on
 * the main thread.
 */
class Motion_Setup : AppCompatActivity(){

    /**
     * Both spinners use the same option list, so position 0..3 stands for a delay of 60, 300, 600
     * or 900 seconds both when a command is built and when a reply is decoded.
     */
    private lateinit var motion_stop: Spinner
    private lateinit var motion_start: Spinner

    /**
     * While true, spinner selection callbacks return early, so changes made in code (adapter
     * set-up, setSelection in the receiver) do not mark the form as changed; it is cleared 250 ms
     * after each such batch.
     */
    private var updating = true
    /**
     * Blocks every MOTION and sensitivity tap until a "8303" reply has been decoded; set again on
     * each onResume, so taps wait for fresh device data.
     */
    private var isLoading = true

    /**
     * Only one of these three flags is set at a time, because the click handlers and the decoder
     * clear the other two; all false means no sensitivity, sent as "00".
     */
    private var high_state = false
    private var med_state = false
    private var low_state = false
    /**
     * Mirrors whether MOTION is on; decides which confirmation dialog and command the MOTION
     * button shows and sends.
     */
    private var motion_state = false

    /**
     * Delayed read launched in onResume; held here so onPause can cancel it before it writes.
     */
    private var job: Job? = null

    /**
     * lateinit views bound in onCreate; toggleOverlay and the receiver look them up again by id
     * and assign them afresh.
     */
    private lateinit var motion_setup_motion : Button
    private lateinit var motion_setup_low : Button
    private lateinit var motion_setup_med : Button
    private lateinit var motion_setup_high : Button


    /**
     * Inflates the shared app menu, forces item icons to show in the overflow, and bolds the
     * connection entry's whole title (span 0..length) so it stands out from the page entries.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)
        // setOptionalIconsVisible is only on the AppCompat MenuBuilder type, hence the type check;
        // other Menu types keep their default and show no icons.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        val menu_connexion = menu?.findItem(R.id.menu_connexion)
        val spannable = SpannableString(menu_connexion?.title)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        menu_connexion?.title = spannable
        return true
    }

    /**
     * Every page entry except the connection one starts its activity and then finishes this one,
     * so pages swap instead of stacking up; unknown ids fall through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Only finishes, returning to whichever activity is under this one on the back stack.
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
            // Starts a fresh copy of this same page and closes the current one, which brings back
            // the loading state and a new read from onResume.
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
     * Builds the page, then wires every listener; all device traffic waits until onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.motion_setup_page)


        val toolbar: Toolbar = findViewById(R.id.menuApp)
        setSupportActionBar(toolbar)
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)

        // Horizontal flings on the root view move to the next or previous setup page via
        // SwipeGestureListener.
        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        val rootView = findViewById<View>(R.id.main_page)
        // Returning true consumes every event so the detector sees the whole down-move-up sequence
        // a fling needs.
        rootView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        WindowCompat.setDecorFitsSystemWindows(window, false)  // Gère les insets système
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())  // Obtenez les insets du système
            view.setPadding(view.paddingLeft, systemBars.top, view.paddingRight, systemBars.bottom)  // Ajout de padding
            insets
        }

        // Needed for the status and navigation bar colours set just below to be drawn by the
        // window.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        val windowInsetsController = WindowCompat.getInsetsController(window, rootView)
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true

        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)




        motion_stop = findViewById(R.id.motion_stop)

        // The stop and start adapters are built from the same Helper_val.motion_setup list, so
        // both spinners list the same choices in the same order.
        val options_stop = ArrayAdapter(this, android.R.layout.simple_spinner_item, Helper_val.motion_setup)
        options_stop.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        motion_stop.adapter = options_stop

        motion_start = findViewById(R.id.motion_start)

        val options_start = ArrayAdapter(this, android.R.layout.simple_spinner_item, Helper_val.motion_setup)
        options_start.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        motion_start.adapter = options_start

        // Clears the guard once the first onItemSelected callbacks from attaching the adapters
        // have passed, so only user picks after that enable sending.
        Handler().postDelayed({
            updating = false
        }, 250)





        // Local flag captured by the listeners below; it is true once the user has changed a
        // sensitivity or delay, and the send button does nothing while it is false.
        var enable_send = false
        val send_conf = findViewById<ImageButton>(R.id.send_conf)


        // Builds and writes the full motion configuration only when there are unsent edits;
        // otherwise the click is ignored.
        send_conf.setOnClickListener{

            if (enable_send){

                // Greys the send button straight away to show the edits have been sent; any later
                // edit turns it blue again.
                send_conf.background = this.getDrawable(R.drawable.send_button_background_gray)
                send_conf.setImageResource(R.drawable.send_button_gray)

                var cmd = ""
                var sensitive_val = "00"

                // Reads spinner positions rather than item text, so this code depends on the list
                // order described at the spinner field.
                val stop = motion_stop.selectedItemPosition
                val start = motion_start.selectedItemPosition


                var stop_delay = 0
                var start_delay = 0

                // Position to seconds: 0→60, 1→300, 2→600, 3→900; any other position keeps 0.
                when(stop){
                    0 -> stop_delay = 60
                    1 -> stop_delay = 5*60
                    2 -> stop_delay = 10*60
                    3 -> stop_delay = 15*60
                }
                when(start){
                    0 -> start_delay = 60
                    1 -> start_delay = 5*60
                    2 -> start_delay = 10*60
                    3 -> start_delay = 15*60
                }
                // Checked in order low, medium, high, and only one can be true anyway; with none
                // set the byte stays "00".
                if(low_state){
                    sensitive_val = "01"
                }else if(med_state){
                    sensitive_val = "02"
                }else if(high_state){
                    sensitive_val = "03"
                }

                // Layout: 38-char fixed prefix, then "00", the sensitivity byte and 14 zeros, then
                // start delay, "0000", stop delay, each delay as 4 lowercase hex digits; e.g.
                // start position 1 gives 300 → "012c" and stop position 3 gives 900 → "0384",
                // making 68 chars in all.
                cmd = "0401608F000300000000000000FFFF0000FFFF"
                cmd += "00"+sensitive_val+"00000000000000"
                cmd += start_delay.toString(16).padStart(4, '0')
                cmd += "0000"
                cmd += stop_delay.toString(16).padStart(4, '0')

                // Hands the finished hex string and this context to Helper.writeCMD; the device's
                // answer comes back through gattUpdateReceiver.
                Helper.writeCMD(cmd, this)

                // This dialog opens right after the write call, before any reply arrives; the
                // "8402" branch of the receiver may show a second dialog later.
                val dialogViewWrite = this.layoutInflater.inflate(R.layout.transfert_success, null)
                val dial = AlertDialog.Builder(this)
                    .setTitle("Information")
                    .setView(dialogViewWrite)
                    .setPositiveButton("OK", { _, _ -> })
                    .create()
                val window: Window? = dial.window
                window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                dial.show()

                // Stays false until the next edit, so a second press on its own sends nothing.
                enable_send = false

            }
        }



        val info = findViewById<ImageButton>(R.id.info)

        // Shows the static help layout in the same styled popup that the other dialogs use.
        info.setOnClickListener {
            val dialogViewWrite = this.layoutInflater.inflate(R.layout.info_send, null)

            val dial = AlertDialog.Builder(this)
                .setTitle("Help")
                .setView(dialogViewWrite)
                .setPositiveButton("OK", { _, _ -> })
                .create()
            val window: Window? = dial.window
            window!!.setBackgroundDrawableResource(R.drawable.popup_background)
            dial.show()
        }




        motion_setup_motion = findViewById(R.id.motion_setup_motion)

        // Taps are ignored until device data has loaded; after that, the current motion_state
        // picks whether the confirmation offers to turn MOTION off or on.
        motion_setup_motion.setOnClickListener{
            if (!isLoading) {
                if (motion_state) {
                    // Switching off asks for confirmation; the fixed command is written only when
                    // OK is pressed, and Cancel leaves everything as it was.
                    val dialogViewWrite = layoutInflater.inflate(R.layout.write_ok, null)

                    val text = dialogViewWrite.findViewById<TextView>(R.id.text)

                    text.setText("Are you sure you want to deactivate MOTION ?")

                    val dial = AlertDialog.Builder(this)
                        .setTitle("Information")
                        .setView(dialogViewWrite)
                        .setPositiveButton("OK") { _, _ ->
                            val cmd = "0402828210280000578200060000"
                            // Fixed off command; unlike the sensitivity and delay commands it
                            // takes no values from the form.
                            Helper.writeCMD(cmd, this)
                            motion_setup_motion.background =
                                this.getDrawable(R.drawable.important_button_background_gray)
                            motion_setup_motion.setTextColor(getResources().getColor(R.color.grayText))
                            // Local state and button colours change as soon as the write is
                            // issued, without waiting for the device reply.
                            motion_state = false

                            send_conf.background = this.getDrawable(R.drawable.send_button_background)
                            send_conf.setImageResource(R.drawable.send_button)

                            // After 200 ms the overlay covers the sensitivity and send controls
                            // and disables them, since they are not editable while MOTION is off.
                            Handler(Looper.getMainLooper()).postDelayed({
                                toggleOverlay(true)
                            }, 200)
                        }
                        .setNegativeButton("Cancel") { _, _ -> }
                        .create()
                    val window: Window? = dial.window
                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                    dial.show()
                } else {
                    // The confirmation text says that switching MOTION on also switches TAP off;
                    // the write only happens when OK is pressed.
                    val dialogViewWrite = layoutInflater.inflate(R.layout.write_ok, null)

                    val text = dialogViewWrite.findViewById<TextView>(R.id.text)

                    text.setText("Are you sure you want to activate MOTION and to deactivate TAP ?")

                    val dial = AlertDialog.Builder(this)
                        .setTitle("Information")
                        .setView(dialogViewWrite)
                        .setPositiveButton("OK") { _, _ ->
                            val cmd = "0402828210280008578200060002"
                            // Fixed on command; it differs from the off command only in two of its
                            // hex fields.
                            Helper.writeCMD(cmd, this)
                            motion_setup_motion.background =
                                this.getDrawable(R.drawable.important_button_background)
                            motion_setup_motion.setTextColor(getResources().getColor(R.color.ineo_dark_blue))
                            motion_state = true

                            // Removes the overlay after 200 ms so the sensitivity buttons and send
                            // become usable again.
                            Handler(Looper.getMainLooper()).postDelayed({
                                toggleOverlay(false)
                            }, 200)

                            send_conf.background = this.getDrawable(R.drawable.send_button_background)
                            send_conf.setImageResource(R.drawable.send_button)
                        }
                        .setNegativeButton("Cancel") { _, _ -> }
                        .create()
                    val window: Window? = dial.window
                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                    dial.show()
                }
            }
        }




        // The three sensitivity buttons act like a radio group that can also be emptied: each tap
        // turns its own level on, or off again.
        motion_setup_low = findViewById(R.id.motion_setup_low)
        motion_setup_med = findViewById(R.id.motion_setup_med)
        motion_setup_high = findViewById(R.id.motion_setup_high)

        // Every accepted tap, whether it selects or clears, lights the send button and sets
        // enable_send.
        motion_setup_low.setOnClickListener{
            if (!isLoading) {
                send_conf.background = this.getDrawable(R.drawable.send_button_background)
                send_conf.setImageResource(R.drawable.send_button)
                enable_send = true
                // A second tap on the active level clears it and leaves all three off, so "00" is
                // sent next time.
                if (low_state) {
                    motion_setup_low.background =
                        this.getDrawable(R.drawable.important_button_background_gray)
                    motion_setup_low.setTextColor(getResources().getColor(R.color.grayText))
                    low_state = false
                } else {
                    // Selecting low greys the other two and clears their flags, which keeps at
                    // most one level set.
                    motion_setup_high.background =
                        this.getDrawable(R.drawable.important_button_background_gray)
                    motion_setup_high.setTextColor(getResources().getColor(R.color.grayText))
                    motion_setup_med.background =
                        this.getDrawable(R.drawable.important_button_background_gray)
                    motion_setup_med.setTextColor(getResources().getColor(R.color.grayText))
                    motion_setup_low.background =
                        this.getDrawable(R.drawable.important_button_background)
                    motion_setup_low.setTextColor(getResources().getColor(R.color.ineo_dark_blue))
                    high_state = false
                    med_state = false
                    low_state = true
                }
            }
        }

        // Same select-or-clear pattern as the low button, with medium as the active level.
        motion_setup_med.setOnClickListener{
            if (!isLoading) {
                send_conf.background = this.getDrawable(R.drawable.send_button_background)
                send_conf.setImageResource(R.drawable.send_button)
                enable_send = true
                if (med_state) {
                    motion_setup_med.background =
                        this.getDrawable(R.drawable.important_button_background_gray)
                    motion_setup_med.setTextColor(getResources().getColor(R.color.grayText))
                    med_state = false
                } else {
                    motion_setup_high.background =
                        this.getDrawable(R.drawable.important_button_background_gray)
                    motion_setup_high.setTextColor(getResources().getColor(R.color.grayText))
                    motion_setup_med.background =
                        this.getDrawable(R.drawable.important_button_background)
                    motion_setup_med.setTextColor(getResources().getColor(R.color.ineo_dark_blue))
                    motion_setup_low.background =
                        this.getDrawable(R.drawable.important_button_background_gray)
                    motion_setup_low.setTextColor(getResources().getColor(R.color.grayText))
                    high_state = false
                    med_state = true
                    low_state = false
                }
            }
        }

        // Same select-or-clear pattern, with high as the active level.
        motion_setup_high.setOnClickListener{
            if (!isLoading) {
                send_conf.background = this.getDrawable(R.drawable.send_button_background)
                send_conf.setImageResource(R.drawable.send_button)
                enable_send = true
                if (high_state) {
                    motion_setup_high.background =
                        this.getDrawable(R.drawable.important_button_background_gray)
                    motion_setup_high.setTextColor(getResources().getColor(R.color.grayText))
                    high_state = false
                } else {
                    motion_setup_high.background =
                        this.getDrawable(R.drawable.important_button_background)
                    motion_setup_high.setTextColor(getResources().getColor(R.color.ineo_dark_blue))
                    motion_setup_med.background =
                        this.getDrawable(R.drawable.important_button_background_gray)
                    motion_setup_med.setTextColor(getResources().getColor(R.color.grayText))
                    motion_setup_low.background =
                        this.getDrawable(R.drawable.important_button_background_gray)
                    motion_setup_low.setTextColor(getResources().getColor(R.color.grayText))
                    high_state = true
                    med_state = false
                    low_state = false
                }
            }
        }



        // Any user change of the stop delay marks the form as changed; it is ignored while
        // updating is true.
        motion_stop.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Skips callbacks from setSelection in the receiver and from attaching the
                // adapter, which would otherwise light the send button with no user edit.
                if (updating){
                    return
                }

                send_conf.background = this@Motion_Setup.getDrawable(R.drawable.send_button_background)
                send_conf.setImageResource(R.drawable.send_button)
                enable_send = true


            }
        }

        // Same as the stop spinner: a user pick lights the send button and sets enable_send.
        motion_start.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (updating){
                    return
                }

                send_conf.background = this@Motion_Setup.getDrawable(R.drawable.send_button_background)
                send_conf.setImageResource(R.drawable.send_button)
                enable_send = true

            }
        }

    }

    /**
     * Runs on every return to the page: checks the link, listens for GATT broadcasts, and
     * schedules a fresh read of the motion settings.
     */
    override fun onResume() {
        super.onResume()

        val service = Connect.bluetoothService

        // Closes the page only when a service exists and reports it is not connected; with no
        // service it carries on.
        if (service != null && !service.isConnected()) {
            finish()
        }

        // Registered here and unregistered in onPause, so replies only reach the page while it is
        // in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(gattUpdateReceiver,makeGattUpdateIntentFilter())
        // Locks the buttons again until the reply to the read below has been decoded.
        isLoading = true
        // Waits 1.5 s on the main thread before writing the read command; cancelling the job in
        // onPause stops the write if the page is left first.
        job = CoroutineScope(Dispatchers.Main).launch {
            delay(1500L)
            val cmd = "0303600F57028202"
            Helper.writeCMD(cmd,this@Motion_Setup)

        }
    }

    /**
     * Undoes what onResume set up: stops listening to broadcasts and cancels a read that has not
     * been sent yet.
     */
    override fun onPause() {
        super.onPause()


        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        job?.cancel()
    }
    /**
     * visible=true shows the overlay and disables the three sensitivity buttons and send; false
     * hides it and enables them again.
     */
    fun toggleOverlay(visible: Boolean) {
        val overlayView = findViewById<View>(R.id.overlayView)
        // Looks the views up again by id and stores them in the lateinit fields, so this works
        // even when called from the receiver.
        motion_setup_motion = findViewById(R.id.motion_setup_motion)
        motion_setup_low = findViewById(R.id.motion_setup_low)
        motion_setup_med = findViewById(R.id.motion_setup_med)
        motion_setup_high = findViewById(R.id.motion_setup_high)

        val send_conf = findViewById<ImageButton>(R.id.send_conf)

        overlayView.visibility = if (visible) View.VISIBLE else View.GONE
        // The MOTION button is left out of this list on purpose, because it must stay usable so
        // the user can switch motion back on.
        val allButtons = listOf(motion_setup_low, motion_setup_med,motion_setup_high,send_conf)
        allButtons.forEach { button ->
            button.isEnabled = !visible
        }



        // Set true whatever the value of visible, so an overlay never blocks the MOTION button.
        motion_setup_motion.isEnabled = true
    }

    /**
     * Handles the broadcasts listed in makeGattUpdateIntentFilter; only disconnect and
     * data-available do anything, and the other actions fall through.
     */
    private val gattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("SuspiciousIndentation")

        override fun onReceive(context: Context, intent: Intent) {
            // Each data broadcast carries one reply string, which is told apart by its first four
            // characters.
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    // A lost link closes the page after a short toast.
                    Toast.makeText(applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                    finish()
                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.d("Bluetooth","ACTION AVAILABLE")
                    // Reads the reply as a hex string from the extra; a missing extra makes the
                    // let block skip all parsing.
                    val reponse = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    reponse?.let {
                        Log.i("Reponse", it)

                        // uppercase makes the type check ignore case, e.g. "8303" and "8303" from
                        // a lowercase reply both match.
                        val type = reponse.take(4).uppercase()

                        if (type == "8303"){

                            // Raised before setSelection is called below so the spinner callbacks
                            // ignore those changes.
                            updating = true

                            // Fixed offsets: chars 0..37, 42..45 and 50..53, so the reply must be
                            // at least 54 characters long.
                            val reponse_60 = reponse.substring(0, 38)
                            val reponse_57 = reponse.substring(42, 46)
                            val reponse_82 = reponse.substring(50, 54)

                            // Example: "0002" gives 2, so bit 1 is 1 and bit 2 is 0.
                            val data_57 = reponse_57.toInt(16)
                            val data_57_b1 = (data_57 shr 1) and 0x01
                            val data_57_b2 = (data_57 shr 2) and 0x01

                            // Example: "0008" gives 8, so bit 3 is 1 and bits 5 and 12 are 0.
                            val data_82 = reponse_82.toInt(16)
                            val data_82_b3 = (data_82 shr 3) and 0x01
                            val data_82_b5 = (data_82 shr 5) and 0x01
                            val data_82_b12 = (data_82 shr 12) and 0x01



                            // MOTION counts as on only when all five bits match exactly; any other
                            // mix shows it as off and puts up the overlay.
                            if (data_57_b1 == 1 && data_57_b2 == 0 && data_82_b3 == 1 && data_82_b5 == 0 && data_82_b12 == 0){
                                motion_setup_motion = findViewById(R.id.motion_setup_motion)
                                motion_setup_motion.background =  getDrawable(R.drawable.important_button_background)
                                motion_setup_motion.setTextColor(getResources().getColor(R.color.ineo_dark_blue))
                                motion_state = true
                                toggleOverlay(false)
                            }else{
                                motion_setup_motion = findViewById(R.id.motion_setup_motion)
                                motion_setup_motion.background =  getDrawable(R.drawable.important_button_background_gray)
                                motion_setup_motion.setTextColor(getResources().getColor(R.color.grayText))
                                motion_state = false
                                toggleOverlay(true)

                            }

                            // The last 12 chars of reponse_60 hold start (4), four more chars, and
                            // stop (4), the same order the send button writes.
                            val delay = reponse_60.takeLast(12)

                            // Stop delay from the last 4 hex digits, e.g. "0258" gives 600 →
                            // position 2; a value not in the list leaves the spinner as it was.
                            when(delay.takeLast(4).toInt(16)){
                                60 -> motion_stop.setSelection(0)
                                300 -> motion_stop.setSelection(1)
                                600 -> motion_stop.setSelection(2)
                                900 -> motion_stop.setSelection(3)
                            }

                            // Start delay from the first 4 hex digits of the tail, e.g. "003C"
                            // gives 60 → position 0.
                            when(delay.take(4).toInt(16)){
                                60 -> motion_start.setSelection(0)
                                300 -> motion_start.setSelection(1)
                                600 -> motion_start.setSelection(2)
                                900 -> motion_start.setSelection(3)
                            }

                            // Chars 10..11 of reponse_60 form one byte, and only its low two bits
                            // are used, e.g. "0A" gives 10, and 10 and 3 gives 2 (medium).
                            val params = reponse_60.substring(10,12)
                            val sensitivity = params.toInt(16)
                            val sensitivity_val = (sensitivity shr 0) and 0x03

                            motion_setup_low = findViewById(R.id.motion_setup_low)
                            motion_setup_med = findViewById(R.id.motion_setup_med)
                            motion_setup_high = findViewById(R.id.motion_setup_high)

                            // 0 clears all three, and 1, 2 and 3 light low, medium and high, the
                            // same codes the send button writes.
                            when(sensitivity_val){

                                0 -> {
                                    motion_setup_high.background =
                                        this@Motion_Setup.getDrawable(R.drawable.important_button_background_gray)
                                    motion_setup_high.setTextColor(
                                        this@Motion_Setup.getResources().getColor(R.color.grayText))
                                    motion_setup_med.background =
                                        this@Motion_Setup.getDrawable(R.drawable.important_button_background_gray)
                                    motion_setup_med.setTextColor(
                                        this@Motion_Setup.getResources().getColor(R.color.grayText))
                                    motion_setup_low.background =
                                        this@Motion_Setup.getDrawable(R.drawable.important_button_background_gray)
                                    motion_setup_low.setTextColor(
                                        this@Motion_Setup.getResources().getColor(R.color.grayText))
                                    high_state = false
                                    med_state = false
                                    low_state = false
                                }

                                1 -> {
                                    motion_setup_high.background =
                                        this@Motion_Setup.getDrawable(R.drawable.important_button_background_gray)
                                    motion_setup_high.setTextColor(
                                        this@Motion_Setup.getResources().getColor(R.color.grayText))
                                    motion_setup_med.background =
                                        this@Motion_Setup.getDrawable(R.drawable.important_button_background_gray)
                                    motion_setup_med.setTextColor(
                                        this@Motion_Setup.getResources().getColor(R.color.grayText))
                                    motion_setup_low.background =
                                        this@Motion_Setup.getDrawable(R.drawable.important_button_background)
                                    motion_setup_low.setTextColor(
                                        this@Motion_Setup.getResources().getColor(R.color.ineo_dark_blue))
                                    high_state = false
                                    med_state = false
                                    low_state = true
                                }

                                2 -> {
                                    motion_setup_high.background =
                                        this@Motion_Setup.getDrawable(R.drawable.important_button_background_gray)
                                    motion_setup_high.setTextColor(
                                        this@Motion_Setup.getResources().getColor(R.color.grayText))
                                    motion_setup_med.background =
                                        this@Motion_Setup.getDrawable(R.drawable.important_button_background)
                                    motion_setup_med.setTextColor(
                                        this@Motion_Setup.getResources().getColor(R.color.ineo_dark_blue))
                                    motion_setup_low.background =
                                        this@Motion_Setup.getDrawable(R.drawable.important_button_background_gray)
                                    motion_setup_low.setTextColor(
                                        this@Motion_Setup.getResources().getColor(R.color.grayText))
                                    high_state = false
                                    med_state = true
                                    low_state = false
                                }

                                3 -> {
                                    motion_setup_high.background =
                                        this@Motion_Setup.getDrawable(R.drawable.important_button_background)
                                    motion_setup_high.setTextColor(
                                        this@Motion_Setup.getResources().getColor(R.color.ineo_dark_blue))
                                    motion_setup_med.background =
                                        this@Motion_Setup.getDrawable(R.drawable.important_button_background_gray)
                                    motion_setup_med.setTextColor(
                                        this@Motion_Setup.getResources().getColor(R.color.grayText))
                                    motion_setup_low.background =
                                        this@Motion_Setup.getDrawable(R.drawable.important_button_background_gray)
                                    motion_setup_low.setTextColor(
                                        this@Motion_Setup.getResources().getColor(R.color.grayText))
                                    high_state = true
                                    med_state = false
                                    low_state = false
                                }


                            }

                            // Clears the guard 250 ms later, after the callbacks caused by
                            // setSelection above have run.
                            Handler().postDelayed({
                                updating = false
                            }, 250)
                            // Only now do the MOTION and sensitivity buttons accept taps.
                            isLoading = false


                        }else if (type == "8402"){

                            // A write reply counts as a success only when its last 8 chars are
                            // exactly "82005700"; anything else opens the failure layout.
                            if (reponse.takeLast(8) == "82005700") {
                                var dialogViewWrite =
                                    this@Motion_Setup.layoutInflater.inflate(R.layout.write_ok, null)

                                var dial =
                                    AlertDialog.Builder(this@Motion_Setup).setTitle("Information")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK", { _, _ -> })
                                        .create()
                                var window: Window? = dial.window
                                window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                dial.show()

                            }else{
                                var dialogViewWrite =
                                    this@Motion_Setup.layoutInflater.inflate(R.layout.write_nok, null)

                                var dial =
                                    AlertDialog.Builder(this@Motion_Setup).setTitle("Information")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK", { _, _ -> })
                                        .create()
                                var window: Window? = dial.window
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
     * Reports a horizontal swipe only when the horizontal travel is larger than the vertical;
     * mostly vertical flings are consumed and do nothing.
     */
    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // A missing start event counts as position 0, so the distance is then measured from
            // the view's edge.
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
     * A left swipe opens Events_Setup with a right-to-left slide and closes this page.
     */
    private fun onSwipeLeft() {
        val intent = Intent(this, Events_Setup::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    /**
     * A right swipe opens Transmission_Setup with a left-to-right slide and closes this page.
     */
    private fun onSwipeRight() {

        val intent = Intent(this, Transmission_Setup::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }

    /**
     * Back also closes the shared Bluetooth service, if one exists, on top of finishing the page.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val service = Connect.bluetoothService
        service?.close()
        finish()
    }

    /**
     * Builds the filter for the receiver's registration in onResume; it lists five actions, but
     * the receiver acts on only two of them.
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
}
