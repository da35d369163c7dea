package com.pribenia.flix

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * The daily catalogue update: an inexact daily alarm for DbAutoUpdateReceiver, a "due" mark in prefs "iptv", and
 * the start of M3UCacheService (keeping the cache) when an update is due and a session is saved.
 */
object DbAutoUpdateScheduler {

    private const val DUE_KEY = "auto_update_due"
    private const val DAY_MS = 24L * 60L * 60L * 1000L

    private fun alarmIntent(context: Context, flags: Int): PendingIntent? = PendingIntent.getBroadcast(
        context, 0,
        Intent(context, DbAutoUpdateReceiver::class.java),
        flags or PendingIntent.FLAG_IMMUTABLE
    )

    /** Arms the daily alarm unless it is armed already (re-arming would push it back each time). */
    fun ensureScheduled(context: Context) {
        if (alarmIntent(context, PendingIntent.FLAG_NO_CREATE) != null) return
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pending = alarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        alarms.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + DAY_MS, AlarmManager.INTERVAL_DAY, pending)
    }

    fun markDue(context: Context) {
        context.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit().putBoolean(DUE_KEY, true).apply()
    }

    /**
     * Starts the update when it is due (marked, or 24 h since the last successful one) and a session is saved,
     * and clears the mark. The rules are the same at boot ([fromBoot]) and from the alarm or the app's start.
     */
    fun triggerIfDue(context: Context, fromBoot: Boolean = false) {
        val prefs = context.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        val last = prefs.getLong("last_auto_update_success", 0L)
        val due = prefs.getBoolean(DUE_KEY, false) || System.currentTimeMillis() - last >= DAY_MS
        if (!due || M3UCacheService.savedSession(context) == null) return
        M3UCacheService.requestStart(context, preserveExistingCache = true)
        prefs.edit().putBoolean(DUE_KEY, false).apply()
    }
}
