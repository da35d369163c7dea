package com.pribenia.flix

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Xml
import android.view.View
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.xmlpull.v1.XmlPullParser

/**
 * The one player of the app. PlayerActivity and LiveActivity hand in their PlayerView and loading text and call play;
 * SharedPlayerManagerActiveListener, registered on the player, drives the loading text, the heartbeats, the EPG
 * refresh and the retries. Everything that touches the player or the views runs on the main thread.
 */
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

    /** The activity's loading text; shown while the player buffers or reconnects. */
    @Volatile var loadingView: TextView? = null

    /** Called on the main thread with the current channel's programme on air now (null: none in the guide). */
    @Volatile var epgListener: ((EPGItem?) -> Unit)? = null

    /** The stream URLs of the channels beside the current one (set by LiveActivity). */
    @Volatile var neighborUrls: List<String> = emptyList()

    /** Bumped for every new playback; delayed work tagged with an older value is dropped. */
    val playGeneration = AtomicInteger(0)
    @Volatile var renderedFirstFrameGeneration: Int = -1
    @Volatile var surfaceGuardAttemptGeneration: Int = -1
    @Volatile var lastPlaybackErrorAt: Long = 0L

    @Volatile var currentName: String = ""
    @Volatile var currentUrl: String = ""
    @Volatile var currentEpgChannelId: String = ""
    @Volatile var activePlaybackUrl: String = ""
    @Volatile var activePlaybackUsesP2P: Boolean = false

    val mainHandler = Handler(Looper.getMainLooper())

    private const val NUDGE_DELAY_MS = 8_000L
    private const val FAILSAFE_DELAY_MS = 15_000L
    private const val HEARTBEAT_INTERVAL_MS = 60_000L

    private val heartbeatTick = object : Runnable {
        override fun run() {
            if (activePlayer?.isPlaying != true) return
            sendHeartbeat()
            mainHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
        }
    }

    /** Plays [url] in [playerView] as a new playback and returns its generation. Main thread. */
    fun play(context: Context, playerView: PlayerView, name: String, url: String, epgChannelId: String? = null): Int {
        val app = context.applicationContext
        appContextSafe = app
        val player = activePlayer ?: ExoPlayer.Builder(app).build().also {
            it.addListener(SharedPlayerManagerActiveListener())
            activePlayer = it
        }
        if (attachedView !== playerView) attachedView?.player = null
        attachedView = playerView
        playerView.player = player
        val gen = playGeneration.incrementAndGet()
        currentName = name
        currentUrl = url
        currentEpgChannelId = epgChannelId.orEmpty()
        val node = AppConfig.p2pNodeUrl(app)
        val key = AppConfig.p2pNodeKey(app)
        activePlaybackUsesP2P = node.isNotBlank() && key.isNotBlank()
        // Through the P2P node, in this plain form: <node>/stream?key=<key>&url=<the direct URL, URL-encoded>.
        activePlaybackUrl = if (activePlaybackUsesP2P) "$node/stream?key=${enc(key)}&url=${enc(url)}" else url
        showLoading("start")
        player.stop()
        player.clearMediaItems()
        player.setMediaItem(buildMediaItem(activePlaybackUrl), true)
        player.prepare()
        player.playWhenReady = true
        return gen
    }

    /** Ends the current playback (the player stays for the next one). */
    fun stop() {
        playGeneration.incrementAndGet()
        mainHandler.removeCallbacks(heartbeatTick)
        activePlayer?.run {
            playWhenReady = false
            stop()
            clearMediaItems()
        }
        hideLoading()
    }

    /** Stops and frees the player, unless another view than [playerView] has taken it meanwhile. */
    fun release(playerView: PlayerView? = null) {
        if (playerView != null && attachedView !== playerView) return
        stop()
        activePlayer?.release()
        activePlayer = null
        attachedView?.player = null
        attachedView = null
        loadingView = null
        epgListener = null
    }

    fun buildMediaItem(url: String): MediaItem = MediaItem.fromUri(url)

    /** Binds the player to the view once per playback (again when [force]), until the first frame shows. */
    fun ensureVideoSurface(context: Context, playerView: PlayerView, force: Boolean) {
        val gen = playGeneration.get()
        if (!force && (renderedFirstFrameGeneration == gen || surfaceGuardAttemptGeneration == gen)) return
        surfaceGuardAttemptGeneration = gen
        if (force || playerView.player !== activePlayer) {
            playerView.player = null
            playerView.player = activePlayer
        }
    }

    /** Plays the direct URL instead of the P2P node's; false when not on P2P or [generation] is not current. */
    fun fallbackFromP2PToDirect(player: Player, generation: Int): Boolean {
        if (generation != playGeneration.get() || !activePlaybackUsesP2P || currentUrl.isBlank()) return false
        activePlaybackUrl = currentUrl
        activePlaybackUsesP2P = false
        player.setMediaItem(buildMediaItem(currentUrl), true)
        player.prepare()
        player.play()
        return true
    }

    /** "reconnect" shows "Reconectando...", any other reason "Carregando...". */
    fun showLoading(reason: String) = onMain {
        loadingView?.apply {
            text = if (reason == "reconnect") "Reconectando..." else "Carregando..."
            visibility = View.VISIBLE
        }
    }

    fun hideLoading() = onMain { loadingView?.visibility = View.GONE }

    /** Re-prepares the playback of [generation] if it is still buffering after a while. */
    fun schedulePlaybackNudge(generation: Int) {
        mainHandler.postDelayed({ restartIfStalled(generation, Player.STATE_BUFFERING) }, NUDGE_DELAY_MS)
    }

    /** Re-prepares the playback of [generation] if it is idle (neither playing nor opening) after a while. */
    fun scheduleLoadingFailsafe(generation: Int) {
        mainHandler.postDelayed({ restartIfStalled(generation, Player.STATE_IDLE) }, FAILSAFE_DELAY_MS)
    }

    private fun restartIfStalled(generation: Int, stalledState: Int) {
        val p = activePlayer ?: return
        if (generation != playGeneration.get() || p.currentMediaItem == null) return
        if (p.isPlaying) {
            hideLoading()
            return
        }
        if (p.playbackState != stalledState) return
        p.stop()
        p.prepare()
        p.play()
    }

    /** Looks up the neighbours' hosts off the main thread, so that zapping to them starts sooner. */
    fun prepareWarmForNeighbors(context: Context?) {
        if (context == null) return
        val hosts = neighborUrls.mapNotNull { it.toHttpUrlOrNull()?.host }.distinct()
        if (hosts.isEmpty()) return
        thread(name = "player-warm", isDaemon = true) {
            hosts.forEach { runCatching { NetHttp.client.dns.lookup(it) } }
        }
    }

    // ---- EPG ----

    /** Reads the current channel's guide off the main thread and hands epgListener the programme on air now. */
    fun refreshEpgNowAsync(channelName: String) {
        val ctx = appContextSafe ?: return
        val channelId = currentEpgChannelId
        thread(name = "epg-now", isDaemon = true) {
            val now = System.currentTimeMillis()
            val item = runCatching { epgItems(ctx, channelId) }.getOrDefault(emptyList())
                .firstOrNull { now >= it.startTime && now < it.endTime }
            mainHandler.post {
                if (currentName == channelName && currentEpgChannelId == channelId) epgListener?.invoke(item)
            }
        }
    }

    /** The channel's programmes from EPGCacheService's XMLTV file, by start time. */
    private fun epgItems(context: Context, channelId: String): List<EPGItem> {
        val file = File(EPGCacheService.epgDir(context), EPGCacheService.EPG_FILE)
        if (channelId.isBlank() || !file.exists()) return emptyList()
        val items = mutableListOf<EPGItem>()
        file.inputStream().buffered().use { input ->
            val parser = Xml.newPullParser().apply { setInput(input, null) }
            var start = 0L
            var end = 0L
            var inChannel = false
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                if (parser.name == "programme") {
                    inChannel = parser.getAttributeValue(null, "channel") == channelId
                    if (inChannel) {
                        start = xmltvTime(parser.getAttributeValue(null, "start"))
                        end = xmltvTime(parser.getAttributeValue(null, "stop"))
                    }
                } else if (parser.name == "title" && inChannel) {
                    items += EPGItem(parser.nextText().trim(), start, end)
                    inChannel = false
                }
            }
        }
        return items.sortedWith(EpgStartTimeComparator())
    }

    /** "20261216203000 +0000" (the offset may be missing: UTC) to epoch ms; 0 when unreadable. */
    private fun xmltvTime(value: String?): Long {
        val text = value?.trim().orEmpty()
        val withZone = runCatching { SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).parse(text)?.time }.getOrNull()
        return withZone ?: runCatching {
            SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(text.take(14))?.time
        }.getOrNull() ?: 0L
    }

    // ---- Heartbeats to the panel ----

    fun sendHeartbeat() = postHeartbeat("heartbeat")

    fun sendHeartbeatStopped() = postHeartbeat("heartbeat_stopped")

    /** Sends a heartbeat every minute while the player plays. */
    fun startHeartbeatLoop() {
        mainHandler.removeCallbacks(heartbeatTick)
        mainHandler.postDelayed(heartbeatTick, HEARTBEAT_INTERVAL_MS)
    }

    @Volatile private var lastHeartbeat: Pair<String, Long> = "" to 0L

    /**
     * POSTs the form off the main thread; the answer and any error are ignored. The listener reports one start
     * three ways (ready, playing, first frame), so a heartbeat for the same title within 5 s is sent once.
     */
    private fun postHeartbeat(action: String) {
        val ctx = appContextSafe ?: return
        val name = currentName
        if (name.isBlank()) return
        val now = SystemClock.elapsedRealtime()
        if (action == "heartbeat" && lastHeartbeat.first == name && now - lastHeartbeat.second < 5_000L) return
        if (action == "heartbeat") lastHeartbeat = name to now
        thread(name = "player-heartbeat", isDaemon = true) {
            runCatching {
                val mac = MacPanelSync.preferredDeviceMac(ctx, DeviceIdentity.normalizedMac(ctx))
                PainelApi.post(ctx, action, "mac" to mac, "channel_name" to name)
            }
        }
    }

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
