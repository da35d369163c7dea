/*
 * Runs a MockWebServer that answers each request from a fixed table, keyed by its "action" query
 * parameter or, when there is none, by its path, and records every key in actions. Tests can hold
 * back the live-categories answer by setting gate to an unreleased latch, or make one action
 * answer 500 through failAction. saveSession stores this server and a demo login in the "iptv"
 * preferences.
 */
package com.pribenia.flix

import android.content.Context
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** A scripted Xtream server (MockWebServer) with a small catalogue, and the session as the login saves it. */
class XtreamFixture(private val failAction: String? = null) {

    /**
     * Synchronized because dispatch adds from the server's threads while the test reads it.
     */
    val actions: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /** Counted down to let the first answer (live categories) go; starts open. */
    var gate = CountDownLatch(0)

    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // For example, action=get_vod_streams gives "get_vod_streams", while /xmltv.php
                // has no action and gives "/xmltv.php".
                val action = url.queryParameter("action") ?: url.encodedPath
                // Recorded before the gate and failAction checks, so held and failed requests are
                // listed too.
                actions += action
                // The await result is ignored: after 10 seconds the answer goes out anyway.
                if (action == "get_live_categories") gate.await(10, TimeUnit.SECONDS)
                // Checked before the table, so even a known action answers 500; unknown keys get
                // 404.
                if (action == failAction) return MockResponse().setResponseCode(500)
                val body = ANSWERS[action] ?: return MockResponse().setResponseCode(404)
                return MockResponse().setBody(body)
            }
        }
        start()
    }

    /**
     * The server root without its trailing slash.
     */
    val base: String get() = server.url("/").toString().trimEnd('/')

    fun saveSession(context: Context, cacheReady: Boolean = false, lastUpdate: Long = 0L) {
        // commit writes synchronously, so the session is stored before this method returns.
        context.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit()
            .putString("host", base).putString("user", "demo").putString("pass", "pw")
            .putBoolean("cache_pronto", cacheReady).putLong("last_auto_update_success", lastUpdate)
            .commit()
    }

    fun close() = server.shutdown()

    companion object {
        // For example, cats("1" to "A") gives
        // [{"category_id":"1","category_name":"A","parent_id":0}].
        private fun cats(vararg c: Pair<String, String>) =
            c.joinToString(",", "[", "]") { """{"category_id":"${it.first}","category_name":"${it.second}","parent_id":0}""" }

        // Some entries have a blank rating or stream_icon, and one has no container_extension.
        val ANSWERS = mapOf(
            "get_live_categories" to cats("1" to "Notícias", "2" to "Esportes"),
            "get_live_streams" to """[{"stream_id":102,"name":"Esporte 1","category_id":"2","epg_channel_id":"e1","stream_icon":""},
                {"stream_id":101,"name":"Notícias 24h","category_id":"1","epg_channel_id":"n24","stream_icon":"http://x/n.png"}]""",
            "get_vod_categories" to cats("11" to "Drama", "10" to "Ação", "13" to "Adultos +18"),
            "get_vod_streams" to """[{"stream_id":201,"name":"Fuga","category_id":"10","rating":"7.5","container_extension":"mkv"},
                {"stream_id":202,"name":"Cartas","category_id":"11","rating":"","container_extension":"mp4"},
                {"stream_id":231,"name":"Noite","category_id":"13","rating":"5"}]""",
            "get_series_categories" to cats("20" to "Policiais"),
            "get_series" to """[{"series_id":301,"name":"Distrito Zero","category_id":"20","cover":"http://x/c.jpg","rating":"8.6"}]""",
            "/xmltv.php" to "<tv><channel id=\"n24\"/></tv>"
        )
    }
}
