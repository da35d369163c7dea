package com.pribenia.flix

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.util.concurrent.atomic.AtomicInteger

object SharedPlayerManager {

    /** One programme of a channel's guide; times are epoch milliseconds. */
    data class EPGItem(
        val title: String,
        val startTime: Long,
        val endTime: Long
    )

    @Volatile var activePlayer: Player? = null
    @Volatile var attachedView: PlayerView? = null
    @Volatile var appContextSafe: Context? = null

    /** Bumped for every new playback; delayed work tagged with an older value is dropped. */
    val playGeneration = AtomicInteger(0)
    @Volatile var renderedFirstFrameGeneration: Int = -1
    @Volatile var surfaceGuardAttemptGeneration: Int = -1
    @Volatile var lastPlaybackErrorAt: Long = 0L

    @Volatile var currentName: String = ""
    @Volatile var currentUrl: String = ""
    @Volatile var activePlaybackUrl: String = ""
    @Volatile var activePlaybackUsesP2P: Boolean = false

    val mainHandler = Handler(Looper.getMainLooper())

    fun buildMediaItem(url: String): MediaItem = MediaItem.fromUri(url)

    fun ensureVideoSurface(context: Context, playerView: PlayerView, force: Boolean) {
    }

    fun fallbackFromP2PToDirect(player: Player, generation: Int): Boolean = false

    fun showLoading(reason: String) {
    }

    fun hideLoading() {
    }

    fun schedulePlaybackNudge(generation: Int) {
    }

    fun scheduleLoadingFailsafe(generation: Int) {
    }

    fun prepareWarmForNeighbors(context: Context?) {
    }

    fun refreshEpgNowAsync(channelName: String) {
    }

    fun sendHeartbeat() {
    }

    fun sendHeartbeatStopped() {
    }

    fun startHeartbeatLoop() {
    }
}
