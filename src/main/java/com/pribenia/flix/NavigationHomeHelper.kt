package com.pribenia.flix

import android.app.Activity
import android.content.Intent

object NavigationHomeHelper {

    /** Opens the home, closing the screens above it in the task (CLEAR_TOP), and leaves [activity]. */
    fun goHome(activity: Activity) {
        activity.startActivity(Intent(activity, VxLauncherBridgeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        activity.finish()
    }
}
