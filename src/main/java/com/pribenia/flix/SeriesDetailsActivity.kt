/*
 * Shows one series' seasons and episodes and starts playback of the chosen episode. onCreate reads
 * the extras and shows the header, then fetches the seasons on a worker thread and hands them back
 * to the UI thread. There they fill the season list and open the first season. Picking a season
 * replaces the episodes field, which the episode list's click handler indexes, so that field and
 * the episode adapter must always be built from the same list. play builds the stream URL from the
 * saved session.
 */
package com.pribenia.flix

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import kotlin.concurrent.thread
import okhttp3.Request
import org.json.JSONObject

/**
 * A series' details (extras serie, poster, category, series_id, rating): its seasons and episodes from the IPTV
 * server (player_api get_series_info of the session in prefs "iptv"); an episode opens PlayerActivity, which records
 * the place reached under the series' continue-watching key. The favourite switch marks the series.
 */
class SeriesDetailsActivity : LocalizedActivity() {

    /**
     * The id is never blank (fetch drops such entries), and the extension is "mp4" when the server
     * sends none.
     */
    private class Episode(val id: String, val season: Int, val number: Int, val title: String, val extension: String)

    /**
     * Only seasons that have episodes, in ascending season number; a row of listSeasons is an
     * index into this list.
     */
    private var seasons: List<Pair<Int, List<Episode>>> = emptyList()
    /**
     * The season now shown, in adapter order, so that a row position in listEpisodes picks the
     * matching episode.
     */
    private var episodes: List<Episode> = emptyList()
    /**
     * Empty when the extra is absent; series_id is then sent empty too.
     */
    private lateinit var serie: String
    private lateinit var category: String
    private lateinit var seriesId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_details)
        serie = intent.getStringExtra("serie").orEmpty()
        category = intent.getStringExtra("category").orEmpty()
        seriesId = intent.getStringExtra("series_id").orEmpty()
        showDetailsHeader(serie, intent.getStringExtra("poster"), category, intent.getFloatExtra("rating", 0f), "series", seriesId)
        // Playback here starts only from an episode row.
        findViewById<View>(R.id.btnPlay).visibility = View.GONE
        val status = findViewById<TextView>(R.id.txtStatus)
        status.text = "Carregando episódios..."
        findViewById<ListView>(R.id.listSeasons).setOnItemClickListener { _, _, position, _ -> showSeason(position) }
        findViewById<ListView>(R.id.listEpisodes).setOnItemClickListener { _, _, position, _ -> play(episodes[position]) }
        // Read on the main thread; when it is null the worker throws "sem sessão", which ends up
        // as the failure text below.
        val session = M3UCacheService.savedSession(this)
        thread(name = "series-info", isDaemon = true) {
            val loaded = runCatching { fetch(session ?: error("sem sessão")) }
            runOnUiThread {
                // The fetch may end after the screen has closed; its views are then left alone.
                if (isDestroyed) return@runOnUiThread
                // A failure leaves both lists empty, so a stale season can't be shown.
                seasons = loaded.getOrDefault(emptyList())
                status.text = when {
                    loaded.isFailure -> "Não foi possível carregar os episódios."
                    seasons.isEmpty() -> "Nenhum episódio encontrado."
                    else -> ""
                }
                findViewById<ListView>(R.id.listSeasons).adapter =
                    ArrayAdapter(this, android.R.layout.simple_list_item_activated_1, seasons.map { "Temporada ${it.first}" })
                // Index 0 is the lowest season number, because fetch sorts by number.
                if (seasons.isNotEmpty()) showSeason(0)
            }
        }
    }

    /** The seasons in order, each with its episodes ("episodes": {"1": [{id, episode_num, title, container_extension}]}). */
    private fun fetch(session: M3UCacheService.Session): List<Pair<Int, List<Episode>>> {
        val url = session.url("player_api.php", "action" to "get_series_info", "series_id" to seriesId)
        // Blocking call, made only on the worker thread; a non-2xx answer throws and becomes the
        // failure message in onCreate.
        val body = NetHttp.client.newCall(Request.Builder().url(url).build()).execute().use {
            if (!it.isSuccessful) error("HTTP ${it.code}")
            it.body?.string().orEmpty()
        }
        // With no "episodes" object there are no seasons, shown as "Nenhum episódio encontrado."
        val bySeason = JSONObject(body).optJSONObject("episodes") ?: return emptyList()
        // Keys are season numbers as text: keys "2", "1" and "x" give seasons 1 and 2, and "x" is
        // dropped.
        return bySeason.keys().asSequence().mapNotNull { key ->
            val season = key.trim().toIntOrNull() ?: return@mapNotNull null
            val list = bySeason.optJSONArray(key) ?: return@mapNotNull null
            // An element that is not an object throws, and the whole load then fails.
            season to (0 until list.length()).map { list.getJSONObject(it) }.map {
                Episode(
                    it.optString("id"), season, it.optInt("episode_num"), it.optString("title"),
                    it.optString("container_extension").ifBlank { "mp4" }
                )
            }.filter { it.id.isNotBlank() }
        }.filter { it.second.isNotEmpty() }.sortedBy { it.first }.toList()
    }

    /**
     * The activated row layout makes the checked season stand out.
     */
    private fun showSeason(position: Int) {
        findViewById<ListView>(R.id.listSeasons).setItemChecked(position, true)
        episodes = seasons[position].second
        findViewById<ListView>(R.id.listEpisodes).adapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_1, episodes.map { String.format("E%02d · %s", it.number, it.title) }
        )
    }

    /**
     * Without a saved session, tapping an episode does nothing.
     */
    private fun play(episode: Episode) {
        val session = M3UCacheService.savedSession(this) ?: return
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("title", String.format("%s S%02dE%02d %s", serie, episode.season, episode.number, episode.title).trim())
                .putExtra("url", "${session.base}/series/${session.user}/${session.pass}/${episode.id}.${episode.extension}")
                .putExtra("logo", intent.getStringExtra("poster").orEmpty()).putExtra("isFullScreen", true)
                .putExtra("cw_type", "series").putExtra("cw_key", "SERIE:" + serie.trim() + "|" + category.trim())
                .putExtra("category", category).putExtra("item_id", seriesId)
        )
    }
}
