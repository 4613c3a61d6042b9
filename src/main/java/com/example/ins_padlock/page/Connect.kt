/*
 * Presents a list of nearby BLE padlocks and connects to the one the user taps. On start it checks
 * for BLE support, asks for the Bluetooth and location permissions that suit the running Android
 * version, restarts BluetoothLeService and starts an LE scan. The scan callback decodes
 * manufacturer data into one status line per device, narrowed by an optional serial entry. Tapping
 * a row stops the scan, shows a loading dialog and binds the service, whose connection callback
 * asks it to connect to the chosen address. Local broadcasts from the service drive the rest:
 * after service discovery a command is written, then repeated every second until data arrives, and
 * then the Status screen opens with the device's address, name and type.
 */
package com.example.ins_padlock.page

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.ins_padlock.R
import com.example.ins_padlock.bluetooth.BluetoothLeService
import com.example.ins_padlock.helper.Helper
import com.example.ins_padlock.helper.Helper_val
import com.example.ins_padlock.loading.showLoading

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * GATT and bond receivers are registered in onResume and unregistered in onPause, so service
 * events only reach this screen while it is in the foreground.
 */
class Connect : AppCompatActivity(){

    /**
     * Set when the permission, Bluetooth or location check fails; while it is true, the pending
     * scan start is skipped.
     */
    private var noPerm = false

    private lateinit var rootView: View

    private val requestEnableBluetooth = 1

    /**
     * Request code passed with every permission request on this screen, both for the full set and
     * for the single BLUETOOTH request.
     */
    private val requestPermissionBLE = 91

    /**
     * Filled in onCreate according to the SDK level and reused by the refresh button's check.
     */
    private var permissions = arrayOf<String>()

    /**
     * Tracks whether leScanCallback is registered. scanLeDevice flips it, and the tap, data and
     * destroy paths read it to stop a running scan.
     */
    private var scanning = false

    private var mBluetoothAdapter: BluetoothAdapter? = null

    private lateinit var selectDeviceRefresh: Button

    /**
     * Starts as null because mBluetoothAdapter is still null when field initializers run; onCreate
     * and scanLeDevice assign it from the adapter.
     */
    private var bluetoothLeScanner: BluetoothLeScanner? = mBluetoothAdapter?.bluetoothLeScanner

    /**
     * One scanned device. type and display both receive the same formatted status text, and type
     * is what is sent to Status as EXTRA_TYPE.
     */
    data class InfoDevice(val address: String, val type: String,val rssi: Int, val display: String, val name : String)

    /**
     * Working list filled by the scan callback. scanLeDevice assigns a new list, so after the
     * first scan this is no longer the list object held by adapter, which only receives copies
     * through updateData.
     */
    private var listDeviceInfo: MutableList<InfoDevice> = ArrayList()

    /**
     * Holds a single entry, the uppercased serial typed by the user; while that entry is empty,
     * every device passes the scan filter.
     */
    private var snFilter: List<String> = listOf("")

    private lateinit var snDevice: EditText

    private var sn : String = ""

    private var job: Job? = null

    /**
     * The row index and address are captured on tap. The address is used by onServiceConnected and
     * the unpair path; the index reads the device back from listDeviceInfo once data arrives.
     */
    private var devicePosition = 0

    private var deviceAddress = ""

    /**
     * Used as a dialog fragment: shown on tap and dismissed on timeout, disconnection, bond loss
     * or first data. The isAdded guards keep it from being shown twice or dismissed when it is not
     * present.
     */
    internal val loadingDialog = showLoading()

    /**
     * Used by the disconnect handler to resolve the last chosen address into a BluetoothDevice
     * before unpairing.
     */
    fun getMBluetoothAdapter(): BluetoothAdapter? {
        return mBluetoothAdapter
    }

