package com.pribenia.flix

object HomeWarmCache {

    fun markHomeReady(tag: String) {
    }
}
