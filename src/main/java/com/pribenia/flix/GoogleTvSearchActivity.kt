/*
 * Searches the local catalogue as the user types and opens the chosen result. Each text change
 * cancels pending work and schedules search after a 300 ms pause. search runs IPTVRepo's query on
 * a background thread, filters the result through ContentAccessManager and AdultContentManager,
 * and posts the list back only if its text is still the current query. results holds the shown
 * items in list order, so a clicked position maps straight to its item.
 */
package com.pribenia.flix

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import kotlin.concurrent.thread

/**
 * Search of the local catalogue (extra tab = "movies" or "series"): names and categories that contain the typed
 * text, without what the access rules block and without adult items (those open only through their PIN-locked
 * category). A result opens its details screen with the extras that the Movies and Series screens send.
 */
class GoogleTvSearchActivity : LocalizedActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private var series = false
    /**
     * Holds either only MovieItem or only SeriesItem, matching the rows in the list.
     */
    private var results: List<Any> = emptyList()
    /**
     * The latest requested text; a background search that finishes for other text is dropped.
     */
    private var query = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        series = intent.getStringExtra("tab") == "series"
        val input = findViewById<EditText>(R.id.inputSearch)
        input.hint = if (series) "Buscar séries" else "Buscar filmes"
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Dropping every pending callback means only the last change within 300 ms runs a
                // search.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({ search(s.toString().trim()) }, 300)
            }
        })
        findViewById<ListView>(R.id.listResults).setOnItemClickListener { _, _, position, _ -> open(position) }
        input.requestFocus()
    }

    override fun onDestroy() {
        // Stops a delayed search from running after the screen is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun search(text: String) {
        // This is set before the length check, so a search still running for older text is
        // discarded even when the new text is too short.
        query = text
        val status = findViewById<TextView>(R.id.txtSearchStatus)
        // Empty or one-character text clears the list without querying the database.
        if (text.length < 2) {
            show(emptyList(), "")
            return
        }
        status.text = "Buscando..."
        thread(name = "search", isDaemon = true) {
            val repo = IPTVRepo(this)
            // Any failure in the query or the filtering shows as an empty result.
            val found: List<Any> = runCatching {
                if (series) {
                    ContentAccessManager.filterSeries(this, repo.searchSeries(text))
                        .filterNot { AdultContentManager.isAdultContent(it.nome, it.category) }
                } else {
                    ContentAccessManager.filterMovies(this, repo.searchMovies(text))
                        .filterNot { AdultContentManager.isAdultContent(it.nome, it.category) }
                }
            }.getOrDefault(emptyList())
            runOnUiThread {
                // isDestroyed keeps a late result from touching the views of a finished activity.
                if (text == query && !isDestroyed) show(found, if (found.isEmpty()) "Nada encontrado" else "Resultados: ${found.size}")
            }
        }
    }

    private fun show(found: List<Any>, message: String) {
        results = found
        findViewById<TextView>(R.id.txtSearchStatus).text = message
        val labels = found.map {
            // Anything that is not a MovieItem is cast to SeriesItem, because one search returns a
            // single type.
            if (it is MovieItem) "${it.nome.orEmpty()}  ·  ${it.category.orEmpty()}" else "${(it as SeriesItem).nome}  ·  ${it.category}"
        }
        findViewById<ListView>(R.id.listResults).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
    }

    private fun open(position: Int) {
        val item = results.getOrNull(position) ?: return
        // A movie's id goes out as both movie_id and stream_id, and a rating is added only when it
        // is above zero.
        val intent = if (item is MovieItem) {
            Intent(this, MovieDetailsActivity::class.java)
                .putExtra("title", item.nome.orEmpty()).putExtra("url", item.url.orEmpty()).putExtra("logo", item.logo.orEmpty())
                .putExtra("movie_id", item.movieId.orEmpty()).putExtra("stream_id", item.movieId.orEmpty())
                .putExtra("movie_pos", position).putExtra("category", item.category.orEmpty())
                .also { i -> item.tmdb_rating?.takeIf { it > 0f }?.let { i.putExtra("rating", it) } }
        } else {
            val serie = item as SeriesItem
            Intent(this, SeriesDetailsActivity::class.java)
                .putExtra("serie", serie.nome).putExtra("poster", serie.logo).putExtra("category", serie.category)
                .putExtra("series_id", serie.seriesId)
                .also { i -> serie.tmdb_rating?.takeIf { it > 0f }?.let { i.putExtra("rating", it) } }
        }
        startActivity(intent)
    }
}
