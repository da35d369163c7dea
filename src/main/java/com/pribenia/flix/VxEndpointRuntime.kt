package com.pribenia.flix

import android.content.Context

/**
 * The reseller panel's URLs. The base comes from assets/app.json's token_url (AppConfig.panelSeed); every
 * URL hangs off it. AUTH and USERS_PANEL_API already carry a query, so callers append "&…".
 */
object VxEndpointRuntime {

    /** The panel's base URL with one trailing slash, or "" until init (or with no seed). */
    @Volatile
    var BASE: String = ""
        private set

    @Volatile
    private var apiVersion: String = ""

    /** Reads the seed once; later calls keep the base already set. */
    fun init(context: Context) {
        if (BASE.isEmpty()) init(context, AppConfig.panelSeed(context))
    }

    internal fun init(context: Context, seed: String) {
        apiVersion = AppConfig.panelApi(context)
        BASE = seed.trim().trimEnd('/').let { if (it.isEmpty()) "" else "$it/" }
    }

    object Api {
        val AUTH: String get() = "${BASE}api/auth.php?v=$apiVersion"
        val TESTE: String get() = "${BASE}api/teste.php?v=$apiVersion"
        val USERS_PANEL_API: String get() = "${BASE}api/users.php?v=$apiVersion"
    }

    object Assets {
        val FUNDO: String get() = "${BASE}assets/fundo.jpg"
    }
}
