/*
 * Drives real ExoPlayer playback through SharedPlayerManager and the player and live screens
 * against local mock servers. It covers loading and reconnect text, retry timing, P2P fallback and
 * the guide's current programme. All tests share the manager's singleton state: active player,
 * current name and URL, play generation and listeners. So each test sets the fields it reads, and
 * tearDown releases the player and stops any server. Screens.settle runs the main looper while
 * network and guide work runs on other threads. The requests the mock server recorded are then
 * taken in arrival order to show which URLs were really fetched.
 */
package com.pribenia.flix

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A stream server: the given paths answer a few bytes, every other path 404. */
private fun streamServer(vararg okPaths: String) = MockWebServer().apply {
    // Only exact path matches get a body; any other path, a P2P /stream request included, gets
    // 404, which is how tests force playback errors.
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            if (request.requestUrl!!.encodedPath in okPaths) MockResponse().setBody("STREAM") else MockResponse().setResponseCode(404)
    }
    start()
}

/** Writes the guide where EPGCacheService saves it; each programme is (channel, start, stop, title). */
private fun writeGuide(context: Context, vararg programmes: List<String>) {
    // Destructuring takes each programme's four strings in order: channel, start, stop, title.
    val xml = programmes.joinToString("\n", "<tv>\n", "\n</tv>") { (channel, start, stop, title) ->
        "<programme start=\"$start\" stop=\"$stop\" channel=\"$channel\"><title>$title</title></programme>"
    }
    // Writing to EPGCacheService's own directory and file name makes the app read this as its
    // cached guide, with no download.
    File(EPGCacheService.epgDir(context).apply { mkdirs() }, EPGCacheService.EPG_FILE).writeText(xml)
}

/**
 * Formats to the second with a numeric offset, such as -0300 when zone is GMT-03:00, so tests can
 * mix zones in one guide.
 */
