/*
 * Runs M3UCacheService's catalogue download under Robolectric against an XtreamFixture, then
 * checks what it leaves in the "iptv" preferences and in IPTVRepo. Each test saves a session
 * through the fixture, calls requestStart and polls with Screens.settle until the preferences show
 * a finished or failed download. A finished download is judged by done(); the fixture a test
 * creates is kept in a field so tearDown can close it.
 */
package com.pribenia.flix

import android.content.Context
import android.content.SharedPreferences
import android.widget.ImageButton
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CatalogDownloadTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file the download writes its phase, percent, error and flags to; the
     * tests only read it, apart from removing "host" to drop the session.
     */
    private val prefs: SharedPreferences = app.getSharedPreferences("iptv", Context.MODE_PRIVATE)
    /**
     * Set by each test as soon as it builds its fixture, so tearDown closes it even when an
     * assertion fails halfway.
     */
    private var fixture: XtreamFixture? = null

    @After
    fun tearDown() {
        // Null when no test has created a fixture yet.
        fixture?.close()
    }

    /**
     * All three flags must agree; "download_running" defaults to true, so a missing key counts as
     * still running and done() stays false.
     */
    private fun done() = prefs.getBoolean("cache_pronto", false) && prefs.getString("download_phase", "") == "done" &&
        !prefs.getBoolean("download_running", true)

    /** The download that LoginActivity starts after saving the session, as its loader follows it. */
    @Test
    fun downloadAfterLoginGoesThroughThePhasesAndStoresTheCatalogue() {
        val xtream = XtreamFixture().also { fixture = it }
        xtream.saveSession(app)
        val phases = mutableListOf<String>()
        // Records each new value of "download_phase", skipping a repeat of the last one, so a
        // phase written twice shows up once.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
            if (key == "download_phase") p.getString(key, "")?.let { if (phases.lastOrNull() != it) phases += it }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)

        // Returns true because nothing is running yet; the lambda edits the start intent, here
        // setting "preserve_existing_cache" to false.
        assertTrue(M3UCacheService.requestStart(app, false, false) { it.putExtra("preserve_existing_cache", false) })
        // LoginActivity's loader asks again when it opens; a running download is not started twice.
        assertFalse(M3UCacheService.requestStart(app) { })
        // Waits for both the flags and the EPG file, since the EPG file is checked on its own
        // afterwards.
        Screens.settle(10_000) { done() && File(EPGCacheService.epgDir(app), "epg.xml").exists() }

        // The loader sees the phases in order (listeners run on the main thread, so some may be skipped).
        val order = listOf("download_live_cat", "download_live", "index_live", "download_vod_cat", "download_vod",
            "index_movies", "download_series_cat", "download_series", "index_series", "done")
        // Sorting the recorded phases by their place in order and comparing with the list itself
        // checks order without requiring every phase: [download_live, index_live, done] passes,
        // [index_live, download_live] fails.
        assertEquals(phases.sortedBy { order.indexOf(it) }, phases)
        assertEquals("done", phases.last())
        assertEquals(100, prefs.getInt("download_percent", 0))
        assertTrue(prefs.getBoolean("arquivos_prontos", false))
        // The success timestamp must have been written within the last minute, i.e. by this
        // download.
        assertTrue(System.currentTimeMillis() - prefs.getLong("last_auto_update_success", 0L) < 60_000)
        assertFalse(prefs.contains("download_error"))
        // The account check (player_api.php without action) is never called: the login did it.
        assertFalse(xtream.actions.contains("/player_api.php"))

        val repo = IPTVRepo(app)
        val base = xtream.base
        assertEquals(listOf("Notícias", "Esportes"), repo.listLiveCategories())
        assertEquals(LiveChannel("Notícias 24h", "$base/live/demo/pw/101.ts", "http://x/n.png", "101", "Notícias", "n24"),
            repo.listLiveChannels("Notícias").single())
        assertEquals(listOf("Drama", "Ação", "Adultos +18"), repo.listMovieCategoriesFromXtream())
        assertEquals(MovieItem("Fuga", "$base/movie/demo/pw/201.mkv", null, "201", "Ação", 7.5f),
            repo.listMoviesByCategoryPaged("Ação", 0, 40).single())
        assertEquals("$base/movie/demo/pw/231.mp4", repo.searchMovies("adult").single().url)
        assertEquals(SeriesItem("Distrito Zero", "Policiais", "http://x/c.jpg", "301", 8.6f), repo.listAllSeriesPaged(0, 40).single())
        assertTrue(File(EPGCacheService.epgDir(app), "epg.xml").readText().contains("n24"))
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    @Test
    fun failedDownloadReportsTheErrorAndKeepsTheSavedCatalogue() {
        // The fixture answers "get_vod_streams" with an error, so the download fails after the
        // live section.
        val xtream = XtreamFixture(failAction = "get_vod_streams").also { fixture = it }
        xtream.saveSession(app, cacheReady = true)
        val repo = IPTVRepo(app)
        // An older catalogue stored before the download; it must still be there after the failure.
        repo.saveMovies(listOf("Velha"), listOf(MovieItem("Antigo", "u", null, "9", "Velha", null)))

        assertTrue(M3UCacheService.requestStart(app))
        Screens.settle(10_000) { prefs.getString("download_error", "").orEmpty().isNotBlank() }

        assertTrue(prefs.getString("download_error", "").orEmpty().contains("500"))
        assertFalse(prefs.getBoolean("download_running", true))
        // The failed download left the movie table as it was.
        assertEquals(listOf("Antigo"), repo.listAllMoviesPaged(0, 40).map { it.nome })
        // Without a session nothing starts.
        prefs.edit().remove("host").commit()
        assertFalse(M3UCacheService.requestStart(app, force = true))
    }

    /** Refresh from the Movies screen keeps the catalogue (and favourites) until the new one is stored. */
    @Test
    fun refreshFromMoviesKeepsTheCatalogueUntilTheNewOneIsStored() {
        val xtream = XtreamFixture().also { fixture = it }
        // The fixture's gate becomes a latch of one, opened only after the old catalogue has been
        // checked mid-download.
        xtream.gate = CountDownLatch(1)
        xtream.saveSession(app, cacheReady = true, lastUpdate = System.currentTimeMillis())
        val repo = IPTVRepo(app)
        repo.saveMovies(listOf("Ação"), listOf(MovieItem("Fuga", "old", null, "201", "Ação", null)))
        // Favourite on id 201, which the new catalogue also contains under a new URL.
        repo.setFavorite("movie", "201", true)
        val movies = Robolectric.buildActivity(MoviesActivity::class.java).setup().get()

        movies.findViewById<ImageButton>(R.id.btnUpdateHome).performClick()
        assertEquals("Atualizando lista...", ShadowToast.getTextOfLatestToast())
        // The download has reached the fixture: its first request, live categories, has arrived.
        Screens.settle(2_000) { xtream.actions.contains("get_live_categories") }
        assertEquals(listOf("Fuga"), repo.listAllMoviesPaged(0, 40).map { it.nome })

        xtream.gate.countDown()
        Screens.settle(10_000) { done() && repo.countMovies() == 3 }
        assertEquals(3, repo.countMovies())
        // The favourite is kept by id, so it now resolves to the new catalogue's URL.
        assertEquals("${xtream.base}/movie/demo/pw/201.mkv", repo.listFavoriteMovies().single().url)
    }
}
