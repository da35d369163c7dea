/*
 * Walks the Series screen as it is reached from home, over a catalogue that CatalogueFlow stores
 * before every test. It covers categories with counts, paging in blocks of 40, in-memory and
 * database search, and details against a mock get_series_info reply. It also covers favourites,
 * removal from continue-watching by a long press, the adult PIN and navigation. The getters look
 * views up on whatever SeriesActivity open() last made, and the expected counts follow directly
 * from the stored rows and the paging rule. Changing either one means changing the numbers here.
 */
package com.pribenia.flix

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.pribenia.flix.CatalogueFlow.answerPin
import com.pribenia.flix.CatalogueFlow.app
import com.pribenia.flix.CatalogueFlow.click
import com.pribenia.flix.CatalogueFlow.clickItem
import com.pribenia.flix.CatalogueFlow.follow
import com.pribenia.flix.CatalogueFlow.key
import com.pribenia.flix.CatalogueFlow.search
import com.pribenia.flix.CatalogueFlow.started
import com.pribenia.flix.CatalogueFlow.toast
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Series screen's jobs, each from the home's Series button over a stored catalogue. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class SeriesScreenTest {

    /**
     * open() sets this, so every test calls open() before touching the list, grid or hint.
     */
    private lateinit var series: SeriesActivity
    private val list get() = series.findViewById<ListView>(R.id.listCategorias)
    private val grid get() = series.findViewById<GridView>(R.id.gridSeries)
    private val hint get() = series.findViewById<TextView>(R.id.txtBuscarHint).text.toString()

    /**
     * Runs before every test, so each test starts from the same stored catalogue.
     */
    @Before
    fun store() = CatalogueFlow.storeSeries()

    private fun open() {
        series = CatalogueFlow.section(R.id.btnHomeSeries, SeriesActivity::class.java, R.id.gridSeries)
    }

    /**
     * Passes this screen, its grid id, the list position and the expected poster count to
     * CatalogueFlow.category.
     */
    private fun category(position: Int, items: Int) = CatalogueFlow.category(series, R.id.gridSeries, position, items)

    /**
     * Reads the names of the posters now in the adapter, in grid order.
     */
    private fun shown(): List<String> = (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as SeriesItem).nome }

    /** The list with counts; pages of 40 to the end; no series twice. */
    @Test
    fun categoriesAndPaging() {
        open()
        // The last row shows its count only once counting is done, so this waits for it.
        Screens.settle(5_000) { CatalogueFlow.rows(list).last().endsWith("=1") }
        assertEquals(listOf("▦ Todos=48", "⏱ Continuar assistindo", "⭐ Favoritos", "▶ Policiais=45", "▶ Drama=1"), CatalogueFlow.rows(list))
        category(3, 40)
        // While more rows remain, the hint shows how many of the category's rows are loaded.
        assertEquals("Mostrando 40 de 45", hint)
        // Selecting the last poster of a page loads the next one, 40 + 5 = 45, and the hint clears
        // once all rows are shown.
        grid.setSelection(39)
        Screens.settle(5_000) { grid.adapter.count == 45 }
        assertEquals("", hint)

        // "Todos": page 2 (8 rows) loses the 2 adult series, and paging ends after the 48 rows.
        category(0, 40)
        grid.setSelection(39)
        Screens.settle(5_000) { grid.adapter.count == 46 }
        // Selecting the last poster again loads nothing more, and no name shows twice.
        grid.setSelection(45)
        Screens.settle(500)
        assertEquals(46, shown().distinct().size)
        assertEquals(46, grid.adapter.count)

        // DPAD RIGHT on another highlighted category loads it and moves to its posters.
        list.requestFocus()
        list.setSelection(4)
        list.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        Screens.settle(3_000) { grid.adapter.count == 1 }
        assertEquals(listOf("Distrito Zero"), shown())
        // Focus moves to the grid together with the load.
        assertTrue(grid.hasFocus())

        // The screen's own search: the shown category is searched in memory.
        search(series, "caso")
        // Drama holds only Distrito Zero, so no title matches.
        assertEquals("Resultados: 0", hint)

        // A hidden title in page 1 of a large category: the paging goes on, and a database search pages by the rows fetched.
        val hidden = listOf(3, 42)
        // Replaces Policiais with Caso 1 to Caso 45; numbers 3 and 42 carry the suffix that the
        // test expects to stay hidden.
        IPTVRepo(app).saveSeries(listOf("Policiais"), (1..45).map { SeriesItem(if (it in hidden) "Caso $it XXX" else "Caso $it", "Policiais", null, "$it", null) })
        // Page 1 has 40 rows without Caso 3, so 39 show. Selecting its last poster fetches rows 41
        // to 45; Caso 42 drops out, giving 43.
        category(3, 39)
        grid.setSelection(38)
        Screens.settle(5_000) { grid.adapter.count == 43 }
        assertEquals(43, grid.adapter.count)
        // Search is started from the empty Favoritos. The hint then reads 39 of 45, and paging
        // reaches 43 just as in the category.
        category(2, 0)
        search(series, "caso")
        assertEquals("Resultados: 39/45", hint)
        grid.setSelection(38)
        Screens.settle(5_000) { grid.adapter.count == 43 }
        grid.setSelection(42)
        Screens.settle(500)
        // The final order is Caso 1 to Caso 45 in sequence, without the two hidden ones.
        assertEquals((1..45).filter { it !in hidden }.map { "Caso $it" }, shown())
    }

    /** The search (tab series) opens the details, which list seasons and episodes; an episode plays. */
    @Test
    fun searchDetailsSeasonsAndEpisodes() {
        // The server answers one get_series_info request with SERIES_INFO.
        val server = MockWebServer().apply { enqueue(MockResponse().setBody(SERIES_INFO)); start() }
        // commit() writes at once, so host, user and password are stored before the screen opens.
        // Trimming the trailing slash keeps request paths to a single slash.
        app.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit()
            .putString("host", server.url("/").toString().trimEnd('/')).putString("user", "demo").putString("pass", "pw").commit()
        open()
        click(series, R.id.searchWrap)
        val search = follow(GoogleTvSearchActivity::class.java)
        search.findViewById<EditText>(R.id.inputSearch).setText("distrito")
        Screens.settle(3_000) { search.findViewById<ListView>(R.id.listResults).adapter?.count == 1 }
        clickItem(search.findViewById(R.id.listResults), 0)
        val details = follow(SeriesDetailsActivity::class.java)
        val episodes = details.findViewById<ListView>(R.id.listEpisodes)
        Screens.settle(5_000) { episodes.adapter?.count == 3 }
        val request = server.takeRequest()
        // The account and series id 301 go out as query parameters.
        assertEquals("/player_api.php?username=demo&password=pw&action=get_series_info&series_id=301", request.path)
        // The rating uses a comma as the decimal separator.
        assertEquals("★ 8,6", details.findViewById<TextView>(R.id.txtRating).text)
        val seasons = details.findViewById<ListView>(R.id.listSeasons)
        // Seasons are listed in numeric order, though the JSON gives season 2 first.
        assertEquals(listOf("Temporada 1", "Temporada 2"), (0 until seasons.adapter.count).map { seasons.adapter.getItem(it) })
        assertEquals("E01 · Piloto", episodes.adapter.getItem(0))

        // Season 2's only episode plays with its own mkv extension under the
        // /series/user/password/id path.
        clickItem(seasons, 1)
        clickItem(episodes, 0)
        val play = started(PlayerActivity::class.java)
        assertEquals("Distrito Zero S02E01 Retorno", play.getStringExtra("title"))
        assertEquals(server.url("/series/demo/pw/30121.mkv").toString(), play.getStringExtra("url"))
        // The continue-watching key joins the series name and category after the SERIE: prefix.
        assertEquals("SERIE:Distrito Zero|Drama", play.getStringExtra("cw_key"))
        assertEquals("series", play.getStringExtra("cw_type"))
        assertEquals("301", play.getStringExtra("item_id"))
        server.shutdown()
    }

    /** A series marked in its details shows under "⭐ Favoritos". */
    @Test
    fun favourite() {
        open()
        // Drama, at position 4, holds one series.
        category(4, 1)
        clickItem(grid, 0)
        val details = follow(SeriesDetailsActivity::class.java)
        assertEquals("Distrito Zero", details.findViewById<TextView>(R.id.txtTitle).text)
        // No host is stored in this test, so the episode load ends in the failure message instead
        // of a list.
        Screens.settle(3_000) { details.findViewById<TextView>(R.id.txtStatus).text.isNotEmpty() && !details.findViewById<TextView>(R.id.txtStatus).text.startsWith("Carregando") }
        assertEquals("Não foi possível carregar os episódios.", details.findViewById<TextView>(R.id.txtStatus).text)
        click(details, R.id.btnFavorite)
        // The favourite is stored by type series and id 301.
        Screens.settle(3_000) { IPTVRepo(app).isFavorite("series", "301") }
        category(2, 1)
        assertEquals(listOf("Distrito Zero"), shown())
    }

    /** A short OK opens the series; holding OK 3 s removes it from "Continuar assistindo". */
    @Test
    fun continueWatching() {
        // The entry uses the same SERIE:name|category key that the details screen passes to the
        // player.
        IPTVRepo(app).saveContinueWatching("series", "SERIE:Distrito Zero|Drama", "Distrito Zero S01E01 Piloto", "http://s/e.mp4", null, "Drama", "301", 5, 9)
        open()
        category(1, 1)
        assertTrue(grid.requestFocus())
        // A press and release without waiting counts as a short OK and opens the details with
        // series id 301.
        key(grid, KeyEvent.ACTION_DOWN)
        key(grid, KeyEvent.ACTION_UP)
        assertEquals("301", started(SeriesDetailsActivity::class.java).getStringExtra("series_id"))
        key(grid, KeyEvent.ACTION_DOWN)
        // Moving the main looper 3.1 s ahead lets the 3 s hold fire before the key is released.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3_100))
        Screens.settle(3_000) { grid.adapter.count == 0 }
        key(grid, KeyEvent.ACTION_UP)
        assertEquals("Removido de Continuar assistindo", toast())
        assertTrue(IPTVRepo(app).listContinueWatchingSeries().isEmpty())
    }

    /** The PIN lock; without a PIN, a wrong PIN, then the right one loads the category (SeriesCategoryFocusAction). */
    @Test
    fun adultCategoryPin() {
        // Enabling adult content adds a sixth category row, at position 5.
        AdultContentManager.setEnabled(app, true)
        open()
        Screens.settle(3_000) { list.adapter.count == 6 }
        clickItem(list, 5)
        // Without a PIN the category stays closed, and a toast asks for a code of 4 to 12 digits.
        assertEquals("Defina um código adulto de 4 a 12 dígitos em Google TV Settings", toast())
        AdultContentManager.setPin(app, "2580")
        clickItem(list, 5)
        // A wrong code keeps the dialog open with a toast; the right one closes it, and the
        // category loads its two titles.
        assertTrue(answerPin("0000").isShowing)
        assertEquals("Código adulto incorreto", toast())
        assertFalse(answerPin("2580").isShowing)
        Screens.settle(3_000) { grid.adapter.count == 2 }
        assertEquals(listOf("Noite 1", "Noite 2"), shown())
    }

    /** Home, back, Config, Live and the section buttons; the clock line. */
    @Test
    fun navigationAndClock() {
        open()
        // The clock line reads HH:mm | dd/MM/yyyy.
        assertTrue(series.findViewById<TextView>(R.id.txtHoraSaudacao).text.matches(Regex("\\d\\d:\\d\\d \\| \\d\\d/\\d\\d/\\d{4}")))
        // Each button must start its paired activity, the screen's own Series button included.
        for ((id, target) in listOf(
            R.id.btnSerie to SeriesActivity::class.java, R.id.btnFilme to MoviesActivity::class.java,
            R.id.btnTV to LiveActivity::class.java, R.id.btnLiveTop to LiveActivity::class.java,
            R.id.btnAgendarDescanso to ConfigActivity::class.java, R.id.btnConfigHome to VxLauncherBridgeActivity::class.java
        )) {
            click(series, id)
            started(target)
        }
        click(series, R.id.btnHome)
        // Home reopens the launcher bridge with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
        assertTrue(started(VxLauncherBridgeActivity::class.java).flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(series.isFinishing)
        // A fresh instance is needed because the first one has finished; back from it also goes to
        // the launcher bridge.
        val again = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()
        again.onBackPressed()
        started(VxLauncherBridgeActivity::class.java)
        assertTrue(again.isFinishing)
    }

    /**
     * Episodes are grouped under season numbers as string keys, with season 2 listed before season
     * 1, so the season ordering check means something.
     */
    companion object {
        /** get_series_info as the IPTV stand-in answers it (episode ids: series id*100 + season*10 + n). */
        private val SERIES_INFO = """{"seasons":[],"info":{"name":"Distrito Zero"},"episodes":{
            "2":[{"id":"30121","episode_num":1,"title":"Retorno","container_extension":"mkv","season":2}],
            "1":[{"id":"30111","episode_num":1,"title":"Piloto","container_extension":"mp4","season":1},
                 {"id":"30112","episode_num":2,"title":"A Testemunha","container_extension":"mp4","season":1},
                 {"id":"30113","episode_num":3,"title":"Fogo Cruzado","container_extension":"mp4","season":1}]}}"""
    }
}
