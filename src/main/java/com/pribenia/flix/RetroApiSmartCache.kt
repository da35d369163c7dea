package com.pribenia.flix

object RetroApiSmartCache {

    /** Base URL of the retro games API. Empty: no such server in this project. */
    const val BASE_URL: String = ""
}
