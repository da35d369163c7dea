package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import kotlin.concurrent.thread

/** Readies what the first screens show, so the start neither flashes nor waits. */
object HomeStartupCoordinator {

    /** Paints the window in the screens' dark background before the layout draws; never throws. */
    @Suppress("UNUSED_PARAMETER")
    fun primeStartupVisuals(activity: Activity, force: Boolean) {
        runCatching { activity.window?.setBackgroundDrawable(ColorDrawable(activity.getColor(R.color.window_bg))) }
    }

    /** Off the caller's thread, reads the home rows once so the catalogue's first queries come warm. */
    fun prepareHomeCaches(context: Context, lowSpec: Boolean) {
        val app = context.applicationContext
        val limit = if (lowSpec) 8 else 16
        thread(name = "home-cache-prepare", isDaemon = true) {
            runCatching {
                val repo = IPTVRepo(app)
                repo.listHomeMovieCandidates(limit)
                repo.listHomeSeriesCandidates(limit)
            }
        }
    }
}
