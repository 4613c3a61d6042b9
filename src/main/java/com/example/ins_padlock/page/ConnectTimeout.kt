/*
 * Waits 30 seconds, then gives up a pending connection on the given Connect: the loading dialog is
 * dismissed and the repeating task stopped and, only while a Bluetooth service is set, both
 * service fields are cleared and the service unbound.
 */
package com.example.ins_padlock.page

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ConnectTimeout(
    private val connect: Connect
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(30 * 1000L) // Attendre 30 secondes
        connect.loadingDialog.dismissAllowingStateLoss()
        connect.stopRepeatingTask()
        if (Connect.bluetoothService != null) {
            Connect.bluetoothService = null
            connect.serviceBLE = null
            try {
                connect.unbindService(connect.serviceConnection)
                Log.d("BLE", "Service unbind avant nouveau bind")
            } catch (e: Exception) {
                Log.e("BLE", "Erreur lors de l'unbind: ${e.message}")
            }
            connect.connected = false
        }
    }
}
