package com.pribenia.flix

import android.content.Context

object AdultContentManager {

    fun isEnabled(context: Context): Boolean = false

    fun isAdultCategory(category: String): Boolean = false

    fun isAdultContent(name: String?, category: String?): Boolean = false

    fun pin(context: Context): String = ""

    fun isPinConfigured(context: Context): Boolean = false

    fun matchesPin(context: Context, pin: String): Boolean = false
}
