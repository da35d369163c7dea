/*
 * Decides whether saved login credentials form a complete session. When they do, it copies them
 * into the UserDB record if that record lacks a server, username or password. Reading the
 * credentials and the whole repair are wrapped, so their exceptions never propagate. Complete
 * credentials yield true even if the repair itself fails.
 */
package com.pribenia.flix

import android.content.Context
import android.provider.Settings

object SessionPersistenceGuard {

    fun hasUsableSession(context: Context): Boolean {
        val appContext = context.applicationContext
        // If reading the saved credentials throws, there is no usable session.
        val creds = runCatching { AuthSessionManager.getSavedCredentials(appContext) }
            .getOrElse { return false }
        if (!creds.isComplete()) return false
        repairUserDbFromPrefs(appContext, creds)
        return true
    }

    fun repairUserDbFromPrefs(context: Context): Boolean {
        val creds = runCatching { AuthSessionManager.getSavedCredentials(context.applicationContext) }
            .getOrElse { return false }
        return repairUserDbFromPrefs(context.applicationContext, creds)
    }

    private fun repairUserDbFromPrefs(
        context: Context,
        creds: AuthSessionManager.Credentials
    ): Boolean {
        if (!creds.isComplete()) return false
        runCatching {
            val userDb = UserDB.getInstance(context)
            val dbUser = userDb.get()
            val hasUserDb =
                !dbUser?.get("dns").orEmpty().trim().isBlank() &&
                !dbUser?.get("username").orEmpty().trim().isBlank() &&
                !dbUser?.get("password").orEmpty().isBlank()

            // A record that already has a dns, username and password is left untouched. A missing
            // record counts as incomplete.
            if (hasUserDb) return@runCatching

            // The device id falls back in order: the stored mac, then the normalized MAC, then
            // ANDROID_ID, then an empty string.
            val mac = dbUser?.get("mac").orEmpty().trim().ifBlank {
                runCatching { DeviceIdentity.normalizedMac(context).trim() }.getOrDefault("")
                    .ifBlank {
                        runCatching {
                            Settings.Secure.getString(
                                context.contentResolver,
                                Settings.Secure.ANDROID_ID
                            ).orEmpty().trim()
                        }.getOrDefault("")
                    }
            }

            userDb.salvar(
                mac,
                creds.dns,
                creds.username,
                creds.password,
                creds.vencimento,
                creds.nome,
                creds.whatsapp
            )
        }
        // Reached whenever the credentials are complete, whether or not the save succeeded.
        return true
    }
}
