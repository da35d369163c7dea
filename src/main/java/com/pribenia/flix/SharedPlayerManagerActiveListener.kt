/*
 * Routes Media3 player events into SharedPlayerManager's shared playback state: the loading
 * overlay, heartbeat reports, EPG refreshes for the current channel name and error recovery. Every
 * handler reads and writes SharedPlayerManager's fields directly, and the listener keeps no state
 * of its own. Deferred work is tagged with the playGeneration value read when it was scheduled.
 * This lets the delayed retry detect that a newer playback has started since. On an error, a
 * P2P-to-direct fallback is tried first. Otherwise a delayed re-prepare of currentUrl follows,
 * spaced further apart when errors arrive close together.
 */
package com.pribenia.flix

import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.pribenia.flix.SharedPlayerManager.activePlaybackUrl
import com.pribenia.flix.SharedPlayerManager.activePlaybackUsesP2P
import com.pribenia.flix.SharedPlayerManager.activePlayer
import com.pribenia.flix.SharedPlayerManager.appContextSafe
import com.pribenia.flix.SharedPlayerManager.attachedView
import com.pribenia.flix.SharedPlayerManager.buildMediaItem
import com.pribenia.flix.SharedPlayerManager.currentName
import com.pribenia.flix.SharedPlayerManager.currentUrl
import com.pribenia.flix.SharedPlayerManager.ensureVideoSurface
import com.pribenia.flix.SharedPlayerManager.fallbackFromP2PToDirect
import com.pribenia.flix.SharedPlayerManager.hideLoading
import com.pribenia.flix.SharedPlayerManager.lastPlaybackErrorAt
import com.pribenia.flix.SharedPlayerManager.mainHandler
import com.pribenia.flix.SharedPlayerManager.playGeneration
import com.pribenia.flix.SharedPlayerManager.prepareWarmForNeighbors
import com.pribenia.flix.SharedPlayerManager.refreshEpgNowAsync
import com.pribenia.flix.SharedPlayerManager.renderedFirstFrameGeneration
import com.pribenia.flix.SharedPlayerManager.scheduleLoadingFailsafe
import com.pribenia.flix.SharedPlayerManager.schedulePlaybackNudge
import com.pribenia.flix.SharedPlayerManager.sendHeartbeat
import com.pribenia.flix.SharedPlayerManager.sendHeartbeatStopped
import com.pribenia.flix.SharedPlayerManager.showLoading
import com.pribenia.flix.SharedPlayerManager.startHeartbeatLoop
import com.pribenia.flix.SharedPlayerManager.surfaceGuardAttemptGeneration

internal class SharedPlayerManagerActiveListener() : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            // Buffering shows the overlay and schedules a playback nudge tagged with the current
            // generation.
            Player.STATE_BUFFERING -> {
                showLoading("buffering")
                schedulePlaybackNudge(playGeneration.get())
            }
            Player.STATE_READY -> {
                hideLoading()
                attachedView?.let { playerView ->
                    ensureVideoSurface(
                        playerView.context,
                        playerView,
                        false
                    )
                }
                prepareWarmForNeighbors(appContextSafe)
                if (currentName.isNotBlank()) {
                    refreshEpgNowAsync(currentName)
                }
                // A failure while hiding the controller is ignored, so the heartbeat below is
                // still sent.
                try {
                    attachedView?.hideController()
                } catch (_: Exception) {
                }
                sendHeartbeat()
            }
            Player.STATE_ENDED -> {
                hideLoading()
                sendHeartbeatStopped()
            }
            // Idle leaves the overlay unchanged here and only schedules a failsafe for the current
            // generation.
            Player.STATE_IDLE -> {
                scheduleLoadingFailsafe(playGeneration.get())
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            hideLoading()
            startHeartbeatLoop()
            if (currentName.isNotBlank()) {
                refreshEpgNowAsync(currentName)
            }
            sendHeartbeat()
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Any pause or stop request, whatever its reason code, reports a stopped heartbeat.
        if (!playWhenReady) {
            sendHeartbeatStopped()
        }
    }

    override fun onRenderedFirstFrame() {
        // Records the generation of the playback that has drawn its first frame.
        renderedFirstFrameGeneration = playGeneration.get()
        surfaceGuardAttemptGeneration = -1
        hideLoading()
        try {
            attachedView?.hideController()
        } catch (_: Exception) {
        }
        if (currentName.isNotBlank()) {
            refreshEpgNowAsync(currentName)
        }
        sendHeartbeat()
    }

    override fun onPlayerError(error: PlaybackException) {
        val now = SystemClock.elapsedRealtime()
        val gen = playGeneration.get()
        showLoading("reconnect")
        val playerNow = activePlayer
        // A successful P2P-to-direct fallback replaces the delayed retry. Only the error time is
        // recorded, and the nudge and failsafe are scheduled for this generation.
        if (playerNow != null && fallbackFromP2PToDirect(playerNow, gen)) {
            lastPlaybackErrorAt = now
            schedulePlaybackNudge(gen)
            scheduleLoadingFailsafe(gen)
            return
        }
        // Back-off grows when errors cluster. An error 500 ms after the previous one waits 2500
        // ms, one 2000 ms after waits 1500 ms, and one 5000 ms after waits 800 ms.
        val retryDelayMs = when {
            (now - lastPlaybackErrorAt) < 800L -> 2500L
            (now - lastPlaybackErrorAt) < 3000L -> 1500L
            else -> 800L
        }
        lastPlaybackErrorAt = now
        mainHandler.postDelayed({
            // The retry is dropped if another playback has started during the delay.
            if (gen != playGeneration.get()) return@postDelayed
            try {
                val p = activePlayer
                if (p != null) {
                    // A blank currentUrl ends the retry without replaying anything.
                    val url = currentUrl.takeIf { it.isNotBlank() } ?: return@postDelayed
                    val existingUri = runCatching { p.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty() }.getOrDefault("")
                    // Only rebuild the MediaItem if it's missing or points at a different URL.
                    if (p.currentMediaItem == null || existingUri != url) {
                        // The replacement item uses the plain URL, so the active-playback fields
                        // are updated to record that no P2P is in use.
                        p.stop()
                        p.clearMediaItems()
                        p.setMediaItem(buildMediaItem(url), true)
                        activePlaybackUrl = url
                        activePlaybackUsesP2P = false
                    }
                    // Prepare and play run in both cases; a matching item is reused as it is.
                    p.prepare()
                    p.playWhenReady = true
                    p.play()
                }
                if (currentName.isNotBlank()) {
                    refreshEpgNowAsync(currentName)
                }
                sendHeartbeat()
            } catch (_: Exception) {
                // Any failure during the retry hides the overlay instead of leaving it shown.
                hideLoading()
            }
        }, retryDelayMs)
    }
}