private fun xmltv(ms: Long, zone: String = "UTC"): String =
    SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone(zone) }.format(Date(ms))

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {

    private val app = RuntimeEnvironment.getApplication()
    // Only tests that start a server set this, so tearDown knows what to stop.
    private var server: MockWebServer? = null

    @After
    fun tearDown() {
        // The manager keeps its player outside any activity, so releasing it here keeps one test's
        // playback out of the next.
        SharedPlayerManager.release()
        server?.shutdown()
    }

    /** A movie opened from Continuar assistindo (as MoviesActivity opens it) plays, sends its heartbeat,
     *  and its entry moves to the top keeping the category and id that the details screen saved. */
    @Test
    fun movieFromContinueWatchingPlaysAndIsSavedAgain() {
        val srv = streamServer("/movie/demo/pw/201.mkv").also { server = it }
        val panel = ScriptedPanel(app)
        val url = srv.url("/movie/demo/pw/201.mkv").toString()
        val repo = IPTVRepo(app)
        // The entry is keyed by the stream URL and carries category Ação and id 201; Outro is
        // saved after it.
        repo.saveContinueWatching("movie", url, "Fuga", url, null, "Ação", "201", 60_000, 0)
        repo.saveContinueWatching("movie", "u2", "Outro", "u2", null, null, null, 0, 0)
        val intent = Intent(app, PlayerActivity::class.java).putExtra("title", "Fuga").putExtra("url", url)
            .putExtra("logo", "").putExtra("isFullScreen", true)
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        val activity = controller.get()
        val loading = activity.findViewById<TextView>(R.id.txtLoading)
        // The loading text is there before any byte arrives.
        assertEquals("Carregando...", loading.text)

        Screens.settle(5_000) { SharedPlayerManager.activePlayer?.isPlaying == true }
        assertEquals("/movie/demo/pw/201.mkv", srv.takeRequest().path)
        assertEquals(View.GONE, loading.visibility)
        // Waits until a heartbeat was sent and playing has put Fuga back at the head of the list.
        Screens.settle(3_000) { panel.count("heartbeat") > 0 && repo.listContinueWatchingMovies()[0].nome == "Fuga" }
        assertTrue(panel.calls.single { it.action == "heartbeat" }.form.contains("channel_name=Fuga"))
        // The re-saved entry keeps the category and id from the first save, although the intent
        // carried neither.
        assertEquals(listOf(MovieItem("Fuga", url, null, "201", "Ação", null), MovieItem("Outro", "u2", null, null, null, null)),
            repo.listContinueWatchingMovies())

        // After a pause, back finishes the activity and leaves the shared player idle, and the app
        // then reports heartbeat_stopped to the panel.
        controller.pause()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(Player.STATE_IDLE, SharedPlayerManager.activePlayer!!.playbackState)
        Screens.settle(3_000) { panel.count("heartbeat_stopped") > 0 }
        assertTrue(panel.count("heartbeat_stopped") > 0)
        panel.close()
    }

    /** The channel list, a channel plays with its guide's "now", then the next and previous channels. */
    @Test
    fun channelsPlayWithTheirGuideAndZap() {
        val srv = streamServer("/live/demo/pw/101.ts", "/live/demo/pw/102.ts", "/live/demo/pw/103.ts").also { server = it }
        fun ch(id: String, name: String, cat: String) = LiveChannel(name, srv.url("/live/demo/pw/$id.ts").toString(), null, id, cat, "epg$id")
        IPTVRepo(app).saveLive(listOf("Notícias", "Esportes"),
            listOf(ch("101", "Notícias 24h", "Notícias"), ch("102", "Rede Info", "Notícias"), ch("103", "Arena", "Esportes")))
        val now = System.currentTimeMillis()
        // Only channel 101 has a programme, running from ten minutes ago to ten minutes ahead.
        writeGuide(app, listOf("epg101", xmltv(now - 600_000), xmltv(now + 600_000), "Jornal"))

        val activity = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        val canais = activity.findViewById<ListView>(R.id.listCanais)
        val categorias = activity.findViewById<ListView>(R.id.listCategorias)
        Screens.settle(3_000) { canais.adapter?.count == 3 && categorias.adapter?.count == 3 }
        assertEquals(listOf("Todos", "Notícias", "Esportes"), (0 until 3).map { categorias.adapter.getItem(it) })

        val epg = activity.findViewById<TextView>(R.id.txtEpgAgora)
        canais.performItemClick(null, 0, 0)
        Screens.settle(5_000) { SharedPlayerManager.activePlayer?.isPlaying == true && epg.text.isNotEmpty() }
        // The expected times are formatted in America/Sao_Paulo, the zone the screen shows guide
        // times in.
        val hm = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("America/Sao_Paulo") }
        assertEquals("Agora: Jornal (${hm.format(Date(now - 600_000))}–${hm.format(Date(now + 600_000))})", epg.text)

        fun playing(name: String) {
            Screens.settle(5_000) { SharedPlayerManager.activePlayer?.isPlaying == true && epg.text.isNotEmpty() }
            assertEquals(name, activity.findViewById<TextView>(R.id.txtCanal).text)
            assertEquals(name, SharedPlayerManager.currentName)
        }
        activity.findViewById<Button>(R.id.btnProximo).performClick()
        playing("Rede Info")
        // Rede Info's guide id has no programme, so the fixed text shows instead of an empty line.
        assertEquals("Sem programação", epg.text)
        activity.findViewById<Button>(R.id.btnAnterior).performClick()
        playing("Notícias 24h")
        // Channel down from the first channel wraps around to the last one, Arena.
        activity.onKeyDown(KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN))
        playing("Arena")

        // Position 2 is Esportes, which holds only Arena.
        categorias.performItemClick(null, 2, 0)
        Screens.settle(3_000) { canais.adapter?.count == 1 }
        assertEquals("Arena", canais.adapter.getItem(0))
    }

    /** A URL the server doesn't serve shows "Reconectando..." and is tried again. */
    @Test
    fun playbackErrorShowsReconnectAndRetries() {
        val srv = streamServer().also { server = it }
        // Any TextView will do: the manager writes its status into whatever view is set before
        // play.
        val loading = android.widget.TextView(app)
        SharedPlayerManager.loadingView = loading
        SharedPlayerManager.play(app, PlayerView(app, null), "Canal X", srv.url("/live/u/p/999.ts").toString())
        assertEquals("Carregando...", loading.text)
        // Every request gets 404, so the player fails and the status turns to reconnecting.
        Screens.settle(3_000) { loading.text == "Reconectando..." }
        assertEquals("Reconectando...", loading.text)
        // Two recorded requests for one path show that the retry loads the same URL again.
        Screens.settle(5_000) { srv.requestCount >= 2 }
        assertEquals("/live/u/p/999.ts", srv.takeRequest().path)
        assertEquals("/live/u/p/999.ts", srv.takeRequest().path)
    }

    /** The listener's retry waits 2500, 1500 or 800 ms by the gap since the last error, plays the direct URL,
     *  and is dropped when a newer playback has started meanwhile. */
    @Test
    fun retryDelaysFollowTheGapAndStaleRetriesAreDropped() {
        // A socket that never accepts: a connection waits in its backlog with no answer, so a retried playback
        // stays in BUFFERING while the test looks.
        val hold = java.net.ServerSocket(0)
        val base = "http://127.0.0.1:${hold.localPort}"
        // A bare player is made the active one, so the listener acts on it without any screen.
        val player = ExoPlayer.Builder(app).build()
        SharedPlayerManager.activePlayer = player
        SharedPlayerManager.currentName = ""
        // This is the direct URL the retry must load; the failing item below points elsewhere, so
        // the media item shows whether a retry happened.
        SharedPlayerManager.currentUrl = "$base/direct.ts"
        val looper = shadowOf(Looper.getMainLooper())
        fun errorAfter(gapMs: Long) {
            // Stopping leaves the player idle, so the idle check below proves nothing restarted
            // before the delay.
            player.stop()
            player.setMediaItem(MediaItem.fromUri("$base/p2p.ts"), true)
            SharedPlayerManager.activePlaybackUsesP2P = false
            // Puts the last error gapMs in the past on the SystemClock the listener compares
            // against.
            SharedPlayerManager.lastPlaybackErrorAt = SystemClock.elapsedRealtime() - gapMs
            SharedPlayerManagerActiveListener().onPlayerError(PlaybackException("x", null))
        }
        // Errors close together wait longer: a 500 ms gap gives 2500 ms, 2000 gives 1500 and 5000
        // gives 800.
        for ((gap, delay) in listOf(500L to 2_500L, 2_000L to 1_500L, 5_000L to 800L)) {
            errorAfter(gap)
            // One millisecond before the delay the player is still idle; one millisecond later it
            // is buffering, because the socket never answers.
            looper.idleFor(Duration.ofMillis(delay - 1))
            assertEquals("gap $gap", Player.STATE_IDLE, player.playbackState)
            looper.idleFor(Duration.ofMillis(1))
            assertEquals("gap $gap", Player.STATE_BUFFERING, player.playbackState)
            assertEquals(SharedPlayerManager.currentUrl, player.currentMediaItem!!.localConfiguration!!.uri.toString())
            assertEquals(SharedPlayerManager.currentUrl, SharedPlayerManager.activePlaybackUrl)
        }
        // Bumping the generation makes the scheduled retry belong to an older playback. It is
        // dropped, so even 3000 ms on, past the 800 ms delay, the player stays idle.
        errorAfter(5_000)
        SharedPlayerManager.playGeneration.incrementAndGet()
        looper.idleFor(Duration.ofMillis(3_000))
        assertEquals(Player.STATE_IDLE, player.playbackState)
        player.stop()
        hold.close()
    }

    /** With a P2P node set, playback goes through it; when the node fails the same playback goes direct. */
    @Test
    fun p2pFailureFallsBackToTheDirectUrl() {
        val srv = streamServer("/movie/u/p/7.mp4").also { server = it }
        // The node is the same mock server, so both the P2P request and the direct one are
        // recorded there.
        val node = srv.url("/").toString().trimEnd('/')
        val key = "k".repeat(24)
        AppConfig.applyP2pPanelConfig(app, JSONObject().put("p2p_node_url", node).put("p2p_node_key", key))
        val direct = srv.url("/movie/u/p/7.mp4").toString()

        val gen = SharedPlayerManager.play(app, PlayerView(app, null), "Filme", direct)
        assertTrue(SharedPlayerManager.activePlaybackUsesP2P)
        // The P2P URL carries the key and the form-encoded direct URL as query parameters.
        assertEquals("$node/stream?key=$key&url=${URLEncoder.encode(direct, "UTF-8")}", SharedPlayerManager.activePlaybackUrl)
        Screens.settle(5_000) { SharedPlayerManager.activePlayer?.isPlaying == true }

        // The node's /stream path gets 404, which sends this same playback to the direct URL,
        // fetched second.
        assertEquals("/stream?key=$key&url=${URLEncoder.encode(direct, "UTF-8")}", srv.takeRequest().path)
        assertEquals("/movie/u/p/7.mp4", srv.takeRequest().path)
        assertFalse(SharedPlayerManager.activePlaybackUsesP2P)
        assertEquals(direct, SharedPlayerManager.activePlaybackUrl)
        val player = SharedPlayerManager.activePlayer!!
        // Once playback is already direct, the fallback refuses and returns false.
        assertFalse("not on P2P any more", SharedPlayerManager.fallbackFromP2PToDirect(player, gen))
        SharedPlayerManager.activePlaybackUsesP2P = true
        // Even with the P2P flag set again, a generation older than the current one is refused.
        assertFalse("older playback", SharedPlayerManager.fallbackFromP2PToDirect(player, gen - 1))
    }

    /** "Now" is the current channel's programme whose span holds the current time, whatever the file's order and zone. */
    @Test
    fun epgNowIsTheChannelsProgrammeOnAir() {
        val now = System.currentTimeMillis()
        val h = 3_600_000L
        // Two c1 programmes span now: Depois began a second ago, and No ar began an hour ago,
        // written at -03:00, and ends ten seconds from now. The c2 programme belongs to another
        // channel, and Antes is over.
        writeGuide(app,
            listOf("c1", xmltv(now - 1_000), xmltv(now + h), "Depois"),
            listOf("c2", xmltv(now - h), xmltv(now + h), "Outro canal"),
            listOf("c1", xmltv(now - h, "GMT-03:00"), xmltv(now + 10_000, "GMT-03:00"), "No ar"),
            listOf("c1", xmltv(now - 2 * h), xmltv(now - h), "Antes"))
        // Each refresh hands one item, or null, to the listener; they are collected here in order.
        val got = mutableListOf<SharedPlayerManager.EPGItem?>()
        SharedPlayerManager.appContextSafe = app
        SharedPlayerManager.epgListener = { got += it }
        for (channel in listOf("c1", "c3")) {
            SharedPlayerManager.currentName = "Canal $channel"
            SharedPlayerManager.currentEpgChannelId = channel
            SharedPlayerManager.refreshEpgNowAsync("Canal $channel")
            // Waits for one delivery per channel handled so far: one after c1, two after c3.
            Screens.settle(3_000) { got.size == listOf("c1", "c3").indexOf(channel) + 1 }
        }
        // Of the two c1 programmes that span now, the expected one is No ar, which began earlier
        // and ends sooner, though it comes after Depois and uses another zone.
        assertEquals("No ar", got[0]!!.title)
        // Guide times have whole seconds, so the expected start loses its milliseconds: 12 345 678
        // ms becomes 12 345 000.
        assertEquals((now - h) / 1000 * 1000, got[0]!!.startTime)
        // c3 has no programme, so null is delivered.
        assertNull(got[1])
    }
}
