package com.pribenia.flix

import android.content.Context
import org.json.JSONObject

object MultiServerManager {

    data class ServerProfile(
        val key: String,
        val name: String,
        val dns: String,
        val username: String,
        val password: String,
        val primary: Boolean = false,
        val updatedAt: Long = 0L
    ) {
        val isComplete: Boolean
            get() = dns.isNotBlank() && username.isNotBlank() && password.isNotBlank()
    }

    fun parseFromResponse(json: JSONObject): List<ServerProfile> = emptyList()

    fun getServers(context: Context): List<ServerProfile> = emptyList()

    fun getSelected(context: Context): ServerProfile? = null

    fun getActive(context: Context): ServerProfile? = null

    fun saveAvailable(context: Context, servers: List<ServerProfile>) {
    }

    fun syncAvailableFromPanel(context: Context, servers: List<ServerProfile>): Boolean = true

    fun markActiveSession(context: Context, host: String, user: String, pass: String): ServerProfile? = null

    fun namespaceFor(profile: ServerProfile): String = ""

    fun credentialsSignature(context: Context): String = ""

    fun isServerSwitchSettling(context: Context): Boolean = false

    fun extendServerSwitchGuard(context: Context) {
    }

    fun finishServerSwitchGuard(context: Context) {
    }

    fun clearForServerRelogin(context: Context) {
    }
}
