/*
 * Drives one padlock settings screen: it sends hex command strings to the connected lock through
 * Helper.writeCMD and reacts to the lock's replies, which arrive as local broadcasts carrying a
 * hex string. onResume registers the receiver, sets isLoading and schedules a status read 1.5 s
 * later. onPause unregisters the receiver and cancels that read. An 8302 reply decodes the join
 * and run/storage bits into join_state and on_state and clears isLoading, which every button
 * handler checks before sending anything. A setup reading's 8305 reply is saved as a JSON file
 * through FileManager, and the profile loader reads such a file back, rebuilds a write frame and
 * sends it once the user confirms.
 */
package com.example.ins_padlock.page

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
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
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.ins_padlock.FileManager.FileManager
import com.example.ins_padlock.R
import com.example.ins_padlock.helper.Helper
import com.example.ins_padlock.helper.Helper_val

import java.io.IOException

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class Profile_Management : AppCompatActivity() {
    // Receives the padlock's responses over bluetooth and updates join_state / on_state
    private val gattUpdateReceiver = object : BroadcastReceiver() {


        // Dispatches on the broadcast action and then on the first four hex characters of the
        // reply. LocalBroadcastManager delivers on the main thread, so views and dialogs are
        // touched directly here.
        override fun onReceive(contxt: Context, intent: Intent) {
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    // A lost connection closes the screen, because no command sent from it can
                    // reach the lock any more.
                    Toast.makeText(applicationContext,"Disconnected",Toast.LENGTH_SHORT).show()
                    finish()
                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.d("Bluetooth", "ACTION AVAILABLE")
                    val reponse = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    reponse?.let {
                        Log.i("Reponse",it)
                        // The reply type is the first two bytes written as hex. Uppercasing lets
                        // lowercase replies match the uppercase cases below.
                        val typeRep = reponse.take(4).uppercase()
                        when (typeRep) {
                            "8302" -> {
                                // This is the only place isLoading is cleared, so the buttons stay
                                // inert until an 8302 reply arrives after onResume.
                                isLoading = false
                                // Characters 8 to 11 hold one 16-bit state word, and bit 14 is the
                                // join flag. Example: "4000" is 16384, shifted right 14 gives 1,
                                // so the label shows JOINED. "8000" shifted gives 2, and 2 and 1
                                // is 0, so it shows UNJOINED.
                                val state = reponse.substring(8,12)
                                val state_hex = state.toInt(16)
                                val join0x01 = (state_hex shr 14) and 1
                                val join_unjoin = findViewById<TextView>(R.id.profil_management_joinned_unjoinned)
                                if(join0x01 == 0x01){
                                    join_unjoin.setText("JOINED")
                                    join_state = true
                                }
                                else{
                                    join_unjoin.setText("UNJOINED")
                                    join_state = false
                                }
                                // Bit 0 of the last 16-bit word selects the mode, and a clear bit
                                // means run. Example: "0000" shows Run Mode and sets on_state
                                // true; "0001" shows Storage Mode and sets it false. on_state
                                // decides which command the ON button sends next.
                                val on_state_str = reponse.takeLast(4)
                                val on_state_hex = on_state_str.toInt(16)
                                val on0x01 = (on_state_hex shr 0) and 1
                                val on_tv = findViewById<TextView>(R.id.profil_management_on_off)
                                if(on0x01 == 0x00){
                                    on_tv.setText("Run Mode")
                                    on_state = true
                                }
                                else{
                                    on_tv.setText("Storage Mode")
                                    on_state = false
                                }
                            }
                            "8305" -> { // 8305 + 2D02 xxxx + 4402 xxxx + 600F (15 bytes) + 8B02 xxxx + 8D02 xxxx
                                // return@let leaves only the let block, so a short reply is
                                // ignored without ending onReceive early.
                                if (reponse.length < 70) return@let // another read's shorter reply
                                // The keys are the parameter tags without their length byte.
                                // lireFichier reads the same five keys and adds the tag and length
                                // prefix back when it builds a write frame.
                                val paramtab = JSONObject()
                                // Each value follows a four-character tag and length field. 2D
                                // sits at 8-11, 44 at 16-19, the 15-byte 60 block at 24-53 (30 hex
                                // characters), 8B at 58-61 and 8D at 66-69. That layout makes 70
                                // the minimum length checked above.
                                val param_2D = reponse.substring(8,12)
                                paramtab.put("2D", param_2D)
                                val param_44 = reponse.substring(16,20)
                                paramtab.put("44", param_44)
                                val param_60 = reponse.substring(24,54)
                                paramtab.put("60", param_60)
                                val param_8B = reponse.substring(58,62)
                                paramtab.put("8B", param_8B)
                                val param_8D = reponse.substring(66,70)
                                paramtab.put("8D", param_8D)

                                // Asks for a file name before saving. The parameters captured in
                                // paramtab stay in the lambda until the user presses Save.
                                val dialogViewWrite = layoutInflater.inflate(R.layout.file_name, null)
                                val name: EditText = dialogViewWrite?.findViewById(R.id.name)!!
                                val dial = AlertDialog.Builder(this@Profile_Management)
                                    .setTitle("File Name")
                                    .setView(dialogViewWrite)
                                    .setPositiveButton("Save"
                                    ) { _, _ ->
                                        val unauthorizedCharacters = "!@#$;:/%\u00a3^\u00b0(){}\"\\.?,%^&*"
                                        val pattern = "[$unauthorizedCharacters]"
                                        // An empty name, or one holding any character from the
                                        // list, is replaced by Padlock-II before saving, and a
                                        // toast tells the user.
                                        if (name.text.toString().length == 0 || name.text.toString().contains(Regex(pattern))){
                                            Toast.makeText(this@Profile_Management,"File name contain unautorized caracter, file is Renamed as : Padlock-II",Toast.LENGTH_LONG).show()
                                            name.setText("Padlock-II")
                                        }
                                        // The name is assigned to the shared FileManager property
                                        // before the FileManager instance is created and addLog is
                                        // called.
                                        FileManager.logFileName = name.text.toString()
                                        val fileManager = FileManager(this@Profile_Management)
                                        // Indenting by 4 keeps the saved file readable, and
                                        // JSONObject can still parse it when the profile is loaded
                                        // back.
                                        fileManager.addLog(paramtab.toString(4))



                                    }.setNegativeButton("Cancel"
                                    ) { _, _ -> }.create()
                                dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                dial.show()
                            }
                            "8401" -> {
                                // Both values take the same last four characters, so the success
                                // dialog appears when the reply ends in 0200 or 7000. Any other
                                // ending shows the failure dialog.
                                val write_param = reponse.takeLast(4).uppercase()
                                val gen_param = reponse.takeLast(4).uppercase()
                                if(write_param == "0200" || gen_param == "7000"){
                                    val dialogViewWrite = layoutInflater.inflate(R.layout.write_ok, null)
                                    val dial = AlertDialog.Builder(this@Profile_Management)
                                        .setTitle("Information")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK"
                                        ) { _, _ -> }.create()
                                    dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()


                                }
                                else {
                                    val dialogViewWrite = layoutInflater.inflate(R.layout.write_nok, null)
                                    val dial = AlertDialog.Builder(this@Profile_Management)
                                        .setTitle("Information")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK"
                                        ) { _, _ -> }.create()
                                    dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()
                                }

                            }
                            "9701" -> {
                                // In this reply the status byte is at characters 4-5.
                                val gState = reponse.substring(4, 6).uppercase()
                                val codeError = when (gState) {
                                    "FF" -> "An error has occurred during the generic execution of commands. No parameters are returned."
                                    "00" -> "No error"
                                    else -> null
                                }
                                // Here the state word starts two characters earlier than in the
                                // 8302 reply, at 6-9, and it uses the same bit 14 join flag.
                                // Unlike 8302, this reply does not change isLoading or the run
                                // mode.
                                val state = reponse.substring(6,10)
                                val state_hex = state.toInt(16)
                                val join0x01 = (state_hex shr 14) and 1
                                try {
                                    val join_unjoin = findViewById<TextView>(R.id.profil_management_joinned_unjoinned)
                                    if (join0x01 == 0x01) {
                                        join_unjoin.text = "JOINED"
                                        join_state = true
                                    } else {
                                        join_unjoin.text = "UNJOINED"
                                        join_state = false
                                    }
                                }
                                catch(e: NullPointerException){
                                    Log.e("ERROR",e.toString())
                                }

                            }
                            "8405" -> {
                                // Any 8405 reply shows the success layout, whatever its payload
                                // holds.
                                val dialogViewWrite = layoutInflater.inflate(R.layout.write_ok, null)
                                val dial = AlertDialog.Builder(this@Profile_Management)
                                    .setTitle("File Name")
                                    .setView(dialogViewWrite)
                                    .setPositiveButton("Ok"
                                    ) { _, _ -> }.create()
                                dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                dial.show()
                            }
                        }
                    }

                }

            }
        }
    }



    //region Variable
    private var join_state = false
    /**
     * join_state and on_state hold the lock's last known state. Replies set them, and the buttons
     * also set them at once, before the lock confirms.
     */
    private var on_state = false


    /**
     * Holds the delayed status read started in onResume, so onPause can cancel it and no command
     * is sent after the screen leaves the foreground.
     */
    private var job: Job? = null
    //endregion

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)

        if (menu is MenuBuilder) {
            // MenuBuilder hides icons in the overflow menu by default, so they are turned on here.
            menu.setOptionalIconsVisible(true)
        }

        val menuItem = menu?.findItem(R.id.menu_connexion)
        val spannable = SpannableString(menuItem?.title)
        // The span covers the whole title of the connection item, so that item always shows in
        // bold.
        spannable.setSpan(StyleSpan(android.graphics.Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        menuItem?.title = spannable
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Unlike menu or swipe navigation, going back also closes the shared bluetooth service
        // connection.
        super.onBackPressed()
        if (Connect.bluetoothService != null) {
            Connect.bluetoothService!!.close()
        }
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each item except connexion starts its screen and then finishes this one, so the screens
        // replace each other instead of stacking. Connexion only finishes, returning to the
        // activity below.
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
                // Choosing this screen's own item starts a fresh instance, which runs onCreate and
                // onResume again, including the delayed status read.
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



    //region onCreate
    @RequiresApi(Build.VERSION_CODES.R)
    @SuppressLint("SetTextI18n", "MissingPermission")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById below, or those lookups would find
        // nothing.
        setContentView(R.layout.profile_management_page)

        //region Status Bar
        val toolbar = findViewById<Toolbar>(R.id.menuApp)
        setSupportActionBar(toolbar)
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)
        //endregion
        //region swipe left/right
        val gestureDetector = GestureDetector(this, SwipeGestureListener())

        // Ajoutez le listener de geste à un élément spécifique de votre layout
        val mainLayout = findViewById<View>(R.id.main_page)
        // Returning true consumes every touch on the main layout, so the detector receives the
        // full down, move and up sequence a fling needs.
        mainLayout.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }
        //endregion
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // The window draws behind the system bars, so the top and bottom padding is set to the bar
        // heights to keep content clear of them. The side padding is kept as it was.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { view, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, systemBarsInsets.top, view.paddingRight, systemBarsInsets.bottom)
            insets
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Light bar appearance makes the status and navigation bar icons dark, for contrast
        // against the app colour set below.
        val insetsController = WindowCompat.getInsetsController(window, mainLayout)
        if(insetsController != null) {
            insetsController.isAppearanceLightStatusBars = true
            insetsController.isAppearanceLightNavigationBars = true
        }
        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)

        val join_unjoin = findViewById<TextView>(R.id.profil_management_joinned_unjoinned)
        //region PROFIL_MANAGEMENT_JOIN ##
        findViewById<Button>(R.id.profil_management_join).setOnClickListener{
            // The label and join_state change at once. A later 8302 or 9701 reply overwrites them
            // with the lock's real state.
            if(!isLoading){
                Helper.writeCMD("1700000000000000",this)
                join_unjoin.text = "Joining..."
                join_state = true
            }

        }
        //endregion
        //region PROFILE_MANAGEMENT_FACTORY ##
        findViewById<Button>(R.id.profile_management_factory).setOnClickListener{
            if(!isLoading){
                // After OK the first command is sent at once. One second later the second command
                // is sent and the label changes to UNJOINING. Half a second after that, the bond
                // with the device at Helper_val.deviceAddress is removed, about 1.5 s after OK in
                // total.
                val dialogViewWrite = layoutInflater.inflate(R.layout.warning_sure, null)
                val dial = AlertDialog.Builder(this@Profile_Management).setTitle("WARNING")
                    .setView(dialogViewWrite).setPositiveButton("OK"
                    ) { _, _ ->
                        Helper.writeCMD("04017003123456",this@Profile_Management)
                        Handler(Looper.getMainLooper()).postDelayed({
                            Helper.writeCMD("05030000",this@Profile_Management)
                            join_unjoin.text = "UNJOINING..."
                            join_state = false
                            val bluetoothManager: BluetoothManager? = this@Profile_Management.getSystemService(BluetoothManager::class.java)
                            val mBluetoothAdapter: BluetoothAdapter? = bluetoothManager?.getAdapter()
                            // The device is looked up from the saved address, so no scan is needed
                            // to unpair it.
                            val device: BluetoothDevice = mBluetoothAdapter!!.getRemoteDevice(Helper_val.deviceAddress)

                            Handler(Looper.getMainLooper()).postDelayed({
                                unpairDevice(device)
                            }, 500)
                        }, 1000)
                    }.setNegativeButton("Return"
                    ) { _, _ -> }.create()
                dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                dial.show()

            }

        }


        //endregion
        //region PROFIL_MANAGEMENT_ON
        findViewById<Button>(R.id.profil_management_on).setOnClickListener{
            // Toggles by on_state. In run mode it sends two commands 200 ms apart and shows
            // Storage Mode. Otherwise it sends one command and shows Run Mode. The label changes
            // without waiting for a reply.
            if(!isLoading) {
                val view_onoff = findViewById<TextView>(R.id.profil_management_on_off)
                if (on_state) {
                    Helper.writeCMD("3304018802FFFF", this)
                    Handler().postDelayed({
                        Helper.writeCMD("0401028200010001",this)
                    },200)

                    view_onoff.text = "Storage Mode"
                    on_state = false
                }
                else {
                    Helper.writeCMD("0401028200010000", this)
                    view_onoff.text = "Run Mode"
                    on_state = true
                }
            }
        }
        //endregion
        //region PROFIL_MANAGEMENT_SETUP_READING
        findViewById<Button>(R.id.profil_management_setup_reading).setOnClickListener{
            if(!isLoading) {
                // The tag and length pairs in this request match the five fields the 8305 branch
                // of the receiver expects in the reply.
                Helper.writeCMD("03052D024402600F8B028D02",this)
            }
        }
        //endregion
        //region PROFIL_MANAGEMENT_LOAD_PROFIL
        findViewById<Button>(R.id.profil_management_load_profile).setOnClickListener {
            if(!isLoading) {
                // The picker returns a content URI, and contentResolver in lireFichier reads it.
                // Request code 123 links the result to onActivityResult.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type =
                        "text/plain"  // 'text/plain' pour les fichiers .txt contenant des données JSON
                }
                startActivityForResult(intent, 123)
            }
        }
        //endregion
    }
    //endregion
    //region onResume
    override fun onResume() {
        super.onResume()
        // Closes the activity when the device is no longer connected
        if (Connect.bluetoothService != null && !Connect.bluetoothService!!.isConnected()) {
            finish()
        }
        // The receiver is registered here and removed in onPause, so replies are handled only
        // while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())

        //region isLoading management
        isLoading = true
        // Runs on the main thread after 1500 ms. Until an 8302 reply clears isLoading, which is
        // set just above, every button ignores taps.
        job = CoroutineScope(Dispatchers.Main).launch  {
            delay(1500)
            Helper.writeCMD("030203020202", this@Profile_Management)
        }
        //endregion

    }

    @RequiresApi(Build.VERSION_CODES.R)
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars are hidden only in landscape, and again each time the window regains focus,
        // because they can come back after a swipe.
        if (hasFocus && isLandscape()) {
            hideSystemUI()
        }
    }
    //endregion
    //region onPause
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        // Cancelling the job stops a status read that has not yet been sent when the screen is
        // left within the first 1.5 s.
        job?.cancel()
    }
    //endregion


    private var isLoading = true

    //region swipe function
    private fun onSwipeLeft() {
        val intent = Intent(this, Transmission_Setup::class.java)
        startActivity(intent)
        // The slide animations must be set right after startActivity to apply to this transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }
    private fun onSwipeRight() {
        val intent = Intent(this, lock_management::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }
    //endregion
    //region detect swipe motion
    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * A fling counts only when its horizontal distance is larger than its vertical one. A null
         * start event is treated as starting at 0. Example: diffX -200 and diffY 50 goes left to
         * Transmission_Setup. A mostly vertical fling does nothing but is still reported as
         * handled.
         */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val diffX = e2.x - (e1?.x ?: 0F)
            val diffY = e2.y - (e1?.y ?: 0F)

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
    //endregion

    @SuppressLint("Range")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or another request code is ignored, and so is a result without a URI.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            val uri = data?.data

            uri?.let { lireFichier(it) }
        }
    }

    /**
     * Turns a saved profile back into a write frame. Any of the five keys may be missing, and a
     * missing key gets the sentinel Unknow and is left out. A stored value that is literally
     * Unknow is left out too. Each value is inserted unchanged after its tag and length prefix.
     * Example: {"2D":"0001","8D":"0A0B"} gives frame 2D0200018D020A0B and count 2, so the command
     * becomes 04022D0200018D020A0B.
     */
    private fun lireFichier(uri: Uri) {
        try {
            contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                val jsonContent = reader.readText()
                val parajson = JSONObject(jsonContent)

                val param_2D = parajson.optString("2D", "Unknow")
                val param_44 = parajson.optString("44", "Unknow")
                val param_60 = parajson.optString("60", "Unknow")
                val param_8B = parajson.optString("8B", "Unknow")
                val param_8D = parajson.optString("8D", "Unknow")
                var nb_param = 0x00
                var param_frame = ""

                if (param_2D != "Unknow") {
                    param_frame += "2D02$param_2D"
                    nb_param ++
                }
                if (param_44 != "Unknow") {
                    param_frame += "4402$param_44"
                    nb_param ++
                }
                if (param_60 != "Unknow") {
                    param_frame += "600F$param_60"
                    nb_param ++
                }
                if (param_8B != "Unknow") {
                    param_frame += "8B02$param_8B"
                    nb_param ++
                }
                if (param_8D != "Unknow") {
                    param_frame += "8D02$param_8D"
                    nb_param ++
                }

                // The parameter count is written as two hex digits. With at most five keys it runs
                // from 00 to 05.
                val nb_param_hex = nb_param.toString(16).padStart(2, '0')

                Log.i("Load Profile","param_2D : $param_2D| param_44 : $param_44| param_60 : $param_60| param_8B : $param_8B| param_8D : $param_8D")
                Log.e("OUI", "04$nb_param_hex$param_frame")

                // A file with none of the keys sends nothing and shows no dialog. Otherwise the
                // frame is sent only after the user confirms.
                if(nb_param > 0x00) {

                    val dialogViewWrite = layoutInflater.inflate(R.layout.load_sure, null)
                    val dial = AlertDialog.Builder(this).setTitle("File Name")
                        .setView(dialogViewWrite).setPositiveButton("Sure"
                        ) { _, _ ->
                            Helper.writeCMD("04$nb_param_hex$param_frame", this@Profile_Management)
                        }.setNegativeButton("Cancel"
                        ) { _, _ -> }.create()
                    dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                    dial.show()

                }

            }
        } catch (e: IOException) {
            // A read or parse failure is only printed, so the user gets no message and no command
            // is sent.
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }







    //region IntentFilter
    @RequiresApi(Build.VERSION_CODES.R)
    private fun isLandscape(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    // Cache la barre d'état système (statut bar et nav bar)
    @RequiresApi(Build.VERSION_CODES.R)
    private fun hideSystemUI() {
        // On API 30 and above the bars are hidden through the insets controller. A swipe from the
        // edge brings them back for a moment, and they hide again by themselves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                    )
        }
    }
    /**
     * Removes the bond by calling removeBond through reflection, since the method is not in the
     * public BluetoothDevice API. Any exception, including a missing method, is printed and not
     * rethrown.
     */
    fun unpairDevice(device: BluetoothDevice) {
        try {
            val removeBondMethod = device.javaClass.getMethod("removeBond")
            removeBondMethod.invoke(device)
            println("Appairage supprim\u00e9 avec succ\u00e8s")
        } catch (e: Exception) {
            e.printStackTrace()
            println("\u00c9chec de la suppression de l\u2019appairage")
        }
    }

    private fun makeGattUpdateIntentFilter(): IntentFilter {
        // The receiver acts only on the disconnect and data actions. Broadcasts with the other
        // actions listed here are received but fall through its when without effect.
        return IntentFilter().apply {
            addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
            addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
            addAction("com.example.bluetooth.le.EXTRA_DATA")
        }
    }
    //endregion
}
