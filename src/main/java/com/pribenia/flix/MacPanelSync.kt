package com.pribenia.flix

import android.content.Context
import org.json.JSONObject

object MacPanelSync {

    data class LookupResult(
        val raw: JSONObject? = null,
        val status: String = "",
        val servers: List<MultiServerManager.ServerProfile> = emptyList(),
        val macPending: Boolean = false,
        val macRegistered: Boolean = false,
        val macHasCredentials: Boolean = false,
        val forceLogin: Boolean = false,
        val logout: Boolean = false,
        val blocked: Boolean = false,
        val reason: String = "",
        val message: String = "",
        val dns: String = "",
        val username: String = "",
        val password: String = "",
        val vencimento: String = "",
        val nome: String = "",
        val whatsapp: String = "",
        val blockReason: String = "",
        val blockMessage: String = "",
        val revendedorId: Int = 0,
        val dnsList: List<String> = emptyList(),
        val serverCount: Int = 0
    )

    fun preferredDeviceMac(context: Context, fallbackMac: String): String = fallbackMac

    fun ensurePendingRegistration(context: Context, force: Boolean, reason: String, onDone: () -> Unit) {
        onDone()
    }

    fun lookupSync(context: Context, mac: String): LookupResult? = null

    fun isExpirationExpired(vencimento: String): Boolean = false

    fun forcarBloqueio(ctx: Context, mensagem: String, status: JSONObject) {
    }

    fun forcarLogout(ctx: Context, mensagem: String, definitivo: Boolean = false) {
    }

    fun forceReactivation(ctx: Context, mensagem: String, reason: String, clearCredentials: Boolean) {
    }

    fun clearPendingSnapshot(context: Context) {
    }
}