    fun setMBluetoothAdapter(bluetoothAdapter: BluetoothAdapter?) {
        mBluetoothAdapter = bluetoothAdapter
    }

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_page)

        rootView = findViewById(R.id.main)

        // Touching anywhere on the root hides the keyboard and clears focus from the serial field;
        // returning true consumes the down event.
        rootView.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {

                    hideKeyboard()

                    view.performClick()
                    true
                }

                else -> false
            }
        }

        // Because the decor no longer fits system windows, the listener pads the root by the
        // system bar sizes. For example, a 24 px status bar and a 48 px navigation bar give top 24
        // and bottom 48, while left and right padding stay as they were. The insets are returned
        // unconsumed.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->

            val systemBar = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val topPadding = systemBar.top
            val bottomPadding = systemBar.bottom

            view.setPadding(view.paddingLeft, topPadding, view.paddingRight, bottomPadding)

            insets
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val controller = WindowCompat.getInsetsController(window, rootView)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)

        //On effectue en premier lieu la vérification sur le support BLE
        //si le support BLE est absent (et donc null), l'appli se ferme

        val bluetoothManager: BluetoothManager? = getSystemService(BluetoothManager::class.java)
        mBluetoothAdapter = bluetoothManager?.adapter

        // Without a BluetoothManager or adapter the activity finishes here, so none of the
        // listeners below are set up.
        if (mBluetoothAdapter == null) {

            Toast.makeText(this, getString(R.string.not_supported), Toast.LENGTH_SHORT).show()
            return finish()
        }
        else{

            bluetoothLeScanner = mBluetoothAdapter!!.bluetoothLeScanner

        }


        //On demande ensuite les droits d'accès en fonction de la version Android
        //Android 12 => demande de 6 autorisations
        //Android 11 et moins => 4 autorisations
        //La lecture BLE nécessite obligatoirement la localisation (GPS ou réseau)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){

            // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist as runtime permissions only from Android
            // 12 (S), so only that branch includes them.
            permissions = arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
        else{
            permissions = arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }

        //Si les autorisations sont accordées, on initialise le bluetooth puis on démarre le scan
        Handler(Looper.getMainLooper()).postDelayed({

            // Runs 100 ms after onCreate on the main thread. initBluetooth can itself set noPerm
            // when Bluetooth or location is off, which is why the scan check comes after it: a
            // launch with Bluetooth off shows the dialog and does not start scanning.
            if(!hasPermissions(permissions)){
                ActivityCompat.requestPermissions(this, permissions, requestPermissionBLE)
                noPerm = true
            }
            else{
                noPerm = false
                initBluetooth()
            }

            if(!noPerm){
                scanLeDevice()
            }

        },100)

        //Lors de la sélection d'un périphérique de la liste, on procède au lancement de la connection
        val selectDeviceList : ListView = findViewById(R.id.selectDeviceList)

        // adapter is a field built during construction around the initial listDeviceInfo object.
        selectDeviceList.adapter = adapter

        // position indexes the adapter's rows, a copy of listDeviceInfo sorted by descending RSSI.
        // The callback sorts listDeviceInfo the same way, so the same index is read from it here
        // and again when data arrives.
        selectDeviceList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->

            val device = listDeviceInfo[position].address

            devicePosition = position
            deviceAddress = device

            // A tap is ignored while connected or while the loading dialog is already showing, so
            // repeated taps do not start parallel binds. A running scan is stopped first, since
            // scanLeDevice toggles.
            if (!connected && !loadingDialog.isAdded) {
                if (scanning) {
                    scanLeDevice()
                }

                loadingDialog.show(supportFragmentManager, "loading_dialog")

                // unbindService throws IllegalArgumentException when nothing is bound, as on a
                // first tap; the catch only logs it, so the bind below still runs.
                try {
                    unbindService(serviceConnection)
                    Log.d("BLE", "Service unbind avant nouveau bind")
                } catch (e: Exception) {
                    Log.e("BLE", "Erreur lors de l'unbind: ${e.message}")
                }

                val gattServiceIntent = Intent(this, BluetoothLeService::class.java)

                // Binding leads to onServiceConnected, which initializes the service and connects
                // to deviceAddress.
                bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE)

                // Délai maximal de connexion
                job = CoroutineScope(Dispatchers.Main).launch {

                    // If no data has arrived after 10 s, the dialog is dismissed; the
                    // data-available branch cancels this job. The state-loss variant lets the
                    // dismissal run even after the activity has saved its state.
                    delay(10000)

                    if (loadingDialog.isAdded) {
                        loadingDialog.dismissAllowingStateLoss()
                    }
                }
            }
        }

        //Désactive l'action scroll de la page principale quand le ListView est en défilement
        selectDeviceList.setOnTouchListener { view, motionEvent ->

            when (motionEvent.action) {
                // ACTION_MOVE asks the parent to stop intercepting, so the list scrolls and the
                // page does not; UP or CANCEL hand control back. Returning false leaves the
                // ListView's own touch handling in place.
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    view.parent.requestDisallowInterceptTouchEvent(false)
                    false
                }

                MotionEvent.ACTION_MOVE -> {

                    hideKeyboard()

                    view.parent.requestDisallowInterceptTouchEvent(true)
                    false
                }

                else -> false
            }
        }

        selectDeviceRefresh = findViewById(R.id.selectDeviceRefresh)

        //Au clic sur le bouton Refresh, on relance le scan BLE
        selectDeviceRefresh.setOnClickListener {

            // Same sequence as the delayed start, so each press re-checks permissions and restarts
            // the service. Because scanLeDevice toggles, a press during a scan stops it instead.
            if(!hasPermissions(permissions)){
                ActivityCompat.requestPermissions(this, permissions, requestPermissionBLE)
                noPerm = true
            }
            else{
                noPerm = false
                initBluetooth()
            }

            if(!noPerm){
                scanLeDevice()
            }

            hideKeyboard()
        }

        snDevice = findViewById(R.id.snDevice)

        // -- Filtrage du numéro de série --
        snDevice.filters = arrayOf(

            Helper.Companion.HexadecimalInputFilter(8)
        )

        snDevice.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

                // Rows whose name lacks the uppercased text are removed from listDeviceInfo
                // itself, so deleting characters does not bring them back; they reappear only as
                // later scan results are added again. For example, typing ab keeps a device named
                // 00AB12CD and drops 00123456. The stored snFilter then applies to every later
                // result.
                val filterSn =  snDevice.text.toString().uppercase()

                listDeviceInfo.removeIf { !it.name.contains(filterSn) }
                adapter.updateData(listDeviceInfo.toList())

                sn = filterSn

                snFilter = listOf(sn)
            }
        })

    } // onCreate

    /**
     * Restarts BluetoothLeService by stopping it now and starting it 500 ms later on the main
     * thread. Meanwhile it checks that Bluetooth and location are on, setting noPerm and showing a
     * dialog for each one that is off, so both dialogs can appear in the same call.
     */
    private fun initBluetooth() {

        val serviceIntent = Intent(this, BluetoothLeService::class.java)

        stopService(serviceIntent)

        Handler(Looper.getMainLooper()).postDelayed({

            startService(serviceIntent)

        }, 500)

        // Vérifie si le Bluetooth est activé
        if (!mBluetoothAdapter!!.isEnabled) {

            noPerm = true

            var alertDialog = AlertDialog.Builder(this)
                .setTitle(R.string.plz_bluetooth)
                .setPositiveButton(R.string.ok) { dialog, which ->


                    // Demande l'activation du Bluetooth
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    // Before the enable request, BLUETOOTH is checked again. If it is missing, the
                    // dialog asks for it and returns without launching the request; otherwise the
                    // ACTION_REQUEST_ENABLE result comes back with request code 1.
                    if (ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.BLUETOOTH
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.BLUETOOTH),
                            requestPermissionBLE
                        )
                        return@setPositiveButton
                    }
                    startActivityForResult(
                        enableBtIntent,
                        requestEnableBluetooth
                    ) // -- 1

                }
                .setNegativeButton(R.string.back) { _, _ ->

                }
                .create()

            // The message is shown in a coloured, padded TextView set as the dialog's view, and
            // the window uses the popup background drawable. The window is read after create() has
            // built the dialog.
            val textView = TextView(this).apply {

                text = getString(R.string.need_bluetooth)
                setTextColor(
                    resources.getColor(
                        R.color.ineo_dark_blue,
                        theme
                    )
                )
                textSize = 16f
                setPadding(50, 20, 40, 20)
            }
            alertDialog.setView(textView)

            with(alertDialog.window) {
                this!!.setBackgroundDrawableResource(R.drawable.popup_background)
            }

            alertDialog.show()

        }

        // Vérifie si la localisation est activée
        if (!isLocationEnabled(this)) {

            noPerm = true

            val alertDialog = AlertDialog.Builder(this)
                .setTitle(R.string.plz_gps)
                .setPositiveButton(R.string.ok) { _, _ ->

                    val locationIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(locationIntent)
                }
                .setNegativeButton(R.string.back, DialogInterface.OnClickListener { dialog, count ->

                })
                .create()

            val textView = TextView(this).apply {

                text = getString(R.string.need_gps)
                setTextColor(
                    resources.getColor(
                        R.color.ineo_dark_blue,
                        theme
                    )
                )
                textSize = 16f
                setPadding(50, 20, 40, 20)
            }
            alertDialog.setView(textView)

            with(alertDialog.window) {
                this!!.setBackgroundDrawableResource(R.drawable.popup_background)
            }

            alertDialog.show()

        }


    }


    /**
     * Toggles the LE scan. Starting clears the rows and switches the button label to the stop
     * text; stopping switches it back. Without BLUETOOTH it only requests that permission. The
     * scanner is fetched here when it is still null.
     */
    @SuppressLint("MissingPermission")
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private fun scanLeDevice() {

        // Vérifie la permission BLUETOOTH
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH),
                requestPermissionBLE
            )

        } else { // -- démarrer / arrêter le scan BLE

            if (bluetoothLeScanner == null) {
                bluetoothLeScanner = mBluetoothAdapter!!.bluetoothLeScanner
            }

            val scanner = bluetoothLeScanner!!

            if(!scanning){

                scanning = true

                // A new list is assigned and the adapter is emptied, so each scan starts with no
                // rows.
                listDeviceInfo = ArrayList()

                adapter.updateData(listDeviceInfo)

                // startScan is called without filters or settings, so every advertiser is
                // reported; all filtering happens in leScanCallback.
                scanner.startScan(leScanCallback)

                val button = findViewById<Button>(R.id.selectDeviceRefresh)

                button.text = getString(R.string.refreshListsniffingStop)

                Toast.makeText(
                    this,
                    getString(R.string.refreshListsniffingStart),
                    Toast.LENGTH_SHORT
                ).show()
            }
            else {

                scanning = false

                scanner.stopScan(leScanCallback)

                val button = findViewById<Button>(R.id.selectDeviceRefresh)

                button.text = getString(R.string.refreshListsniffingStart)

                Toast.makeText(
                    this,
                    getString(R.string.refreshListsniffingStop),
                    Toast.LENGTH_SHORT
                ).show()

            }
        }



    }

    /**
     * Each byte becomes two lowercase hex digits, negative bytes included; for example, bytes 0x14
     * and -1 give "14ff".
     */
    private fun toHexString(byteArray: ByteArray): String {

        return byteArray.joinToString(separator = "") { String.format("%02x", it) }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)

            if (ActivityCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.BLUETOOTH
                ) != PackageManager.PERMISSION_GRANTED
            ) {

                ActivityCompat.requestPermissions(
                    this@Connect,
                    arrayOf(Manifest.permission.BLUETOOTH),
                    requestPermissionBLE
                )

            } else { // If the permission has been granted...

                val ad : String? = result.device.address

                val name : String? = result.device.name

                val rssi : Int = result.rssi

                // After the loop, mfrID holds the key of the last manufacturer entry in the
                // record, and that is the value the acceptance test below compares.
                var mfrID = 0

                // Données du fabricant en hexadécimal, puis texte affiché pour un cadenas
                var mfrData = ""

                var productType = ""

                var lo_e = ""

                var product = ""

                var lock = ""

                var sLock = ""

                // Manufacturer ID compared against each key of the manufacturer-specific data.
                val mfrAMKTT = 5129 // 0x1409

                // Manufacturer data is only examined for devices that advertise a name; nameless
                // ones also fail the acceptance test below.
                if (name != null) {
                    val data = result.scanRecord
                    if (data != null) {

                        val byteA = data.manufacturerSpecificData

                        val len = byteA.size()

                        // Each manufacturer entry overwrites mfrData, so after the loop it holds
                        // the last entry's hex string or the status text built from it.
                        for(i in 0..len-1){

                            mfrID = byteA.keyAt(i)
                            val byteAVal = byteA.valueAt(i)

                            //Transformation des données du fabricant en format hexadécimal
                            mfrData = toHexString(byteAVal)

                            // -- Données advertising du fabricant 0x1409 --
                            if (mfrID == mfrAMKTT && mfrData.length >= 4){

                                val mfrHeader = mfrData.substring(0, 4)

                                // The second payload byte is the product code. Only "53" is
                                // decoded further; any other code is recorded in product and
                                // yields no padlock row.
                                val sn_p = mfrData.substring(2,4) // 53 : Padlock

                                when(sn_p){

                                    "53" -> {

                                        // A "53" payload needs at least 8 bytes (16 hex chars).
                                        // Byte 5 gives lo_p, and bytes 6 and 7 form a word whose
                                        // low two bits are the lock state and next two bits the
                                        // cable state. For example, lo_b "0005" is 5, so act_lock
                                        // is 1 (Locked) and st_lock is 1 (Out). Shorter payloads
                                        // leave product unset here.
                                        if (mfrData.length >= 16) {

                                            val lo_p = mfrData.substring(10, 12)
                                            val lo_b = mfrData.substring(12, 16)
                                            val contdecimal = lo_b.toInt(16)
                                            val act_lock = contdecimal shr 0 and 0x3
                                            val st_lock = contdecimal shr 2 and 0x3

                                            when(act_lock){
                                                0 -> lock = "Open"
                                                1 -> lock = "Locked"
                                                2 -> lock = "Locked in LockOut mode"
                                                3 -> lock = "Error"
                                            }

                                            when(st_lock){

                                                0 -> sLock = "In"
                                                1 -> sLock = "Out"
                                                2 -> sLock = "Cut"
                                                3 -> sLock = "Checks Disable"
                                            }

                                            product = sn_p

                                            lo_e = lo_p
                                        }
                                    }

                                    else -> product = sn_p
                                }

                            }

                            // Builds the displayed status text in place of the hex string. The
                            // battery figure is 100 minus byte 5: lo_e "0a" is 10, so the line
                            // shows Battery 90%.
                            if (product == "53") {

                                productType = "Padlock"

                                val lo = 100-lo_e.toInt(16)

                                mfrData = "ACS-Padlock - $lock\n" +
                                        "Smart Cable - $sLock\n" +
                                        "RSSI : $rssi" + "dBm - Battery $lo" + "%"
                            }

                        }


                    }
                }

                // A device is kept only with a real address and name, and only if the last
                // manufacturer key matched or the name contains Blue-Read; even then it is stored
                // only when productType is Padlock.
                if (ad != "null" &&
                    name != "null" &&
                    ad != null &&
                    name != null &&
                    (mfrID == mfrAMKTT || name.contains("Blue-Read"))) {

                    var present = 0

                    // Serial filter: an 8-character entry must equal the name exactly, a shorter
                    // non-empty one must appear inside the name, and an empty entry leaves present
                    // at 0 so every name passes. For example, "AB" accepts 00AB12CD, while
                    // "00AB12CD" accepts only that exact name.
                    if (snFilter[0].length == 8) {

                        present = snFilter.indexOf(name)

                    } else if (snFilter[0].isNotEmpty()) {

                        present = if (name.contains(snFilter[0])) 0 else -1
                    }

                    if (present != -1) {

                        // Rows are keyed by address: a new address is appended, and a known one is
                        // replaced so its status and RSSI stay current.
                        val index = listDeviceInfo.indexOfFirst { it.address == ad }

                        if (index == -1) { // -- INFO STATUS PRODUIT + RSSI --

                            if (productType.contains("Padlock")) {

                                listDeviceInfo.add(InfoDevice(result.device.address, mfrData, rssi, mfrData, result.device.name))

                            }

                        } else if (productType.contains("Padlock")) {

                            listDeviceInfo[index] = InfoDevice(result.device.address, mfrData, rssi, mfrData, result.device.name)
                        }
                    }

                }
                // Sorting listDeviceInfo by descending RSSI keeps its order the same as the sorted
                // copy given to the adapter, so a tapped position reads the same device.
                if (listDeviceInfo.size > 1) {
                    listDeviceInfo.sortByDescending { it.rssi }
                }
            }

            // The scan callback may arrive off the main thread, so the adapter is updated inside
            // runOnUiThread. It receives a sorted copy, which updateData copies again into its own
            // list.
            runOnUiThread {

                adapter.updateData(listDeviceInfo.sortedWith(compareByDescending{info -> info.rssi}))
            }
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus, then clears focus from the root so the
     * serial field stops holding it.
     */
    private fun hideKeyboard() {

        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val view = currentFocus
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        rootView.clearFocus()
    }

    /**
     * Location counts as enabled when either the GPS or the network provider is on.
     */
    private fun isLocationEnabled(context: Context): Boolean {

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER
        )
    }

    /**
     * Returns false at the first permission that is not granted; an empty array yields true.
     */
    private fun hasPermissions(permissions: Array<String>): Boolean {

        for (permission in permissions) {

            if (
                ActivityCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED) {


                return false

            }

        }

        return true

    }

    /**
     * Reacts to the service's local broadcasts by action name; it only receives them between
     * onResume and onPause.
     */
    private val gattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {


            Log.d("DEBUG", "Action received: ${intent.action}")

            when (intent.action) {

                "com.example.bluetooth.le.ACTION_GATT_CONNECTED" -> {
                    Log.d("DEBUG", "ACTION_GATT_CONNECTED")
                    // Appareil connecté
                }

                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    Log.d("DEBUG", "ACTION_GATT_DISCONNECTED")
                    // Appareil déconnecté

                    connected = false

                    // Disconnection clears connected, stops the periodic command and the dialog,
                    // and reports the status held in Helper_val.status_disconnect. A status of 22
                    // also removes the bond with the last chosen address. Both service references
                    // are dropped, so the next tap binds afresh.
                    stopRepeatingTask()

                    if(loadingDialog.isAdded) {
                        loadingDialog.dismiss()
                    }

                    if(Helper_val.status_disconnect != 0) {

                        Toast.makeText(applicationContext, "Disconnected with status : ${Helper_val.status_disconnect}", Toast.LENGTH_SHORT).show()

                        if(Helper_val.status_disconnect == 22) {

                            val device = getMBluetoothAdapter()!!.getRemoteDevice(deviceAddress)
                            unpairDevice(device)

                            if(loadingDialog.isAdded) {
                                loadingDialog.dismiss()
                            }

                        }

                    } else {

                        Toast.makeText(applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                    }


                    bluetoothService = null
                    serviceBLE = null

                }

                "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" -> {

                    Log.d("DEBUG", "ACTION_GATT_SERVICES_DISCOVERED")
                    // The command is written once 100 ms after discovery. startRepeatingTask,
                    // called right away, also writes it at once and then every second on the IO
                    // dispatcher until data arrives or the link drops.
                    Handler(Looper.getMainLooper()).postDelayed({

                        Helper.writeCMD("0304700303025F018802", this@Connect)

                    }, 100)

                    startRepeatingTask()
                }

                // Data received
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {

                    // Any non-null payload counts as a successful connection, and its content is
                    // not inspected here. It clears the disconnect status, cancels the 10 s
                    // timeout and the repeating command, stops a running scan and opens Status.
                    val decodeStr = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")

                    if (decodeStr != null) {

                        connected = true

                        Helper_val.status_disconnect = 0

                        if(loadingDialog.isAdded) {
                            loadingDialog.dismiss()
                        }

                        // The row recorded at tap time is read back from listDeviceInfo, and its
                        // name and address are also stored in Helper_val.
                        val device_p = listDeviceInfo[devicePosition].address
                        val product = listDeviceInfo[devicePosition].type
                        val deviceName = listDeviceInfo[devicePosition].name

                        Helper_val.deviceName = deviceName
                        Helper_val.deviceAddress = device_p

                        if(job != null) {
                            job!!.cancel()
                        }

                        stopRepeatingTask()

                        if (scanning) {
                            scanLeDevice()
                        }

                        val intent = Intent(this@Connect, Status::class.java)

                        // Définit les données à ajouter dans l'Intent
                        intent.putExtra(EXTRA_ADDRESS, device_p)
                        intent.putExtra(EXTRA_NAME, deviceName)
                        intent.putExtra(EXTRA_TYPE, product)

                        // Démarre une nouvelle activité
                        startActivity(intent)

                        Toast.makeText(applicationContext, "Connected", Toast.LENGTH_SHORT).show()

                    }

                }
            }
        }
    }

    /**
     * Holds its own mutable list, changed only through updateData, which clears it, refills it and
     * notifies the ListView. getView reuses convertView when one is given and shows the name
     * through the s_n string plus the status text.
     */
    private class DeviceAdapter(private val context: Context, private val devices: MutableList<InfoDevice>) : BaseAdapter() {

        override fun getCount(): Int {
            return devices.size
        }

        override fun getItem(position: Int): InfoDevice {
            return devices[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val view: View = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_device, parent, false)

            val textViewName: TextView = view.findViewById(R.id.textViewName)
            val textViewItem: TextView = view.findViewById(R.id.textViewItem)

            val device = devices[position]

            textViewName.text = context.getString(R.string.s_n,device.name)// -- Nom du produit
            textViewItem.text = device.display // -- Status + RSSI

            return view
        }

        // Méthode pour mettre à jour les données du ListView
        fun updateData(newDevices: List<InfoDevice>) {

            devices.clear()
            devices.addAll(newDevices)
            notifyDataSetChanged()
        }
    }

    /**
     * Declared after listDeviceInfo, so that field is initialized first and the adapter receives
     * the initial list object.
     */
    private val adapter = DeviceAdapter(this, listDeviceInfo)


    companion object{

        // Kept in the companion, so it is shared by every instance of this screen and outlives it.
        // It is set on bind and cleared on disconnection, on unexpected service loss, or in
        // onResume.
        var bluetoothService: BluetoothLeService? = null

        const val EXTRA_ADDRESS: String = "Device_Address"
        const val EXTRA_NAME: String = "Device_Name"
        const val EXTRA_TYPE: String = "Device_Type"

    }

    /**
     * On bind, it stores the service and initializes it, finishing the activity if that fails,
     * then asks it to connect to deviceAddress. GATT results come back through gattUpdateReceiver.
     */
    internal val serviceConnection: ServiceConnection = object: ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {

            val mServiceBle = (service as BluetoothLeService.LocalBinder).getService()

            bluetoothService = mServiceBle

            if (bluetoothService != null) {

                // Initialisation du Bluetooth dans le service
                if (!mServiceBle.initialize()) {
                    Toast.makeText(
                        applicationContext,
                        "Unable to initialize Bluetooth",
                        Toast.LENGTH_SHORT
                    ).show()
                    finish() // Ferme l'activité si l'initialisation échoue
                }
                mServiceBle.connect(deviceAddress)
                serviceBLE = mServiceBle

            }

        }

        // Android calls this only when the service goes away unexpectedly, not on unbindService,
        // and here only bluetoothService is cleared.
        override fun onServiceDisconnected(componentName: ComponentName) {

            bluetoothService = null

        } // onServiceDisconnected

    } // ServiceConnection

    /**
     * Set true on first data and false on disconnection or in onResume; while it is true, taps on
     * the list are ignored.
     */
    internal var connected = false

    internal var serviceBLE : BluetoothLeService? = null

    /**
     * removeBond is looked up by reflection on the device's class and invoked. Any exception, such
     * as a missing method or a failed invocation, is caught and printed, so the caller carries on
     * either way.
     */
    fun unpairDevice(device: BluetoothDevice) {

        try {
            val method = device.javaClass.getMethod("removeBond")

            method.invoke(device)

            println("Appairage supprimé avec succès")
        } catch (e: Exception) {
            e.printStackTrace()
            println("Échec de la suppression de l\u2019appairage")
        }
    }

    /**
     * Follows system bond changes. Once a device is bonded, it binds the service again after 500
     * ms, which reconnects to deviceAddress; when the bond is gone, it dismisses the loading
     * dialog. EXTRA_BOND_STATE defaults to BOND_NONE.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            when (intent?.action) {

                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)

                    when (state) {
                        BluetoothDevice.BOND_BONDING -> {

                            Log.i("DEBUG", "Appairage en cours...")

                        }
                        BluetoothDevice.BOND_BONDED -> {

                            Log.i("DEBUG", "Appairage réussi !")

                            // --- Connexion au service BLE ---
                            Handler(Looper.getMainLooper()).postDelayed({

                                val gattServiceIntent = Intent(this@Connect, BluetoothLeService::class.java)
                                bindService(gattServiceIntent, this@Connect.serviceConnection, BIND_AUTO_CREATE)

                            }, 500)

                        }
                        BluetoothDevice.BOND_NONE -> {

                            Log.i("DEBUG", "Échec de l\u2019appairage ou appareil déjumelé")

                            if (loadingDialog.isAdded) {
                                loadingDialog.dismiss()
                            }

                        }
                    }
                }

                BluetoothDevice.ACTION_PAIRING_REQUEST -> {
                    Log.i("DEBUG", "ACTION_PAIRING_REQUEST reçu")
                }

            }
        }
    }

    /**
     * These action strings must match the ones BluetoothLeService broadcasts, because an action
     * not listed here is never delivered to gattUpdateReceiver.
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
     * Registers both receivers, sets need_rtc on every resume and, if bluetoothService is still
     * set, drops both service references, unbinds and clears connected, so the next tap starts a
     * fresh connection.
     */
    override fun onResume() {
        super.onResume()

        LocalBroadcastManager.getInstance(this).registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())

        // Gestion d'un simple appairage
        val intentFilter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
        }
        registerReceiver(bluetoothReceiver, intentFilter)

        Helper_val.need_rtc = true

        if (bluetoothService != null) {

            bluetoothService = null
            serviceBLE = null
            try {
                unbindService(this.serviceConnection)
                Log.d("BLE", "Service unbind avant nouveau bind")
            } catch (e: Exception) {
                Log.e("BLE", "Erreur lors de l'unbind: ${e.message}")
            }
            this.connected = false
        }


    }

    /**
     * Unregisters the two receivers registered in onResume. The pair must stay balanced, because
     * unregisterReceiver throws for a receiver that is not registered.
     */
    override fun onPause() {
        super.onPause()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        unregisterReceiver(bluetoothReceiver)

    }

    private var job_connect: Job? = null

    /**
     * Cancels any previous loop first, so only one runs at a time. The loop writes the command,
     * then waits 1 s, until it is cancelled.
     */
    private fun startRepeatingTask() {

        stopRepeatingTask()

        job_connect = CoroutineScope(Dispatchers.IO).launch {

            while (isActive) {

                Helper.writeCMD("0304700303025F018802", this@Connect)

                delay(1000)
            }

        }
    }

    // cancels the repeating task
    internal fun stopRepeatingTask() {

        // Cancellation takes effect at the loop's next delay or isActive check; job_connect keeps
        // the cancelled job.
        if(job_connect != null) {
            job_connect!!.cancel()
        }
    }

    /**
     * Stops the repeating write and any running scan, then unbinds; the catch covers the case
     * where no binding is active.
     */
    @SuppressLint("MissingPermission")
    override fun onDestroy() {
        super.onDestroy()

        stopRepeatingTask()

        if (scanning) {
            bluetoothLeScanner?.stopScan(leScanCallback)
        }

        try {
            unbindService(serviceConnection)
        } catch (e: Exception) {
            Log.e("BLE", "Erreur lors de l'unbind: ${e.message}")
        }
    }

    /**
     * Closes the shared service before finishing, when one is still referenced.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        if (bluetoothService != null) {
            bluetoothService!!.close()
        }

        finish()
    }

}
