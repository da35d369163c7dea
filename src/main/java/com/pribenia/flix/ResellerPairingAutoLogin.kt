package com.pribenia.flix

import kotlin.concurrent.thread

/** Logs in once the reseller has confirmed the pairing code: the panel now gives this MAC its account. */
object ResellerPairingAutoLogin {

    /**
     * Looks the MAC up on the panel off the main thread and hands a complete answer to the login screen's
     * own MAC-lookup handling, which logs in; [onLoggedIn] or [onFail] then run on the main thread. True
     * means the work was started.
     */
    fun completeLoginAfterPairing(
        activity: LoginActivity,
        mac: String,
        manualCode: String,
        status: ResellerPairingManager.PairingStatus,
        onLoggedIn: () -> Unit,
        onFail: (String) -> Unit
    ): Boolean {
        thread(name = "pairing-login", isDaemon = true) {
            val lookup = runCatching { MacPanelSync.lookupSync(activity.applicationContext, mac) }.getOrNull()
            val json = lookup?.raw
            val ready = json != null && lookup.status in setOf("ok", "success") &&
                (lookup.servers.any { it.isComplete } || XtreamEndpoint.resolve(lookup.dns, lookup.username, lookup.password).isComplete)
            if (ready) {
                activity.runOnUiThread(onLoggedIn)
                activity.processarRespostaMacLookup(json, activity.currentLoginAttemptId, false)
            } else {
                val message = lookup?.message?.ifBlank { null } ?: status.message?.ifBlank { null }
                    ?: "O painel ainda não liberou o acesso do código $manualCode."
                activity.runOnUiThread { onFail(message) }
            }
        }
        return true
    }
}
