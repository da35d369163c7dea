package com.pribenia.flix

import android.app.Activity
import android.content.Context

object HomeStartupCoordinator {

    fun primeStartupVisuals(activity: Activity, force: Boolean) {
    }

    fun prepareHomeCaches(context: Context, lowSpec: Boolean) {
    }
}
