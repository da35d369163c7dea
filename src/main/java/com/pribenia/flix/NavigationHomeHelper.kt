package com.pribenia.flix

import android.app.Activity
import android.content.Intent

object NavigationHomeHelper {

    /** Back to the home (the one below is reused) and leaves [activity]. */
    fun goHome(activity: Activity) {
        activity.startActivity(Intent(activity, VxLauncherBridgeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        activity.finish()
    }
}
