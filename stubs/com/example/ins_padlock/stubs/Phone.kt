/*
 * Stand-in for the phone that hosts the app (its wiring, not the app): Robolectric's Bluetooth
 * shadows are its radio. A JUnit rule, shared by the start (StartApp) and the tests:
 *
 *   @get:Rule val phone = Phone()   a fresh app process; Bluetooth on, location on, the manifest's
 *                                   permissions granted (as a user allows them at the prompts),
 *                                   BluetoothLeService's LocalBinder delivered to bindService
 *   phone.bluetoothSupported = false / phone.bluetoothOn = false / phone.locationOn = false
 *   phone.denyPermissions(), phone.grantPermissions()         the user's answer at the prompts
 *   val p = phone.inRange(Padlock("030DACC5", rssi = -55))     advertises every second while scanned
 *   phone.start()                   page.Connect from the manifest's launcher intent, resumed
 *   phone.rows()                    the device rows of Connect, top first ("S/N : ...\n<status text>")
 *   phone.type(editText, "030D")    the user types, key by key (input filters apply)
 *   phone.tap("030DACC5")           taps that row (null: the first row)
 *   phone.open("030DACC5")          taps it and waits until Status is on top; returns Status
 *   phone.top, phone.pages          the page on top / the back stack (ActivityControllers)
 *   phone.idle(ms)                  the phone's clock moves on ms, all that falls due runs (no real wait)
 *   phone.waitFor { cond }          runs the phone with the wall clock (Dispatchers.IO jobs keep pace)
 *                                   until cond holds; fails after ms (default 10 s)
 *   phone.back(), phone.toast()     Back on the top page; the text of the latest toast
 *   phone.external                  started intents that leave the app (settings, chooser, pickers)
 * Pages open and close as on a phone: every startActivity of an app page puts it on top (the one
 * below is paused and stopped); a page that finishes is destroyed and the one below resumes. This
 * happens in idle and waitFor, after each 10 ms of the phone's clock.
 */
