package com.example.ins_padlock.page

internal class SerialFilterMismatch(
    private val filterSn: String
) : (Connect.InfoDevice) -> Boolean {

    override fun invoke(device: Connect.InfoDevice): Boolean {
        // Convertir le nom en majuscules
        val nameUpperCase = device.name.uppercase()

        // Retourne vrai si le nom ne contient pas le filtre
        return !nameUpperCase.contains(filterSn)
    }
}
