package com.pribenia.flix

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The IPTV servers the panel offers this account (preferences "multi_server"): the list, the server the
 * session runs on, and a guard that keeps the pulse from undoing a server switch while it settles.
 */
object MultiServerManager {

    private const val PREFS = "multi_server"
    private const val SWITCH_GUARD_MS = 90_000L
    /** Where a panel answer may carry its list; the root first. */
    private val LIST_HOLDERS = listOf("data", "result", "user", "usuario")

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

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The "servers" array of the answer (or of its data/result/user object), each entry made a profile. */
    fun parseFromResponse(json: JSONObject): List<ServerProfile> {
        val array = (listOf(json) + LIST_HOLDERS.mapNotNull { json.optJSONObject(it) })
            .firstNotNullOfOrNull { it.optJSONArray("servers") } ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::profileOf) }
    }

    private fun profileOf(o: JSONObject): ServerProfile {
        fun text(vararg keys: String) = PainelApi.firstText(listOf(o), *keys)
        val endpoint = XtreamEndpoint.resolve(text("dns", "url", "host", "base_url"), text("username", "user", "usuario"), text("password", "pass", "senha"))
        val key = text("key", "id").ifEmpty { "${endpoint.baseUrl}|${endpoint.username}" }
        return ServerProfile(
            key = key,
            name = text("name", "nome").ifEmpty { endpoint.baseUrl.substringAfter("://").ifEmpty { key } },
            dns = endpoint.baseUrl,
            username = endpoint.username,
            password = endpoint.password,
            primary = o.optBoolean("primary", o.optInt("is_primary", 0) == 1),
            updatedAt = o.optLong("updated_at", 0L)
        )
    }

    private fun toJson(p: ServerProfile) = JSONObject()
        .put("key", p.key).put("name", p.name).put("dns", p.dns).put("username", p.username)
        .put("password", p.password).put("primary", p.primary).put("updated_at", p.updatedAt)

    fun getServers(context: Context): List<ServerProfile> {
        val array = runCatching { JSONArray(prefs(context).getString("servers", "[]")) }.getOrDefault(JSONArray())
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::profileOf) }
    }

    /** The server the session runs on; the login screen selects it. */
    fun getSelected(context: Context): ServerProfile? = getActive(context)

    fun getActive(context: Context): ServerProfile? =
        prefs(context).getString("active", null)?.let { runCatching { profileOf(JSONObject(it)) }.getOrNull() }

    /** Keeps the complete profiles as the offered list. */
    fun saveAvailable(context: Context, servers: List<ServerProfile>) {
        val array = JSONArray()
        servers.filter { it.isComplete }.forEach { array.put(toJson(it)) }
        prefs(context).edit().putString("servers", array.toString()).apply()
    }

    /**
     * Saves the panel's list and tells whether the active server is still in it with the same address,
     * user and password (true when no server is active).
     */
    fun syncAvailableFromPanel(context: Context, servers: List<ServerProfile>): Boolean {
        saveAvailable(context, servers)
        val active = getActive(context) ?: return true
        return servers.any { sameAccount(it, active.dns, active.username) && it.password == active.password }
    }

    private fun sameAccount(p: ServerProfile, host: String, user: String) =
        p.username == user && XtreamEndpoint.sameAccountBase(p.dns, host)

    /** Records the server of a new session: the offered one with this address and user, or a new profile. */
    fun markActiveSession(context: Context, host: String, user: String, pass: String): ServerProfile? {
        val base = XtreamEndpoint.normalizeBase(host)
        if (base.isEmpty() || user.isBlank()) return null
        val profile = getServers(context).firstOrNull { sameAccount(it, base, user) }?.copy(password = pass)
            ?: ServerProfile(key = "$base|$user", name = base.substringAfter("://"), dns = base, username = user, password = pass, primary = true)
        prefs(context).edit().putString("active", toJson(profile).toString()).apply()
        return profile
    }

    /** The catalogue's namespace for a server: one per address and user. */
    fun namespaceFor(profile: ServerProfile): String =
        "srv_" + md5("${XtreamEndpoint.normalizeBase(profile.dns)}|${profile.username}").take(12)

    /** md5 of "dns|username|password" of the saved session, as the panel's credentials_signature; "" without one. */
    fun credentialsSignature(context: Context): String {
        val creds = AuthSessionManager.getSavedCredentials(context)
        return if (creds.isComplete()) md5("${creds.dns}|${creds.username}|${creds.password}") else ""
    }

    private fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    fun isServerSwitchSettling(context: Context): Boolean =
        System.currentTimeMillis() < prefs(context).getLong("switch_guard_until", 0L)

    fun extendServerSwitchGuard(context: Context) {
        prefs(context).edit().putLong("switch_guard_until", System.currentTimeMillis() + SWITCH_GUARD_MS).apply()
    }

    fun finishServerSwitchGuard(context: Context) {
        prefs(context).edit().remove("switch_guard_until").apply()
    }

    /** Forgets the active server before the login with the newly chosen one. */
    fun clearForServerRelogin(context: Context) {
        prefs(context).edit().remove("active").apply()
    }
}
