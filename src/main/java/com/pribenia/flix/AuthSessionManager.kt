/*
 * Keeps one login session in private preferences and checks an account directly against its IPTV
 * server's player API. saveSession writes every field plus a validated_at timestamp,
 * getSavedCredentials reads them back, and hasRecentValidatedSession combines that timestamp's age
 * with completeness and the saved expiration to decide whether login can be skipped.
 * validateWithPlayerApi makes a blocking HTTP call and turns user_info and server_info into a
 * PlayerApiValidation, so it has to run off the main thread. DeviceIdentity keeps the device MAC
 * in this same preferences file, which is why clearSession can keep it.
 */
package com.pribenia.flix

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** The saved login session (preferences "auth_session") and the direct check of an account on its IPTV server. */
object AuthSessionManager {

    private const val PREFS = "auth_session"
    /**
     * DeviceIdentity writes this key into the same file; clearSession is the only code here that
     * treats it apart from the session fields.
     */
    private const val KEY_MAC = "device_mac"
    /** A session validated within this time opens home without the login screen. */
    private val RECENT_MS = TimeUnit.DAYS.toMillis(7)

    /**
     * Every field defaults to empty, so a missing or partial saved session still builds an
     * instance, and isComplete tells the two apart.
     */
    data class Credentials(
        val dns: String = "",
        val username: String = "",
        val password: String = "",
        val dnsList: List<String> = emptyList(),
        val nome: String = "",
        val whatsapp: String = "",
        val vencimento: String = ""
    ) {
        // Only dns, username and password decide completeness; dnsList, nome, whatsapp and
        // vencimento may all be empty.
        fun isComplete(): Boolean = dns.isNotBlank() && username.isNotBlank() && password.isNotBlank()
    }

    /** What the server's player API said about an account. */
    data class PlayerApiValidation(
        val isAuthenticated: Boolean,
        val isExpired: Boolean,
        val resolvedDns: String,
        val expirationText: String
    )

    /**
     * Goes through the application context so callers may pass any Context; it is internal because
     * DeviceIdentity reads and writes the MAC here.
     */
    internal fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** A complete, unexpired session saved by a login in the last 7 days. */
    fun hasRecentValidatedSession(context: Context): Boolean {
        /**
         * 0 is the default for a session that was never saved, and the check below rejects it.
         */
        val savedAt = prefs(context).getLong("validated_at", 0L)
        val age = System.currentTimeMillis() - savedAt
        /**
         * The age must also be non-negative, so a saved time that lies in the future fails.
         * Example: a session saved 3 days ago has age 259,200,000 ms, inside 0 until 604,800,000,
         * so completeness and expiration decide.
         */
        return savedAt > 0L && age in 0 until RECENT_MS && hasValidSavedCredentials(context)
    }

    fun hasValidSavedCredentials(context: Context): Boolean {
        val creds = getSavedCredentials(context)
        // MacPanelSync judges the saved expiration text; the credentials must also be complete.
        return creds.isComplete() && !MacPanelSync.isExpirationExpired(creds.vencimento)
    }

    fun getSavedCredentials(context: Context): Credentials {
        val p = prefs(context)
        fun text(key: String) = p.getString(key, "").orEmpty()
        // A missing or malformed dns_list becomes an empty array instead of throwing; blank
        // entries are dropped below, and other missing keys read as "".
        val list = runCatching { JSONArray(p.getString("dns_list", "[]")) }.getOrDefault(JSONArray())
        return Credentials(
            dns = text("host"),
            username = text("user"),
            password = text("pass"),
            dnsList = (0 until list.length()).map { list.optString(it) }.filter { it.isNotBlank() },
            nome = text("nome"),
            whatsapp = text("whatsapp"),
            vencimento = text("vencimento")
        )
    }

