package com.pribenia.flix

import android.app.Activity

object RemoteMessageManager {

    fun checkAndShow(activity: Activity) {
    }
}
