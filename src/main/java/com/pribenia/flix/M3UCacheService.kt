package com.pribenia.flix

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Downloads the catalogue of the server saved in prefs "iptv" (host, user, pass) from its player_api: live, movie
 * and series categories and streams, stored through IPTVRepo. Progress goes to prefs "iptv" as LoginActivity's
 * loader reads it: download_running, download_percent, download_phase (download_live_cat … index_series, then
 * "done"), download_error on failure; cache_pronto, arquivos_prontos and last_auto_update_success at the end. Then
 * it fetches the EPG (EPGCacheService.fetch).
 *
 * requestStart begins the download thread itself and starts the service, which keeps the process while it runs;
 * the thread stops the service when it ends. Stopping the service (LoginActivity before it wipes a session)
 * cancels the download: it stores nothing more.
 */
class M3UCacheService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!isRunning()) stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        cancel(applicationContext)
        super.onDestroy()
    }

    /** The Xtream account saved by the login. */
    data class Session(val base: String, val user: String, val pass: String) {
        fun url(path: String, vararg query: Pair<String, String>): HttpUrl {
            val builder = "$base/$path".toHttpUrlOrNull()?.newBuilder() ?: throw IOException("DNS inválido: $base")
            builder.addQueryParameter("username", user).addQueryParameter("password", pass)
            query.forEach { (k, v) -> builder.addQueryParameter(k, v) }
            return builder.build()
        }
    }

    private class Cancelled : Exception()

    companion object {
        const val EXTRA_PRESERVE = "preserve_existing_cache"

        private var generation = 0
        private var running = false
        private var runningSession: Session? = null

        internal val client: OkHttpClient by lazy { NetHttp.client.newBuilder().readTimeout(90, TimeUnit.SECONDS).build() }

        /** The session in prefs "iptv", or null when host, user or pass is missing. */
        fun savedSession(context: Context): Session? {
            val prefs = context.getSharedPreferences("iptv", Context.MODE_PRIVATE)
            val host = prefs.getString("host", "")?.trim()?.trimEnd('/').orEmpty()
            val user = prefs.getString("user", "")?.trim().orEmpty()
            val pass = prefs.getString("pass", "")?.trim().orEmpty()
            return if (host.isBlank() || user.isBlank() || pass.isBlank()) null else Session(host, user, pass)
        }

        /** True when the download was started. */
        fun requestStart(
            context: Context,
            force: Boolean = false,
            preserveExistingCache: Boolean = false,
            configure: (Intent) -> Unit = {}
        ): Boolean {
            val app = context.applicationContext ?: context
            val intent = Intent(app, M3UCacheService::class.java).putExtra(EXTRA_PRESERVE, preserveExistingCache)
            configure(intent)
            if (!begin(app, intent.getBooleanExtra(EXTRA_PRESERVE, preserveExistingCache), force)) return false
            runCatching { app.startService(intent) }
            return true
        }

        @Synchronized
        private fun isRunning() = running

        /**
         * Starts a download unless one runs for the same session (and [force] is false) or no session is saved.
         * The old catalogue stays until the new one replaces it when [preserve] is set or the saved catalogue is
         * complete (cache_pronto); otherwise it is wiped first (favourites and continue-watching stay).
         */
        @Synchronized
        private fun begin(app: Context, preserve: Boolean, force: Boolean): Boolean {
            val session = savedSession(app) ?: return false
            if (running && !force && runningSession == session) return false
            val prefs = app.getSharedPreferences("iptv", Context.MODE_PRIVATE)
            val keep = preserve || prefs.getBoolean("cache_pronto", false)
            val gen = ++generation
            running = true
            runningSession = session
            prefs.edit()
                .putBoolean("download_running", true)
                .putInt("download_percent", 0)
                .putString("download_phase", "download_live_cat")
                .remove("download_error")
                .apply()
            thread(name = "m3u-cache", isDaemon = true) { download(app, gen, session, keep) }
            return true
        }

        @Synchronized
        private fun cancel(app: Context) {
            if (!running) return
            generation++
            running = false
            app.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit()
                .putBoolean("download_running", false).putString("download_phase", "").apply()
        }

        @Synchronized
        private fun isCurrent(gen: Int) = generation == gen

        private fun download(app: Context, gen: Int, s: Session, keep: Boolean) {
            val prefs = app.getSharedPreferences("iptv", Context.MODE_PRIVATE)
            val repo = IPTVRepo(app)
            // A newer download, a stopped service or another saved session (a new login) cancels this one.
            fun step(phase: String, percent: Int) {
                if (!isCurrent(gen) || savedSession(app) != s) throw Cancelled()
                prefs.edit().putString("download_phase", phase).putInt("download_percent", percent).apply()
            }
            try {
                if (!keep) {
                    repo.clearCatalogue()
                    prefs.edit().putBoolean("cache_pronto", false).putBoolean("arquivos_prontos", false).apply()
                }
                // One section: categories, then streams, in three phases from [percent]; the streams come with
                // their category's name.
                fun section(phases: List<String>, percent: Int, categoriesAction: String, streamsAction: String):
                    Pair<List<String>, List<Pair<JSONObject, String>>> {
                    step(phases[0], percent)
                    val cats = categories(s, categoriesAction)
                    step(phases[1], percent + 10)
                    val streams = objects(s, streamsAction)
                    step(phases[2], percent + 20)
                    return cats.values.distinct() to streams.map { it to cats[it.optString("category_id")].orEmpty() }
                }

                val (liveCats, live) = section(LIVE_PHASES, 5, "get_live_categories", "get_live_streams")
                repo.saveLive(liveCats, live.map { (o, category) ->
                    val id = o.optString("stream_id")
                    val url = "${s.base}/live/${s.user}/${s.pass}/$id.ts"
                    LiveChannel(o.optString("name"), url, logo(o, "stream_icon"), id, category, o.optString("epg_channel_id"))
                })
                val (vodCats, vod) = section(VOD_PHASES, 35, "get_vod_categories", "get_vod_streams")
                repo.saveMovies(vodCats, vod.map { (o, category) ->
                    val id = o.optString("stream_id")
                    val ext = o.optString("container_extension").ifBlank { "mp4" }
                    val url = "${s.base}/movie/${s.user}/${s.pass}/$id.$ext"
                    MovieItem(o.optString("name"), url, logo(o, "stream_icon"), id, category, rating(o))
                })
                val (seriesCats, series) = section(SERIES_PHASES, 65, "get_series_categories", "get_series")
                repo.saveSeries(seriesCats, series.map { (o, category) ->
                    SeriesItem(o.optString("name"), category, logo(o, "cover"), o.optString("series_id"), rating(o))
                })

                step("done", 100)
                synchronized(this) {
                    if (!isCurrent(gen)) throw Cancelled()
                    running = false
                    prefs.edit()
                        .putBoolean("cache_pronto", true)
                        .putBoolean("arquivos_prontos", true)
                        .putBoolean("download_running", false)
                        .putLong("last_auto_update_success", System.currentTimeMillis())
                        .apply()
                }
                runCatching { EPGCacheService.fetch(app) }
            } catch (_: Cancelled) {
            } catch (e: Exception) {
                synchronized(this) {
                    if (isCurrent(gen)) {
                        prefs.edit()
                            .putString("download_error", e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName)
                            .putBoolean("download_running", false)
                            .putString("download_phase", "")
                            .apply()
                    }
                }
            } finally {
                val stop = synchronized(this) {
                    isCurrent(gen).also { if (it) running = false }
                }
                if (stop) runCatching { app.stopService(Intent(app, M3UCacheService::class.java)) }
            }
        }

        private val LIVE_PHASES = listOf("download_live_cat", "download_live", "index_live")
        private val VOD_PHASES = listOf("download_vod_cat", "download_vod", "index_movies")
        private val SERIES_PHASES = listOf("download_series_cat", "download_series", "index_series")

        private fun rating(o: JSONObject): Float? = o.optString("rating").toFloatOrNull()

        private fun logo(o: JSONObject, key: String): String? = o.optString(key).takeIf { it.isNotBlank() && it != "null" }

        /** category_id → category_name, in the server's order. */
        private fun categories(s: Session, action: String): Map<String, String> =
            objects(s, action).associate { it.optString("category_id") to it.optString("category_name").trim() }

        private fun objects(s: Session, action: String): List<JSONObject> {
            val body = client.newCall(Request.Builder().url(s.url("player_api.php", "action" to action)).build())
                .execute().use { r: Response ->
                    if (!r.isSuccessful) throw IOException("HTTP ${r.code} em $action")
                    r.body?.string().orEmpty().trim()
                }
            val array = when {
                body.startsWith("[") -> JSONArray(body)
                body.isEmpty() || body == "{}" -> JSONArray()
                else -> throw IOException("Resposta inesperada em $action")
            }
            return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        }
    }
}
