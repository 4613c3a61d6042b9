/*
 * Stand-in for the padlock device (it can't be had here). Plain: a serial (the 8-hex-digit device
 * name), a MAC address, an RSSI, a register store (reg id -> bytes, defaults below) and a few state
 * flags. It answers each frame of ../shared/PADLOCK.md from the frame and its registers (no canned
 * replies), builds its advert (company 0x1409, from regs 5F and 87) and, through Link, plays the
 * device's end of a GATT connection opened by the app on Robolectric's Bluetooth shadows: MTU,
 * service discovery, write callbacks, notifications once the app has written the 2902 descriptor
 * (the reply to a frame written before that is lost). Callbacks reach the app on the main looper,
 * 10 ms apart (write callback +10, reply +30 ms); as on Android, one GATT operation runs at a time:
 * a write made while one is pending (until its callback) is dropped.
 *
 *   padlock[0x87] = "0001"        set a register (hex); padlock[0x87] reads it back ("0001")
 *   padlock.standby / tiltInitError / writeError / joinError   states that change its answers:
 *                                 lock/unlock FA and cable detection FE in standby; 98 FF; write
 *                                 statuses FF (nothing stored); join 97 01 FF (reg 03 unchanged)
 *   padlock.discoveryError        service discovery fails (status 129), reported on a thread of its own
 *                                 as a phone's binder thread does
 *   padlock.cccd = false          its characteristic has no 2902 descriptor (it can't notify)
 *   padlock.cut = 20              each reply is cut to its first 20 bytes (0: whole)
 *   padlock.cable                 id of the cable fitted, stored in reg 96 by a replacement detection
 *   padlock.frames                every frame it received, uppercase hex, oldest first
 *   padlock.connected, .disconnects, .notifying, .mtu, .clock   what it saw of the link
 *   padlock.dropLink(8)           the link goes down from its side (status given to the app)
 */
