package com.pribenia.flix

/** Which home layout has its data warmed up, and since when. */
object HomeWarmCache {

    @Volatile private var readyTag: String = ""
    @Volatile private var readyAt: Long = 0L

    fun markHomeReady(tag: String) {
        readyTag = tag
        readyAt = System.currentTimeMillis()
    }
}
