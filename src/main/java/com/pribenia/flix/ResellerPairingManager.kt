package com.pribenia.flix

import android.content.Context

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

    fun create(context: Context, mac: String): Pairing? = null

    fun status(context: Context, mac: String, code: String): PairingStatus? = null
}
