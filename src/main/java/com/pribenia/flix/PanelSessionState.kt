package com.pribenia.flix

import android.content.Context

/**
 * The panel's session: its token, a generation that each login advances (so an answer to a request sent
 * for an older session can be dropped), and a grace time right after a login or while the activation bridge waits.
 */
object PanelSessionState {

    private const val GRACE_MS = 30_000L

    data class Snapshot(val token: String, val generation: Long = 0L)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("panel_session", Context.MODE_PRIVATE)

    fun snapshot(context: Context): Snapshot = prefs(context).let {
        Snapshot(token = it.getString("token", "").orEmpty(), generation = it.getLong("generation", 0L))
    }

    fun isCurrent(context: Context, snapshot: Snapshot): Boolean =
        prefs(context).getLong("generation", 0L) == snapshot.generation

    /** A blank token leaves the saved one. */
    fun updateToken(context: Context, token: String) {
        if (token.isNotBlank()) prefs(context).edit().putString("token", token.trim()).apply()
    }

    fun markAuthenticated(context: Context, sessionToken: String) {
        val p = prefs(context)
        p.edit()
            .putString("token", sessionToken.trim())
            .putLong("generation", p.getLong("generation", 0L) + 1)
            .putLong("grace_from", System.currentTimeMillis())
            .apply()
    }

    /** The activation bridge's wait (as long as the grace) is a window before a login, which the device pulse leaves alone. */
    fun beginLoginGrace(context: Context) {
        prefs(context).edit().putLong("grace_from", System.currentTimeMillis()).apply()
    }

    fun isInLoginGrace(context: Context): Boolean =
        System.currentTimeMillis() - prefs(context).getLong("grace_from", 0L) in 0 until GRACE_MS
}
