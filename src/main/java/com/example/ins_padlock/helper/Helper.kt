/*
 * Converts hex text to bytes, writes them to one GATT characteristic, and limits typed text to
 * hex. writeCMD finds the service and characteristic by the two UUIDs on the shared bluetoothGatt,
 * stores them in the shared service and characteristic fields, fills the value from
 * hexStringToByteArray and writes it. HexadecimalInputFilter caps the field's length and drops
 * other characters as they are typed.
 */
package com.example.ins_padlock.helper

import android.Manifest
import android.content.Context
import android.text.InputFilter
import android.text.Spanned
import androidx.core.app.ActivityCompat
import com.example.ins_padlock.bluetooth.bluetoothGatt
import com.example.ins_padlock.bluetooth.characteristic
import com.example.ins_padlock.bluetooth.service
import java.util.UUID

val serviceUUID: UUID = UUID.fromString("4880c12c-fdcb-4077-8920-a450d7f9b907")
val characteristicUUID: UUID = UUID.fromString("fec26ec4-6d71-4442-9f81-55bc21d658d6")

class Helper {
    companion object {

        /**
         * Does nothing if bluetoothGatt is null or lacks the service; if the service lacks the
         * characteristic, the non-null assertion on characteristic throws. Each call overwrites
         * both shared fields.
         */
        fun writeCMD(value: String, context: Context){

            service = bluetoothGatt?.getService(serviceUUID)
            if (service != null) {
                characteristic = service!!.getCharacteristic(characteristicUUID)
                // An odd-length value throws here, after characteristic has been set but before
                // anything is written.
                val byteArray = hexStringToByteArray(value)
                characteristic!!.value = byteArray

                // Le résultat de la vérification n'est pas utilisé : l'écriture a lieu dans tous les cas
                ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                bluetoothGatt?.writeCharacteristic(characteristic)
            }

        }

        fun hexStringToByteArray(hexString: String): ByteArray {
            val len = hexString.length
            require(len % 2 == 0) { "Hex string must have an even length"} // Vérifie si la longueur est paire
            val data = ByteArray(len / 2)
            var i = 0
            while (i < len) {
                val digit1 = Character.digit(hexString[i], 16)
                val digit2 = Character.digit(hexString[i + 1], 16)
                // The first digit fills the upper four bits, so "A1" gives (10 shl 4) + 1 = 161,
                // which toByte stores as -95. An empty string yields an empty array.
                data[i / 2] = ((digit1 shl 4) + digit2).toByte()
                i += 2
            }
            return data
        }

        /**
         * The no-argument constructor caps length at 8, and '*' is accepted along with hex digits.
         */
        class HexadecimalInputFilter(private val maxLength: Int ) : InputFilter {

            constructor() : this(8)

            override fun filter(
                source: CharSequence?,
                start: Int,
                end: Int,
                dest: Spanned?,
                dstart: Int,
                dend: Int
            ): CharSequence? {
                // Returning null keeps the edit as typed, as happens for deletions.
                if (source == null || source.isEmpty()) {
                    return null
                }

                // The length the field would have after the edit: its current length, plus
                // inserted characters, minus replaced ones.
                val newLength = (dest?.length ?: 0) + (end - start) - (dend - dstart)

                // Résultat pour les caractères autorisés
                val result = StringBuilder()

                // Vérifie chaque caractère du texte ajouté
                for (i in start until minOf(end, maxLength + end - newLength)) {
                    if (isHexadecimalChar(source[i])) {
                        result.append(source[i])
                    }
                }

                // An empty string rejects the whole insertion.
                return if (result.isNotEmpty()) result.toString() else ""
            }

            private fun isHexadecimalChar(c: Char): Boolean {
                return (c in '0'..'9') || (c in 'A'..'F') || (c in 'a'..'f') || (c == '*')
            }
        }
    }

}
