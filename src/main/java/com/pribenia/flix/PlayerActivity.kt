package com.pribenia.flix

import android.os.Bundle
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import kotlin.concurrent.thread

/**
 * Plays a movie or an episode (extras title, url, logo; optional cw_type, cw_key, category, item_id) through
 * SharedPlayerManager, and records the place reached in continue-watching once playback has started and again when
 * the screen is left.
 */
class PlayerActivity : LocalizedActivity() {

    private lateinit var playerView: PlayerView
    private var started = false

    private val startWatcher = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying && !started) {
                started = true
                saveContinueWatching()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        playerView = findViewById(R.id.playerView)
        val title = intent.getStringExtra("title").orEmpty()
        findViewById<TextView>(R.id.txtTitulo).text = title
        SharedPlayerManager.loadingView = findViewById(R.id.txtLoading)
        SharedPlayerManager.play(this, playerView, title, intent.getStringExtra("url").orEmpty())
        SharedPlayerManager.activePlayer?.addListener(startWatcher)
        playerView.requestFocus()
    }

    override fun onPause() {
        super.onPause()
        if (started) saveContinueWatching()
    }

    override fun onBackPressed() {
        if (started) saveContinueWatching()
        started = false
        SharedPlayerManager.stop()
        finish()
    }

    override fun onDestroy() {
        SharedPlayerManager.activePlayer?.removeListener(startWatcher)
        SharedPlayerManager.release(playerView)
        super.onDestroy()
    }

    /** Reads the place on the main thread and writes it off it. */
    private fun saveContinueWatching() {
        val player = SharedPlayerManager.activePlayer ?: return
        val position = player.currentPosition.coerceAtLeast(0L)
        val duration = player.duration.coerceAtLeast(0L)
        val url = intent.getStringExtra("url").orEmpty()
        if (url.isBlank()) return
        val app = applicationContext
        val type = intent.getStringExtra("cw_type")?.takeIf { it.isNotBlank() } ?: "movie"
        val key = intent.getStringExtra("cw_key")?.takeIf { it.isNotBlank() } ?: url
        val title = intent.getStringExtra("title").orEmpty()
        val logo = intent.getStringExtra("logo")?.takeIf { it.isNotBlank() }
        val category = intent.getStringExtra("category")
        val itemId = intent.getStringExtra("item_id")
        thread(name = "continue-watching", isDaemon = true) {
            runCatching {
                val repo = IPTVRepo(app)
                // Continuar assistindo opens a movie with no category or id: those of its entry stay.
                val old = if (type == "movie") repo.listContinueWatchingMovies().firstOrNull { it.url == key } else null
                repo.saveContinueWatching(
                    type, key, title, url, logo, category ?: old?.category, itemId ?: old?.movieId, position, duration
                )
            }
        }
    }
}