package com.example.ins_padlock.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile.STATE_CONNECTED
import android.bluetooth.BluetoothProfile.STATE_DISCONNECTED
import android.os.Handler
import android.os.Looper
import com.example.ins_padlock.helper.characteristicUUID
import com.example.ins_padlock.helper.serviceUUID
import java.util.Collections
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class Padlock(
    val serial: String,
    var rssi: Int = -60,
    val address: String = "C4:64:" + serial.chunked(2).joinToString(":"),
) {
    private val registers = DEFAULTS.mapValues { hex(it.value) }.toMutableMap()
    var standby = false
    var tiltInitError = false
    var writeError = false
    var joinError = false
    var discoveryError = false
    var cccd = true
    var cut = 0
    var cable = "A1B2C3D4E5F60718"
    val frames: MutableList<String> = Collections.synchronizedList(mutableListOf())
    var clock: Long? = null
    var mtu = 23
    var disconnects = 0
    private var link: Link? = null
    val connected: Boolean get() = link?.let { it.up && !shadowOf(it.gatt).isClosed } ?: false
    val notifying: Boolean get() = link?.notifying ?: false
    private val main by lazy { Handler(Looper.getMainLooper()) }

    @Synchronized
    operator fun get(reg: Int): String = hex(registers[reg] ?: ByteArray(0))
    @Synchronized
    operator fun set(reg: Int, value: String) { registers[reg] = hex(value) }

    /** Manufacturer data under company 0x1409: byte 1 product 53, byte 5 battery, bytes 6-7 reg 87. */
    fun advert(): ByteArray = byteArrayOf(0, 0x53, 0, 0, 0, reg(0x5F, 1)[0]) + reg(0x87, 2)

    /** The reply to one frame, or null where the grammar has none (or the frame is not understood). */
    @Synchronized
    fun answer(f: ByteArray): ByteArray? = try {
        when (f[0].u) {
            0x03 -> read(f)
            0x04 -> write(f, 0, false)
            0x33 -> byteArrayOf(0xB3.toByte()) + write(f, 1, true)
            0x11 -> { clock = f.copyOfRange(1, 5).fold(0L) { a, b -> a shl 8 or b.u.toLong() }; null }
            0x17 -> {
                if (!joinError) set16(0x03, get16(0x03) or 0x4000)
                byteArrayOf(0x97.toByte(), 1, if (joinError) -1 else 0) + reg(0x03, 2)
            }
            0x18 -> byteArrayOf(0x98.toByte(), if (tiltInitError) -1 else 0)
            0x34, 0x35 -> lockOrUnlock(f)
            0x37 -> {
                if (!standby) registers[0x96] = hex(cable)
                byteArrayOf(0xB7.toByte(), if (standby) 0xFE.toByte() else 0)
            }
            0x05 -> { if (this[0x70] == "123456") reset(); null }
            else -> null // 00 6D FF 01 01 (LoRaWAN action) and anything else: no reply
        }
    } catch (e: IndexOutOfBoundsException) {
        null // a truncated frame is ignored
    }

    /** Factory defaults back in every register. */
    @Synchronized
    fun reset() { registers.clear(); registers += DEFAULTS.mapValues { hex(it.value) } }

    /** The link goes down from the padlock's side; the app gets DISCONNECTED with this status. */
    fun dropLink(status: Int) = link?.down(status)

    /** Phone wiring: the app opened a GATT connection to this padlock (Robolectric's connectGatt). */
    fun accept(gatt: BluetoothGatt) {
        val l = Link(gatt, shadowOf(gatt).gattCallback)
        link = l
        main.postDelayed({ shadowOf(gatt).notifyConnection(address) }, 50)
    }

    private fun read(f: ByteArray): ByteArray {
        val out = mutableListOf(0x83.toByte(), f[1])
        for (i in 0 until f[1].u) {
            val id = f[2 + 2 * i].u
            val len = f[3 + 2 * i].u
            out += listOf(id.toByte(), len.toByte()) + reg(id, len).toList()
        }
        return out.toByteArray()
    }

    /** A write frame at f[o] (04 N ...): stores each value (masked where len has bit 7), or clears its bits. */
    private fun write(f: ByteArray, o: Int, clear: Boolean): ByteArray {
        val out = mutableListOf(0x84.toByte(), f[o + 1])
        var p = o + 2
        repeat(f[o + 1].u) {
            val id = f[p].u
            val len = f[p + 1].u
            val n = len and 0x7F
            val mask = if (len >= 0x80) f.copyOfRange(p + 2, p + 2 + n) else ByteArray(n) { -1 }
            val value = f.copyOfRange(p + 2 + (if (len >= 0x80) n else 0), p + 2 + (if (len >= 0x80) 2 * n else n))
            p += 2 + (if (len >= 0x80) 2 * n else n)
            val old = reg(id, n)
            if (!writeError) registers[id] = ByteArray(n) { i ->
                val m = mask[i].u and value[i].u
                (if (clear || id == 0x88) old[i].u and m.inv() else (old[i].u and mask[i].u.inv()) or m).toByte()
            }
            out += listOf(id.toByte(), if (writeError) -1 else 0)
        }
        return out.toByteArray()
    }

    /** 34 FF uid EEEEEEEE 41 FFFFFFFF (lock), 35 FF uid EEEEEEEE 40 FFFFFFFF 00 dd (unlock, relock after dd*2 s). */
    private fun lockOrUnlock(f: ByteArray): ByteArray {
        val lock = f[0].u == 0x34
        if (!standby) {
            setLock(if (lock) 1 else 0)
            main.removeCallbacksAndMessages(this)
            val relock = if (lock) 0 else f[14].u
            if (relock > 0) main.postAtTime({ setLock(1) }, this, android.os.SystemClock.uptimeMillis() + relock * 2000L)
        }
        return byteArrayOf((f[0].u or 0x80).toByte(), -1, f[2], f[3], if (standby) 0xFA.toByte() else 0)
    }

    @Synchronized
    private fun setLock(state: Int) = set16(0x87, get16(0x87) and 3.inv() or state)

    private fun reg(id: Int, len: Int) = (registers[id] ?: ByteArray(0)).copyOf(len)
    private fun get16(id: Int) = reg(id, 2).let { it[0].u shl 8 or it[1].u }
    private fun set16(id: Int, v: Int) { registers[id] = byteArrayOf((v shr 8).toByte(), v.toByte()) }

    /** The padlock's end of one GATT connection; Robolectric's shadow calls it, it answers the app. */
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        val service = BluetoothGattService(serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val characteristic = BluetoothGattCharacteristic(characteristicUUID, PROPERTY_WRITE or PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        @Volatile var up = false
        @Volatile var notifying = false
        @Volatile private var busy = false // the phone's GATT client runs one operation at a time (Android drops a
                                 // write made while one is pending: writeCharacteristic returns false)

        private fun start() = synchronized(this) { (up && !busy).also { if (it) busy = true } }

        init {
            if (cccd) characteristic.addDescriptor(BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(characteristic)
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).allowCharacteristicNotification(characteristic)
            shadowOf(gatt).setGattCallback(this)
        }

        private fun later(ms: Long, call: () -> Unit) = main.postDelayed(call, ms)

        fun down(status: Int) {
            if (!up) return
            up = false
            disconnects++
            ReflectionHelpers.setField(shadowOf(gatt), "isConnected", false)
            later(10) { app.onConnectionStateChange(gatt, status, STATE_DISCONNECTED) }
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == STATE_CONNECTED) { up = true; notifying = false }
            else if (up) { up = false; disconnects++ }
            later(10) { app.onConnectionStateChange(g, status, newState) }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (!up) return
            this@Padlock.mtu = minOf(mtu, 247)
            later(10) { app.onMtuChanged(g, this@Padlock.mtu, status) }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (discoveryError) later(10) { Thread { app.onServicesDiscovered(g, 129) }.apply { start(); join() } }
            else if (up) later(10) { app.onServicesDiscovered(g, status) }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (!start()) return
            if (d.uuid == CCCD) notifying = d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            later(10) { busy = false; app.onDescriptorWrite(g, d, status) }
        }

        /** A frame written by the app (the shadow calls this in the writer's thread). */
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (!start()) return
            val frame = c.value.copyOf()
            frames += hex(frame)
            val reply = answer(frame)?.let { if (cut > 0) it.copyOf(minOf(cut, it.size)) else it }
            val notify = notifying // decided now: a reply made before notifications are on is lost
            later(10) { busy = false; app.onCharacteristicWrite(g, c, status) }
            // the reply comes after the app's descriptor write that follows each write callback (+20)
            if (reply != null && notify) later(30) {
                if (up) { c.value = reply; app.onCharacteristicChanged(g, c, reply) }
            }
        }
    }

    companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Factory registers (PADLOCK.md's table): run mode, joined, 30 min / 24 h periods, motion on, ... */
        val DEFAULTS = mapOf(
            0x02 to "0000", 0x03 to "4000", 0x2D to "003C", 0x44 to "0B40", 0x57 to "0002", 0x5F to "14",
            0x60 to "000200000000000000003C0000012C", 0x68 to "31323334", 0x6C to "050000000000000000",
            0x6E to "000000000004000000000000", 0x70 to "000000", 0x82 to "0008", 0x87 to "0001",
            0x88 to "0000", 0x8B to "2115", 0x8D to "0115", 0x96 to "A1B2C3D4E5F60718",
        )

        fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }
        fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        private val Byte.u get() = toInt() and 0xFF
    }
}
