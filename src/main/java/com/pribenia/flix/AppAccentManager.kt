package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.graphics.Color

/** The app's accent (the login's red) and the dark system bars every screen uses. */
object AppAccentManager {

    private val BAR_COLOR = Color.parseColor("#FF0E1116")

    /** Darkens the status and navigation bars; [force] applies them again even if already set. */
    fun applyToActivity(activity: Activity, force: Boolean = false) {
        val window = activity.window ?: return
        if (!force && window.statusBarColor == BAR_COLOR && window.navigationBarColor == BAR_COLOR) return
        window.statusBarColor = BAR_COLOR
        window.navigationBarColor = BAR_COLOR
    }

    fun getAccentColor(context: Context): Int = context.getColor(R.color.accent)

    fun dp(context: Context, value: Int): Int =
        Math.round(value * context.resources.displayMetrics.density)
}