package com.example.ins_padlock.stubs

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.ins_padlock.R
import com.example.ins_padlock.bluetooth.BluetoothLeService
import com.example.ins_padlock.page.Connect
import com.example.ins_padlock.page.Status
import java.lang.reflect.Modifier
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class Phone : ExternalResource() {
    val app get() = RuntimeEnvironment.getApplication()!!
    val padlocks = mutableListOf<Padlock>()
    val pages = mutableListOf<ActivityController<out Activity>>()
    val external = mutableListOf<Intent>()
    val top: Activity? get() = pages.lastOrNull()?.get()
    lateinit var service: BluetoothLeService
    private var bound = false
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val location get() = shadowOf(app.getSystemService(LocationManager::class.java))

    var bluetoothSupported = true
        set(v) { field = v; ShadowBluetoothAdapter.setIsBluetoothSupported(v) }
    var bluetoothOn: Boolean
        get() = adapter?.isEnabled == true
        set(v) { adapter?.let { shadowOf(it).setEnabled(v) } }
    var locationOn: Boolean = true
        set(v) = quiet {
            field = v
            location.setLocationEnabled(v)
            location.setProviderEnabled(LocationManager.GPS_PROVIDER, v)
            location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, v)
        }

    override fun before() {
        freshProcess()
        bluetoothOn = true
        locationOn = true
        grantPermissions()
        service = Robolectric.buildService(BluetoothLeService::class.java).create().get()
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BluetoothLeService::class.java),
            service.onBind(Intent(app, BluetoothLeService::class.java)))
        advertise()
    }

    override fun after() {
        pages.forEach { (it.get() as? Connect)?.stopRepeatingTask() }
        pages.lastOrNull()?.pause()?.stop()
        pages.reversed().forEach { it.destroy() }
        pages.clear()
        freshProcess()
    }

    private val requested get() =
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!

    fun grantPermissions() = shadowOf(app).grantPermissions(*requested)
    fun denyPermissions() = shadowOf(app).denyPermissions(*requested)

    fun inRange(p: Padlock): Padlock {
        padlocks += p
        adapter?.getRemoteDevice(p.address)?.let {
            shadowOf(it).setName(p.serial)
            shadowOf(it).setGattConnectionInterceptor(p::accept)
        }
        return p
    }

    /** One advert (company 0x1409, this manufacturer data) from a BLE device reaches the app's running scans. */
    fun hear(name: String, address: String, rssi: Int, data: ByteArray) {
        val scanner = (if (bluetoothOn) adapter.bluetoothLeScanner else null) ?: return
        val device = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
        val n = name.toByteArray()
        val record = byteArrayOf(2, 1, 6, (n.size + 1).toByte(), 9) + n + byteArrayOf((data.size + 3).toByte(), -1, 9, 0x14) + data
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos())
        shadowOf(scanner).scanCallbacks.forEach { it.onScanResult(1, result) } // CALLBACK_TYPE_ALL_MATCHES
    }

    /** Each padlock in range advertises once a second. */
    private fun advertise() {
        padlocks.toList().forEach { hear(it.serial, it.address, it.rssi, it.advert()) }
        main.postDelayed(::advertise, 1000)
    }

    fun start(): Connect {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val page = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        pages += page
        settle()
        return page.get() as Connect
    }

    fun idle(ms: Long = 0) {
        var left = ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 10)))
            settle()
            left -= 10
        } while (left > 0)
    }

    fun waitFor(ms: Long = 10_000, cond: () -> Boolean) {
        val start = System.nanoTime()
        var ran = 0L
        while (!cond()) {
            check(ran < ms) { "not reached within $ms ms" }
            val wall = (System.nanoTime() - start) / 1_000_000
            if (wall <= ran) Thread.sleep(5)
            idle(10)
            ran += 10
        }
    }

    private fun connectPage() = pages.map { it.get() }.filterIsInstance<Connect>().last()
    private fun list() = connectPage().findViewById<ListView>(R.id.selectDeviceList)

    fun rows(): List<String> = list().let { l ->
        (0 until l.adapter.count).map { i ->
            val v = l.adapter.getView(i, null, l)
            v.findViewById<TextView>(R.id.textViewName).text.toString() + "\n" +
                v.findViewById<TextView>(R.id.textViewItem).text
        }
    }

    /** Taps the row of this serial (the first row if null). */
    fun tap(serial: String? = null) {
        val l = list()
        val i = (0 until l.adapter.count).firstOrNull { serial == null || (l.adapter.getItem(it) as Connect.InfoDevice).name == serial }
            ?: error("no row for $serial in ${rows()}")
        l.performItemClick(l.adapter.getView(i, null, l), i, l.adapter.getItemId(i))
    }

    /** Taps the row of this serial (the first row if null) and waits until Status is on top. */
    fun open(serial: String? = null): Status {
        tap(serial)
        waitFor { top is Status }
        return top as Status
    }

    fun type(field: EditText, text: String) = text.forEach { field.text.append(it) }

    fun back() { top?.onBackPressed(); settle() }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** What the phone does after each step: open started pages, close finished ones, unbind the service. */
    private fun settle() {
        val binding = shadowOf(app).boundServiceConnections.isNotEmpty()
        if (bound && !binding) service.onUnbind(Intent(app, BluetoothLeService::class.java))
        bound = binding
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            if (intent.component?.packageName != app.packageName) { external += intent; continue }
            val below = pages.lastOrNull()
            below?.pause()
            @Suppress("UNCHECKED_CAST")
            pages += Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            below?.stop()
        }
        while (pages.isNotEmpty() && pages.last().get().isFinishing) {
            val done = pages.removeAt(pages.size - 1)
            done.pause()
            pages.lastOrNull()?.restart()?.resume()
            done.stop().destroy()
        }
    }

    /** Robolectric traces each system broadcast on stderr; a settings change is no news. */
    private fun quiet(block: () -> Unit) {
        val err = System.err
        System.setErr(java.io.PrintStream(java.io.OutputStream.nullOutputStream()))
        try { block() } finally { System.setErr(err) }
    }

    companion object {
        private val statics = listOf("helper.Helper_val", "bluetooth.BluetoothLeServiceKt", "page.Connect",
            "FileManager.FileManager").flatMap { c ->
            Class.forName("com.example.ins_padlock.$c").declaredFields.filter {
                Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers)
            }
        }.onEach { it.isAccessible = true }
        private val initial = statics.map { it.get(null).let { v -> if (v is List<*>) v.toList() else v } }

        /**
         * The app's static state as in a new process (a phone starts the app in one): the app's statics
         * as they were when a Phone was first made in this JVM, and no LocalBroadcastManager yet (its
         * singleton would keep the receivers of earlier tests' pages).
         */
        fun freshProcess() {
            statics.forEachIndexed { i, f -> f.set(null, initial[i].let { if (it is List<*>) it.toMutableList() else it }) }
            ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)
        }
    }
}
