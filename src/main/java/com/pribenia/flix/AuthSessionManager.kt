package com.pribenia.flix

import android.content.Context

object AuthSessionManager {

    data class Credentials(
        val dns: String = "",
        val username: String = "",
        val password: String = "",
        val dnsList: List<String> = emptyList(),
        val nome: String = "",
        val whatsapp: String = "",
        val vencimento: String = ""
    ) {
        fun isComplete(): Boolean = dns.isNotBlank() && username.isNotBlank() && password.isNotBlank()
    }

    /** What the server's player API said about an account. */
    data class PlayerApiValidation(
        val isAuthenticated: Boolean,
        val isExpired: Boolean,
        val resolvedDns: String,
        val expirationText: String
    )

    fun hasRecentValidatedSession(context: Context): Boolean = false

    fun hasValidSavedCredentials(context: Context): Boolean = false

    fun getSavedCredentials(context: Context): Credentials = Credentials()

    fun validateWithPlayerApi(
        context: Context,
        baseUrl: String,
        username: String,
        password: String
    ): PlayerApiValidation = PlayerApiValidation(
        isAuthenticated = false,
        isExpired = false,
        resolvedDns = "",
        expirationText = ""
    )

    fun saveSession(
        context: Context,
        host: String,
        user: String,
        pass: String,
        dnsListJson: String,
        nome: String,
        whatsapp: String,
        vencimento: String
    ) {
    }

    fun clearSession(context: Context, keepMac: Boolean) {
    }

    fun updateExpiration(context: Context, vencimento: String) {
    }
}
