/*
 * After each edit of the watched field, relights the send button and sets Status's enable_send. It
 * then copies the field's whole text into Status's user_id, so Status always holds the latest
 * text, including an empty one.
 */
package com.example.ins_padlock.page

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageButton
import com.example.ins_padlock.R

class UserIdWatcher(
    private val sendConf: ImageButton,
    private val status: Status,
    private val statusUserId: EditText
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        sendConf.background = status.getDrawable(R.drawable.send_button_background)
        sendConf.setImageResource(R.drawable.send_button)
        status.enable_send = true
        status.user_id = statusUserId.text.toString()
    }
}
