package com.pribenia.flix

import android.app.Activity

object NavigationHomeHelper {

    fun goHome(activity: Activity) {
    }
}