    /**
     * GETs <base>/player_api.php with the account and reads user_info (auth, status, exp_date) and
     * server_info (url, port, server_protocol). Throws when the server can't be reached or answers no JSON.
     */
    fun validateWithPlayerApi(
        context: Context,
        baseUrl: String,
        username: String,
        password: String
    ): PlayerApiValidation {
        // The account goes through M3UCacheService.Session together with the normalised base to
        // build the player_api.php URL.
        val url = M3UCacheService.Session(XtreamEndpoint.normalizeBase(baseUrl), username, password).url("player_api.php")
        // This runs on the caller's thread. A network failure throws from execute, and an empty
        // body becomes "", which makes the JSONObject below throw.
        val body = AppHttpClientFactory.newBuilder(context).build()
            .newCall(Request.Builder().url(url).get().build())
            .execute().use { it.body?.string().orEmpty() }
        val json = JSONObject(body)
        // A missing user_info reads as an empty object, which gives neither authenticated nor
        // expired.
        val user = json.optJSONObject("user_info") ?: JSONObject()
        val status = user.optString("status").trim().lowercase(Locale.US)
        // exp_date is in seconds; zero, negative or non-numeric values mean no expiration.
        val expSeconds = user.optString("exp_date").trim().toLongOrNull()?.takeIf { it > 0L }
        // Authenticated needs auth "1" or "true" and a status that is empty or active. Expired is
        // status expired or an exp_date before now, so both flags can be true at once.
        return PlayerApiValidation(
            isAuthenticated = user.optString("auth").trim() in setOf("1", "true") && (status.isEmpty() || status == "active"),
            isExpired = status == "expired" || (expSeconds != null && expSeconds * 1000L < System.currentTimeMillis()),
            resolvedDns = serverBase(json.optJSONObject("server_info")),
            expirationText = expSeconds?.let {
                // The formatter has no zone set, so the text is in the device's default time zone.
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(it * 1000L))
            }.orEmpty()
        )
    }

    /** protocol://url[:port] from server_info, the https port for https; "" without a url. */
    private fun serverBase(info: JSONObject?): String {
        val host = info?.optString("url")?.trim().orEmpty()
        // A null server_info and a blank url both give "".
        if (info == null || host.isEmpty()) return ""
        // Any protocol other than https, including a missing one, is treated as http.
        val protocol = info.optString("server_protocol").trim().lowercase(Locale.US).takeIf { it == "https" } ?: "http"
        // The port key follows the protocol, and an empty port is left out of the base.
        val port = info.optString(if (protocol == "https") "https_port" else "port").trim()
        // Strips any scheme, path or port already in url, so only the host remains. Example:
        // "h:8080/p" becomes "h".
        val hostOnly = host.substringAfter("://").substringBefore('/').substringBefore(':')
        return XtreamEndpoint.normalizeBase("$protocol://$hostOnly" + if (port.isNotEmpty()) ":$port" else "")
    }

    /**
     * Overwrites every session field in one edit and stamps validated_at with now, which restarts
     * the 7-day window; dnsListJson is stored as given and parsed only when read.
     */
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
        prefs(context).edit()
            .putString("host", host)
            .putString("user", user)
            .putString("pass", pass)
            .putString("dns_list", dnsListJson)
            .putString("nome", nome)
            .putString("whatsapp", whatsapp)
            .putString("vencimento", vencimento)
            .putLong("validated_at", System.currentTimeMillis())
            .apply()
    }

    /** Forgets the session; with keepMac the device MAC that DeviceIdentity settled on stays. */
    fun clearSession(context: Context, keepMac: Boolean) {
        val p = prefs(context)
        // The MAC is read first because clear() wipes the whole file.
        val mac = p.getString(KEY_MAC, null)
        // An editor applies clear() before its puts at commit, so the MAC written back survives.
        p.edit().clear().apply { if (keepMac && mac != null) putString(KEY_MAC, mac) }.apply()
    }

    /**
     * Only the expiration changes; validated_at keeps its value.
     */
    fun updateExpiration(context: Context, vencimento: String) {
        prefs(context).edit().putString("vencimento", vencimento.trim()).apply()
    }
}
