package com.pribenia.flix

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/** A notice the reseller posts on the panel (api_action app_message), shown once as a dialog. */
object RemoteMessageManager {

    private const val MIN_INTERVAL_MS = 60_000L
    private val lastAskedAt = AtomicLong(0L)

    /**
     * Asks the panel at most once a minute, from any thread (the network work never runs on the main
     * one). Only an answer with status ok and a message not shown before opens a dialog, on the
     * activity's UI thread.
     */
    fun checkAndShow(activity: Activity) {
        val now = System.currentTimeMillis()
        val last = lastAskedAt.get()
        if (now - last < MIN_INTERVAL_MS || !lastAskedAt.compareAndSet(last, now)) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            thread(name = "remote-message", isDaemon = true) { askAndShow(activity) }
        } else {
            askAndShow(activity)
        }
    }

    private fun askAndShow(activity: Activity) {
        val app = activity.applicationContext
        val mac = MacPanelSync.preferredDeviceMac(app, DeviceIdentity.normalizedMac(app))
        val answer = PainelApi.post(app, "app_message", "mac" to mac) ?: return
        if (answer.optString("status").trim().lowercase() !in setOf("ok", "success")) return
        val text = answer.optString("message").trim()
        if (text.isEmpty()) return
        val id = answer.optString("message_id").trim().ifEmpty { text.hashCode().toString() }
        val prefs = app.getSharedPreferences("remote_message", Context.MODE_PRIVATE)
        if (prefs.getString("last_shown", "") == id) return
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            prefs.edit().putString("last_shown", id).apply()
            AlertDialog.Builder(activity)
                .setTitle(answer.optString("title").trim().ifEmpty { "Aviso" })
                .setMessage(text)
                .setPositiveButton("OK", null)
                .show()
        }
    }
}
