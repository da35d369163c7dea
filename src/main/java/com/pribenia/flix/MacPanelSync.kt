package com.pribenia.flix

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The device's standing on the panel: its MAC registration and lookup, and the forced ends of a session
 * (logout, reactivation, block), each of which brings the user to LoginActivity with the extras it reads.
 */
object MacPanelSync {

    private const val PENDING_PREFS = "mac_panel_pending"
    /** A registration for the same MAC and reason within this time isn't sent again (unless forced). */
    private const val PENDING_FRESH_MS = 10 * 60_000L
    private const val DAY_MS = 24 * 60 * 60_000L
    private val DATE_PATTERNS = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "yyyy-MM-dd", "dd/MM/yyyy")
    private val NESTED = listOf("user", "usuario", "dados", "data", "account", "cliente")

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

    /** The MAC the saved session was made with, else [fallbackMac]. */
    fun preferredDeviceMac(context: Context, fallbackMac: String): String {
        val saved = runCatching { UserDB.getInstance(context).get()?.get("mac") }.getOrNull().orEmpty()
        return DeviceIdentity.normalizeMac(saved).ifEmpty { fallbackMac }
    }

    /**
     * Off the main thread, tells the panel that this device waits for activation (api_action
     * register_pending, with the reason), then calls [onDone] on the main thread.
     */
    fun ensurePendingRegistration(context: Context, force: Boolean, reason: String, onDone: () -> Unit) {
        val app = context.applicationContext
        thread(name = "panel-pending-registration", isDaemon = true) {
            runCatching {
                val mac = preferredDeviceMac(app, DeviceIdentity.normalizedMac(app))
                val prefs = app.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
                val now = System.currentTimeMillis()
                val fresh = prefs.getString("mac", "") == mac && prefs.getString("reason", "") == reason &&
                    now - prefs.getLong("at", 0L) in 0 until PENDING_FRESH_MS
                if (mac.isNotEmpty() && (force || !fresh) &&
                    PainelApi.post(app, "register_pending", "mac" to mac, "reason" to reason) != null
                ) {
                    prefs.edit().putString("mac", mac).putString("reason", reason).putLong("at", now).apply()
                }
            }
            Handler(Looper.getMainLooper()).post(onDone)
        }
    }

    fun clearPendingSnapshot(context: Context) {
        context.applicationContext.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** Blocking: the panel's answer to api_action mac_lookup for [mac], or null when it gave none. */
    fun lookupSync(context: Context, mac: String): LookupResult? =
        PainelApi.post(context, "mac_lookup", "mac" to mac)?.let(::toLookupResult)

    private fun toLookupResult(json: JSONObject): LookupResult {
        val sources = NESTED.mapNotNull { json.optJSONObject(it) } + json
        fun text(vararg keys: String) = PainelApi.firstText(sources, *keys)
        val status = json.optString("status").trim().lowercase(Locale.US)
        val dnsArray = json.optJSONArray("dns_list") ?: json.optJSONArray("dns")
        return LookupResult(
            raw = json,
            status = status,
            servers = runCatching { MultiServerManager.parseFromResponse(json) }.getOrDefault(emptyList()),
            macPending = json.optBoolean("mac_pending", status == "waiting"),
            macRegistered = json.optBoolean("mac_registered", status in setOf("ok", "success", "waiting")),
            macHasCredentials = json.optBoolean("mac_has_credentials", json.optBoolean("access_ready", false)),
            forceLogin = json.optBoolean("force_login", false),
            logout = json.optBoolean("logout", false),
            blocked = json.optBoolean("blocked", false),
            reason = json.optString("reason").trim(),
            message = PainelApi.firstText(listOf(json), "message", "mensagem", "error"),
            dns = text("dns_selected", "dns_url", "base_url", "url", "dns"),
            username = text("username", "login", "usuario", "user"),
            password = text("password", "senha", "pass"),
            vencimento = text("vencimento", "exp_date", "expiration"),
            nome = text("nome_cliente", "nome", "name"),
            whatsapp = text("whatsapp", "telefone", "phone"),
            blockReason = json.optString("block_reason").trim().lowercase(Locale.US),
            blockMessage = json.optString("block_message").trim(),
            revendedorId = sources.map { it.optInt("revendedor_id", it.optInt("owner_id", 0)) }.firstOrNull { it > 0 } ?: 0,
            dnsList = XtreamEndpoint.normalizeDnsList(dnsArray?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()),
            serverCount = json.optInt("server_count", json.optInt("servers_count", json.optInt("dns_count", 0)))
        )
    }

    /**
     * True once the date has passed. Accepts unix seconds (or milliseconds), "2026-12-31",
     * "2026-12-31 23:59[:59]" (also with a T), "31/12/2026" and "31/12/2026 23:59[:59]"; a date alone lasts
     * to the end of that day. Blank means no expiry: false. A value that is none of these counts as expired.
     */
    fun isExpirationExpired(vencimento: String): Boolean {
        val value = vencimento.trim()
        if (value.isEmpty()) return false
        val endsAt = value.toLongOrNull()?.let { if (it >= 100_000_000_000L) it else it * 1000L }
            ?: parseDate(value.replace('T', ' ').take(19))
            ?: return true
        return System.currentTimeMillis() > endsAt
    }

    private fun parseDate(value: String): Long? {
        for (pattern in DATE_PATTERNS) {
            val format = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
            val position = ParsePosition(0)
            val date = format.parse(value, position) ?: continue
            if (position.index != value.length) continue
            return if (pattern.length == 10) date.time + DAY_MS - 1 else date.time
        }
        return null
    }

    /**
     * Blocks the device: the session ends. On the login screen the message shows in place; elsewhere the
     * login screen opens with it, once per session ended.
     */
    @Suppress("UNUSED_PARAMETER")
    fun forcarBloqueio(ctx: Context, mensagem: String, status: JSONObject) {
        val ended = endSession(ctx)
        if (ctx is LoginActivity) {
            ctx.setAuthUiLoading(false, mensagem)
        } else if (ended) {
            openLogin(ctx) {
                putExtra("logged_out", true)
                putExtra("launcher_login_required", true)
                putExtra("login_message", mensagem)
            }
        }
    }

    /**
     * Ends the session and opens the login screen with the message. A definitive logout (the account has
     * expired) also wipes the catalogue (force_clean_login) and keeps the panel's expired credentials from
     * logging in again (session_expired); a definitive logout with no session left to end does nothing.
     */
    fun forcarLogout(ctx: Context, mensagem: String, definitivo: Boolean = false) {
        if (!endSession(ctx) && definitivo) return
        openLogin(ctx) {
            putExtra("logged_out", true)
            putExtra("launcher_login_required", true)
            putExtra("login_message", mensagem)
            if (definitivo) {
                putExtra("session_expired", true)
                putExtra("force_clean_login", true)
            }
        }
    }

    /** The panel took the access back: the device registers as pending again (reason) and waits on the login screen. */
    fun forceReactivation(ctx: Context, mensagem: String, reason: String, clearCredentials: Boolean) {
        if (clearCredentials) endSession(ctx)
        clearPendingSnapshot(ctx)
        openLogin(ctx) {
            putExtra("logged_out", true)
            putExtra("reactivation_pending", true)
            putExtra("mensagem", mensagem)
            putExtra("pending_reason", reason)
        }
    }

    /**
     * Clears the account wherever it is kept: UserDB, the saved session (the device MAC stays), the IPTV server's
     * credentials in prefs "iptv" and the panel's server list. True when there was a session.
     */
    private fun endSession(ctx: Context): Boolean {
        val db = UserDB.getInstance(ctx)
        val had = runCatching { db.get() != null }.getOrDefault(false) ||
            AuthSessionManager.getSavedCredentials(ctx).isComplete()
        runCatching { db.limpar() }
        AuthSessionManager.clearSession(ctx, keepMac = true)
        ctx.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit().remove("host").remove("user").remove("pass").apply()
        ctx.getSharedPreferences("multi_server", Context.MODE_PRIVATE).edit().clear().apply()
        return had
    }

    private fun openLogin(ctx: Context, extras: Intent.() -> Unit) {
        ctx.startActivity(
            Intent(ctx, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .apply(extras)
        )
    }
}
