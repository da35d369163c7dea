/*
 * On any broadcast it calls ensureScheduled for the DB auto-update, then triggerIfDue with true,
 * swallowing every exception so the receiver cannot crash.
 */
package com.pribenia.flix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DbAutoUpdateBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            DbAutoUpdateScheduler.ensureScheduled(context)
            DbAutoUpdateScheduler.triggerIfDue(context, true)
        } catch (_: Exception) {
        }
    }
}
