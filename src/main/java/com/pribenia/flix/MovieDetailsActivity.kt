/*
 * Shows a movie's header from the launching intent and starts its playback, while
 * showDetailsHeader serves other details screens too. The Play extras give PlayerActivity the
 * movie URL as its continue-watching key, with type "movie" and the movie id, so the saved place
 * can be found again. The favourite state is read and written off the main thread.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import java.util.Locale
import kotlin.concurrent.thread

/**
 * A movie's details (extras title, url, logo, movie_id, stream_id, movie_pos, category, rating): Play opens
 * PlayerActivity, which records the place reached under the movie's URL; the favourite switch marks the movie for
 * the Movies screen's "⭐ Favoritos".
 */
class MovieDetailsActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.details_header)
        val title = intent.getStringExtra("title").orEmpty()
        val url = intent.getStringExtra("url").orEmpty()
        val logo = intent.getStringExtra("logo")
        val movieId = intent.getStringExtra("movie_id").orEmpty()
        val category = intent.getStringExtra("category").orEmpty()
        // The movie id is the favourite key, so a movie without one gets no favourite switch.
        showDetailsHeader(title, logo, category, intent.getFloatExtra("rating", 0f), "movie", movieId)
        findViewById<View>(R.id.btnPlay).setOnClickListener {
            startActivity(
                Intent(this, PlayerActivity::class.java)
                    .putExtra("title", title).putExtra("url", url).putExtra("logo", logo.orEmpty()).putExtra("isFullScreen", true)
                    .putExtra("cw_type", "movie").putExtra("cw_key", url).putExtra("category", category).putExtra("item_id", movieId)
            )
        }
        // Gives Play the first focus for key navigation.
        findViewById<View>(R.id.btnPlay).requestFocus()
    }
}

/** The details screens' header (res/layout/details_header.xml) and its favourite switch of ([type], [key]). */
internal fun Activity.showDetailsHeader(title: String, poster: String?, category: String, rating: Float, type: String, key: String) {
    Glide.with(this).load(poster).apply(posterOptions(this)).into(findViewById<ImageView>(R.id.imgPoster))
    findViewById<TextView>(R.id.txtTitle).text = title
    findViewById<TextView>(R.id.txtCategory).text = category
    // A rating of 0 or less, as when the extra is missing, leaves the text empty; 7.25 shows as "★
    // 7,3" in the Brazilian locale.
    findViewById<TextView>(R.id.txtRating).text = if (rating > 0f) String.format(Locale("pt", "BR"), "★ %.1f", rating) else ""
    val button = findViewById<Button>(R.id.btnFavorite)
    if (key.isBlank()) {
        button.visibility = View.GONE
        return
    }
    val repo = IPTVRepo(this)
    // The label shows "not favourite" until the saved state comes back from the background read.
    var favorite = false
    fun show(value: Boolean) {
        favorite = value
        button.text = if (value) "★ Remover dos favoritos" else "☆ Adicionar aos favoritos"
    }
    show(false)
    // isFavorite runs on its own thread, and the label is updated back on the main thread.
    thread(name = "favorite") { val saved = repo.isFavorite(type, key); runOnUiThread { show(saved) } }
    button.setOnClickListener {
        // Toggles from the state shown on screen and writes the new value on its own thread.
        val value = !favorite
        show(value)
        thread(name = "favorite") { repo.setFavorite(type, key, value) }
    }
}
