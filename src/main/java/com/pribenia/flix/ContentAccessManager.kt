package com.pribenia.flix

import android.content.Context
import android.os.Looper
import kotlin.concurrent.thread
import org.json.JSONArray

/**
 * The panel's access rules for movie and series categories. With no rules everything is allowed.
 *
 * The panel is asked with api_action content_rules and the device's mac (PainelApi.post) and answers, when it has
 * rules for the device:
 *   {"status":"ok","blocked_movie_categories":["Terror",…],"blocked_series_categories":["Anime",…]}
 * Category names match case- and accent-insensitively. Any other answer, or an error, keeps the saved rules.
 * Saved in prefs "content_access_rules": blocked_movie_categories and blocked_series_categories (JSON arrays as
 * text) and updated_at (ms). The panel is asked once per process, and again after invalidateCache.
 */
object ContentAccessManager {

    private const val PREFS = "content_access_rules"
    private const val MOVIES = "blocked_movie_categories"
    private const val SERIES = "blocked_series_categories"

    @Volatile private var blockedMovies: Set<String>? = null
    @Volatile private var blockedSeries: Set<String> = emptySet()
    @Volatile private var fetched = false

    /** ensureLoaded off the main thread. */
    fun warm(context: Context) {
        if (blockedMovies != null && fetched) return
        val app = context.applicationContext ?: context
        thread(name = "content-access", isDaemon = true) { runCatching { ensureLoaded(app) } }
    }

    /** Loads the saved rules and, when not fetched since the start or the last invalidateCache, asks the panel
     *  (in the background when called on the main thread). */
    fun ensureLoaded(context: Context) {
        if (blockedMovies == null) loadSaved(context)
        if (fetched) return
        fetched = true
        val app = context.applicationContext ?: context
        if (Looper.myLooper() != Looper.getMainLooper()) fetch(app)
        else thread(name = "content-access", isDaemon = true) { fetch(app) }
    }

    fun invalidateCache() {
        blockedMovies = null
        fetched = false
    }

    fun isMovieCategoryAllowed(context: Context, category: String): Boolean = foldKey(category) !in movies(context)

    fun isSeriesCategoryAllowed(context: Context, category: String): Boolean {
        movies(context)
        return foldKey(category) !in blockedSeries
    }

    fun filterMovies(context: Context, items: List<MovieItem>): List<MovieItem> {
        val blocked = movies(context)
        return if (blocked.isEmpty()) items else items.filter { foldKey(it.category) !in blocked }
    }

    fun filterSeries(context: Context, items: List<SeriesItem>): List<SeriesItem> {
        movies(context)
        val blocked = blockedSeries
        return if (blocked.isEmpty()) items else items.filter { foldKey(it.category) !in blocked }
    }

    private fun movies(context: Context): Set<String> = blockedMovies ?: loadSaved(context)

    @Synchronized
    private fun loadSaved(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        fun keys(key: String) = runCatching {
            val array = JSONArray(prefs.getString(key, "[]") ?: "[]")
            (0 until array.length()).map { foldKey(array.optString(it)) }.filter { it.isNotEmpty() }.toSet()
        }.getOrDefault(emptySet())
        blockedSeries = keys(SERIES)
        return keys(MOVIES).also { blockedMovies = it }
    }

    private fun fetch(context: Context) {
        try {
            val mac = MacPanelSync.preferredDeviceMac(context, DeviceIdentity.normalizedMac(context))
            if (mac.isBlank()) return
            val json = PainelApi.post(context, "content_rules", "mac" to mac) ?: return
            if (json.optString("status") != "ok") return
            synchronized(this) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(MOVIES, (json.optJSONArray(MOVIES) ?: JSONArray()).toString())
                    .putString(SERIES, (json.optJSONArray(SERIES) ?: JSONArray()).toString())
                    .putLong("updated_at", System.currentTimeMillis())
                    .commit()
                loadSaved(context)
            }
        } catch (_: Exception) {
        }
    }
}
