/*
 * On each broadcast it marks the DB auto-update as due, then runs triggerIfDue only when the app's
 * process is visible; otherwise it just calls ensureScheduled. All exceptions are swallowed.
 */
package com.pribenia.flix

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DbAutoUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            DbAutoUpdateScheduler.markDue(context)
            if (isAppForeground(context)) {
                DbAutoUpdateScheduler.triggerIfDue(context, false)
            } else {
                DbAutoUpdateScheduler.ensureScheduled(context)
            }
        } catch (_: Exception) {
        }
    }

    private fun isAppForeground(context: Context): Boolean {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return false
            val packageName = context.packageName
            // Importance values rise as a process becomes less important, so <= IMPORTANCE_VISIBLE
            // covers foreground and visible; a null process list or missing service counts as not
            // foreground.
            activityManager.runningAppProcesses?.any { process ->
                process.processName == packageName && process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
            } == true
        } catch (_: Exception) {
            false
        }
    }
}
