package com.example.ins_padlock.loading

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.example.ins_padlock.R

class showLoading : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Crée un objet ProgressBar
        val progressBar = ProgressBar(requireContext())
        progressBar.isIndeterminate = true // Ce paramètre permet d'afficher une barre de progression indéterminée
        progressBar.layoutParams = LinearLayout.LayoutParams(100, 100)

        // Crée un TextView pour afficher le message
        val textView = TextView(requireContext())
        textView.text = "Connexion, Please wait..."
        textView.textSize = 20F
        textView.setPadding(16, 0, 0, 0)

        // Crée un LinearLayout pour contenir la barre de progression et le TextView
        val linearLayout = LinearLayout(requireContext())
        linearLayout.orientation = LinearLayout.HORIZONTAL
        linearLayout.gravity = Gravity.CENTER_VERTICAL
        linearLayout.addView(progressBar)
        linearLayout.addView(textView)
        linearLayout.setPadding(10, 25, 10, 25)

        // Crée la boîte de dialogue
        val dialog = AlertDialog.Builder(requireContext())
            .setView(linearLayout)
            .setCancelable(false) // Empêche la fermeture de la boîte de dialogue en appuyant sur le bouton de retour
            .create()

        // Empêche la boîte de dialogue de se fermer lorsqu'on clique à côté
        dialog.setCanceledOnTouchOutside(false)

        dialog.window!!.setBackgroundDrawableResource(R.drawable.popup_background)

        // Affiche la boîte de dialogue
        dialog.show()

        return dialog
    }

}
