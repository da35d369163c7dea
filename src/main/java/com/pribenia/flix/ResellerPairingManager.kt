package com.pribenia.flix

import android.content.Context
import java.util.Locale
import org.json.JSONObject

/** The pairing code a reseller types on the panel to activate this device (api_action pairing_create / pairing_status). */
object ResellerPairingManager {

    /** The code the panel gave for the reseller to type. */
    data class Pairing(
        val status: String,
        val code: String,
        val message: String = ""
    )

    data class PairingStatus(
        val status: String,
        val message: String? = null
    )

    /** Blocking; null when the panel gave no answer. */
    fun create(context: Context, mac: String): Pairing? =
        PainelApi.post(context, "pairing_create", "mac" to mac)?.let {
            Pairing(status = statusOf(it), code = it.optString("code").trim(), message = messageOf(it))
        }

    /** Blocking; null when the panel gave no answer. */
    fun status(context: Context, mac: String, code: String): PairingStatus? =
        PainelApi.post(context, "pairing_status", "mac" to mac, "code" to code)?.let {
            PairingStatus(status = statusOf(it), message = messageOf(it))
        }

    private fun statusOf(json: JSONObject) = json.optString("status").trim().lowercase(Locale.US)

    private fun messageOf(json: JSONObject) = PainelApi.firstText(listOf(json), "message", "mensagem", "error")
}
