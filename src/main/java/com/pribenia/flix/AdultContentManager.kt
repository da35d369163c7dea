package com.pribenia.flix

import android.content.Context

/**
 * Adult content: categories and items recognised by name, the switch and the PIN (prefs "player": adult_enabled,
 * adult_pin). SeriesActivity keeps its own "adult_pin_hash" there.
 */
object AdultContentManager {

    private const val PREFS = "player"
    private const val ENABLED = "adult_enabled"
    private const val PIN = "adult_pin"

    /** Markers in a folded name: adult/adulto(s), xxx, porn…, erotic…, +18 / 18+ (not any "18"). */
    private val categoryMarker = Regex("adult|xxx|porn|erotic|\\+\\s*18\\b|\\b18\\s*\\+")
    /** In a title "adult" alone is too common ("Young Adult"); the Portuguese plural/singular still counts. */
    private val titleMarker = Regex("\\badult[oa]s?\\b|xxx|porn|\\+\\s*18\\b|\\b18\\s*\\+")
    private val pinFormat = Regex("\\d{4,12}")

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(ENABLED, enabled).apply()
    }

    fun isAdultCategory(category: String): Boolean = categoryMarker.containsMatchIn(foldKey(category))

    fun isAdultContent(name: String?, category: String?): Boolean =
        isAdultCategory(category.orEmpty()) || titleMarker.containsMatchIn(foldKey(name))

    fun pin(context: Context): String = prefs(context).getString(PIN, "").orEmpty()

    /** Saves the PIN when it is 4 to 12 digits; otherwise saves nothing and returns false. */
    fun setPin(context: Context, pin: String): Boolean {
        if (!pinFormat.matches(pin)) return false
        prefs(context).edit().putString(PIN, pin).apply()
        return true
    }

    fun isPinConfigured(context: Context): Boolean = pinFormat.matches(pin(context))

    fun matchesPin(context: Context, pin: String): Boolean = isPinConfigured(context) && pin == pin(context)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
