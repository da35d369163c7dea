package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.graphics.Color

object AppAccentManager {

    fun applyToActivity(activity: Activity, force: Boolean = false) {
    }

    fun getAccentColor(context: Context): Int = Color.parseColor("#00FF99")

    fun dp(context: Context, value: Int): Int =
        Math.round(value * context.resources.displayMetrics.density)
}
