/*
 * Bound service that owns one GATT connection to a BLE device and reports each stage to the app as
 * local broadcasts. The connection runs as a chain of callbacks: connect opens the GATT link, the
 * connected state requests a 244-byte MTU, a successful MTU change starts service discovery, a
 * successful characteristic write turns on notifications, and each notification is forwarded as a
 * hex string. The live BluetoothGatt handle sits in a top-level variable shared by connect, close,
 * the callbacks and isConnected, while connectionState holds the last reported state. Clients must
 * call initialize before connect, because connect needs the adapter that initialize stores.
 */
package com.example.ins_padlock.bluetooth

import android.Manifest
import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.ins_padlock.helper.Helper_val

import java.util.UUID

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
private const val REQUEST_PERMISSION = 90

class BluetoothLeService : Service() {

    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Holds STATE_DISCONNECTED (0) or STATE_CONNECTED (2); only the GATT callback changes it, and
     * isConnected reads it together with the handle.
     */
    private var connectionState = STATE_DISCONNECTED
    private val binder = LocalBinder()
    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private val bluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {

            when (newState) {
                BluetoothProfile.STATE_DISCONNECTED -> {

                    // The handle is closed and cleared after 100 ms (unless connect has opened a
                    // new one meanwhile) and the disconnect broadcast goes out after 300 ms, so
                    // receivers hear of the disconnect only once bluetoothGatt is already null.
                    Handler(Looper.getMainLooper()).postDelayed({
                        gatt?.close()
                        Log.e("DECO", "Deconnexion Service")
                        Helper_val.status_disconnect = status;
                        if (bluetoothGatt == gatt) bluetoothGatt = null
                    }, 100)

                    Handler(Looper.getMainLooper()).postDelayed({
                        broadcastUpdate(ACTION_GATT_DISCONNECTED)
                        connectionState = STATE_DISCONNECTED
                    }, 300)
                }

                BluetoothProfile.STATE_CONNECTED -> {
                    if (ActivityCompat.checkSelfPermission(
                            applicationContext,
                            Manifest.permission.BLUETOOTH
                        )
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Permission is not granted, request it
                        ActivityCompat.requestPermissions(
                            applicationContext as? Activity ?: return,
                            arrayOf(Manifest.permission.BLUETOOTH),
                            REQUEST_PERMISSION
                        )
                    } else {
                        // Permission already granted, proceed with your action
                        // Vous devez faire cette demande après la connexion réussie
                        val mtuRequestResult = bluetoothGatt?.requestMtu(244) // Demander un MTU
                        // requestMtu returns true only when the request was queued; the negotiated
                        // size arrives later in onMtuChanged, which is where service discovery
                        // starts.
                        if (mtuRequestResult == true) {
                            Log.d("BluetoothGatt", "Requête de MTU envoyée")
                        } else {
                            Log.e("BluetoothGatt", "Échec de la requête de MTU")
                        }
                        // CONNECTED is broadcast right away, before MTU negotiation and discovery
                        // finish, so receivers must wait for the services-discovered action before
                        // using characteristics.
                        broadcastUpdate(ACTION_GATT_CONNECTED)
                        connectionState = STATE_CONNECTED

                    }

                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            // Only a successful discovery is broadcast; any other status is shown as a toast and
            // no action reaches receivers.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED)
            } else {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        applicationContext,
                        "onServicesDiscovered received: $status",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            // A successful write to a characteristic is what enables notifications for that same
            // characteristic, so notifications start only after the first write to it succeeds.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // L'écriture a réussi, vous pouvez vérifier si vous devez recevoir une notification
                // Vous pouvez également utiliser setCharacteristicNotification ici
                if (ActivityCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.BLUETOOTH
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // Permission is not granted, request it
                    ActivityCompat.requestPermissions(
                        applicationContext as? Activity ?: return,
                        arrayOf(Manifest.permission.BLUETOOTH),
                        REQUEST_PERMISSION
                    )
                } else {
                    Log.d("Bluetooth", "Écriture réussie : ${characteristic.uuid}")
                    enableNotifications(characteristic) // Vous pouvez l'appeler ici ou ailleurs
                }
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            // Forwards the characteristic's current value as lowercase hex under EXTRA_DATA; for
            // example, bytes 0x01 0xAB arrive as "01ab".
            characteristic?.let {
                val data = it.value
                val hexData = toHexString(data)
                Log.d("BLE", "Notification reçue : $hexData")
                broadcastUpdate(ACTION_DATA_AVAILABLE, hexData)
            }
        }


        // Enables notifications both locally with setCharacteristicNotification and on the device
        // by writing ENABLE_NOTIFICATION_VALUE to the descriptor with the given UUID; it does
        // nothing when there is no open handle.
        fun enableNotifications(characteristic: BluetoothGattCharacteristic) {
            bluetoothGatt?.let {
                if (ActivityCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.BLUETOOTH
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // Permission is not granted, request it
                    ActivityCompat.requestPermissions(
                        applicationContext as? Activity ?: return,
                        arrayOf(Manifest.permission.BLUETOOTH),
                        REQUEST_PERMISSION
                    )
                } else {
                    it.setCharacteristicNotification(characteristic, true)
                    // Si la caractéristique a un descripteur pour activer les notifications
                    val descriptor =
                        characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) ?: return@let
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    it.writeDescriptor(descriptor)
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            // Service discovery starts only when MTU negotiation succeeds; on failure an error is
            // logged and no services-discovered broadcast follows.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (ActivityCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.BLUETOOTH
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // Permission is not granted, request it
                    ActivityCompat.requestPermissions(
                        applicationContext as? Activity ?: return,
                        arrayOf(Manifest.permission.BLUETOOTH),
                        REQUEST_PERMISSION
                    )
                } else {
                    // Permission already granted, proceed with your action
                    gatt.discoverServices() // Reprendre la découverte des services après avoir changé le MTU
                }
                Log.d("BluetoothGatt", "MTU négocié: $mtu octets")
            } else {
                Log.e("BluetoothGatt", "Échec de la négociation du MTU")
            }
        }

    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Returned from onBind so that a client bound in the same process can call getService and use
     * the methods below directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): BluetoothLeService {
            return this@BluetoothLeService
        }

    }

    /**
     * Must run before connect, which shows a toast and returns false while the adapter stored here
     * is still null.
     */
    fun initialize(): Boolean {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            Toast.makeText(
                applicationContext,
                "Unable to obtain a BluetoothAdapter.",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        return true
    }

    fun connect(address: String): Boolean {
        // The address is recorded before any validation, so address_device changes even if the
        // lookup below fails.
        address_device = address
        bluetoothAdapter?.let { adapter ->
            try {
                val device = adapter.getRemoteDevice(address)
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // Permission is not granted, request it
                    ActivityCompat.requestPermissions(
                        applicationContext as? Activity ?: return false,
                        arrayOf(Manifest.permission.BLUETOOTH),
                        REQUEST_PERMISSION
                    )
                } else {
                    // Permission already granted, proceed with your action
                    // Logic to connect to the device goes here
                    bluetoothGatt?.close()
                    bluetoothGatt = null
                    // Closing and clearing the earlier handle first keeps a single GATT client;
                    // with autoConnect false this is a direct connection attempt, and its outcome
                    // arrives in onConnectionStateChange.
                    bluetoothGatt = device.connectGatt(this, false, bluetoothGattCallback)
                }
                // True only means the address was accepted; whether the link came up is reported
                // later by the broadcasts.
                return true
            } catch (exception: IllegalArgumentException) {
                // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
                // Bluetooth address.
                Toast.makeText(this, "Device not found with provided address.", Toast.LENGTH_SHORT)
                    .show()
                return false
            }
        } ?: run {
            Toast.makeText(this, "BluetoothAdapter not initialized", Toast.LENGTH_SHORT).show()
            return false
        }
    }

    fun toHexString(data: ByteArray): String {
        // Formats each byte as two lowercase hex digits with no separator; a negative byte such as
        // -1 prints as ff, and an empty array gives an empty string.
        return data.joinToString("") { String.format("%02x", it) }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    fun getSupportedGattServices(): List<BluetoothGattService>? {
        // Null when there is no connection handle; otherwise the list stays empty until discovery
        // has completed.
        if (bluetoothGatt == null) return null

        return bluetoothGatt!!.services
    }

    private fun broadcastUpdate(action: String) {
        val intent = Intent(action)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Carries the hex payload under EXTRA_DATA; the one-argument overload above sends only the
     * action.
     */
    private fun broadcastUpdate(action: String, response: String) {
        val intent = Intent(action).apply {
            putExtra(EXTRA_DATA, response)
        }
        Log.d("Bluetooth", "broadCast Notify")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    companion object {

        /**
         * Sent through LocalBroadcastManager, so only receivers registered in this process for
         * these exact strings see them.
         */
        const val ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED =
            "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
        const val EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA"
        /**
         * These values equal BluetoothProfile's disconnected and connected state constants.
         */
        private const val STATE_DISCONNECTED = BluetoothProfile.STATE_DISCONNECTED
        private const val STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Nettoyez des ressources comme la connexion Bluetooth ici
        close()
        stopSelf()
        return super.onUnbind(intent)
    }


    fun isConnected(): Boolean {
        // Both checks are needed because, during the disconnect delays, the handle is cleared at
        // 100 ms while connectionState still reads connected until 300 ms.
        return (connectionState == STATE_CONNECTED) && bluetoothGatt != null
    }

    /**
     * Calls disconnect only; gatt.close and clearing bluetoothGatt happen in
     * onConnectionStateChange once the disconnected state arrives.
     */
    fun close() {
        bluetoothGatt?.let { gatt ->
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // Permission is not granted, request it
                ActivityCompat.requestPermissions(
                    applicationContext as? Activity ?: return,
                    arrayOf(Manifest.permission.BLUETOOTH),
                    REQUEST_PERMISSION
                )
            } else {
                // Permission already granted, proceed with your action
                gatt.disconnect()
            }
        }
    }
}
/**
 * Top-level, so it outlives any one service instance and is shared by connect, close, the
 * callbacks and getSupportedGattServices; apart from connect, only the disconnect callback clears
 * it.
 */
var bluetoothGatt: BluetoothGatt? = null
var characteristic : BluetoothGattCharacteristic? = null
var service: BluetoothGattService? = null
/**
 * Last address passed to connect; empty until the first call.
 */
var address_device = ""
