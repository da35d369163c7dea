/*
 * A settings screen that binds a switch and a PIN field to AdultContentManager. The switch starts
 * from the saved flag and writes each change at once. The save button passes the trimmed input to
 * setPin, reports the result in a toast, clears the field only on success and refreshes the status
 * line, which shows only whether a PIN exists.
 */
package com.pribenia.flix

import android.os.Bundle
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/** Settings (btnAgendarDescanso): the adult-content switch and the adult code that unlocks adult categories. */
class ConfigActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)
        val switch = findViewById<Switch>(R.id.switchAdult)
        val input = findViewById<EditText>(R.id.inputPin)
        switch.isChecked = AdultContentManager.isEnabled(this)
        switch.setOnCheckedChangeListener { _, on -> AdultContentManager.setEnabled(this, on) }
        showPinStatus()
        findViewById<TextView>(R.id.btnSavePin).setOnClickListener {
            // Input that is not 4 to 12 digits saves nothing, so the previous PIN stays.
            val saved = AdultContentManager.setPin(this, input.text.toString().trim())
            val message = if (saved) "Código adulto salvo" else "O código adulto deve ter de 4 a 12 dígitos"
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            if (saved) input.setText("")
            showPinStatus()
        }
    }

    private fun showPinStatus() {
        findViewById<TextView>(R.id.txtPinStatus).text =
            if (AdultContentManager.isPinConfigured(this)) "Código adulto definido. Digite outro para trocar."
            else "Nenhum código adulto definido."
    }
}
