package com.pribenia.flix

import android.content.Intent
import android.view.KeyEvent
import android.view.View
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Movies screen's jobs, each from the home's Movies button over a stored catalogue. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class MoviesScreenTest {

    private lateinit var movies: MoviesActivity
    private val list get() = movies.findViewById<ListView>(R.id.listCategorias)
    private val grid get() = movies.findViewById<GridView>(R.id.gridFilmes)
    private val hint get() = movies.findViewById<TextView>(R.id.txtBuscarHint).text.toString()

    @Before
    fun store() = CatalogueFlow.storeMovies()

    private fun open() {
        movies = CatalogueFlow.section(R.id.btnHomeMovies, MoviesActivity::class.java, R.id.gridFilmes)
    }

    private fun category(position: Int, items: Int) = CatalogueFlow.category(movies, R.id.gridFilmes, position, items)

    /** Scrolls to the last loaded poster and waits for the next page. */
    private fun scrollToEnd(expected: Int) {
        grid.setSelection(grid.adapter.count - 1)
        Screens.settle(5_000) { grid.adapter.count == expected }
        assertEquals(expected, grid.adapter.count)
    }

    private fun shown(): List<String> = (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as MovieItem).nome!! }

    /** The list, with the counts; adult categories stay out while adult content is off. */
    @Test
    fun categoryListWithCounts() {
        open()
        Screens.settle(5_000) { CatalogueFlow.rows(list).last().endsWith("=2") }
        assertEquals(listOf("▦ Todos=100", "⏱ Continuar assistindo", "⭐ Favoritos", "▶ Ação=95", "▶ Drama=2"), CatalogueFlow.rows(list))
    }

    /** Pages of 40, "Mostrando N de T", the end stops the paging; no poster twice. */
    @Test
    fun categoryGridPagesToTheEnd() {
        open()
        category(3, 40)
        assertEquals("Mostrando 40 de 95", hint)
        scrollToEnd(80)
        assertEquals("Mostrando 80 de 95", hint)
        scrollToEnd(95)
        assertEquals("", hint)
        grid.setSelection(94)
        Screens.settle(300)
        assertEquals(95, grid.adapter.count)

        // "Todos": page 2 loses the 3 adult movies; page 3 starts after the rows fetched, not after the ones kept.
        category(0, 40)
        scrollToEnd(77)
        scrollToEnd(97)
        assertEquals(97, shown().distinct().size)
        assertFalse(shown().any { it.startsWith("Noite") })

        // DPAD RIGHT on another highlighted category loads it and moves to its posters.
        list.requestFocus()
        list.setSelection(4)
        list.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        Screens.settle(3_000) { grid.adapter.count == 2 }
        assertEquals(listOf("Cartas na Mesa", "Ponte"), shown())
        assertTrue(grid.hasFocus())

        // A hidden title in page 1 of a large category: the paging goes on to the end.
        storeHiddenTitles()
        category(3, 39)
        scrollToEnd(78)
        scrollToEnd(93)
    }

    /** Ação 3 and Ação 50 (pages 1 and 2) get titles that the adult rule hides. */
    private fun storeHiddenTitles() = IPTVRepo(app).saveMovies(listOf("Ação"), (1..95).map {
        MovieItem(if (it == 3 || it == 50) "Ação $it XXX" else "Ação $it", "http://s/movie/u/p/$it.mp4", null, "$it", "Ação", null)
    })

    /** The screen's own search: a shown category is searched in memory; a database search pages by the rows fetched. */
    @Test
    fun searchInTheScreen() {
        storeHiddenTitles()
        open()
        category(3, 39)
        search(movies, "acao 5")
        Screens.settle(500)
        assertEquals(listOf("Ação 5"), shown())
        category(2, 0)
        search(movies, "acao")
        assertEquals("Resultados: 39/95", hint)
        scrollToEnd(78)
        scrollToEnd(93)
        assertEquals(shown().distinct(), shown())
    }

    /** The search screen (tab movies) finds by name, leaves adult titles out and opens the details. */
    @Test
    fun searchOpensTheDetails() {
        open()
        click(movies, R.id.searchWrap)
        val search = follow(GoogleTvSearchActivity::class.java)
        val results = search.findViewById<ListView>(R.id.listResults)
        val status = search.findViewById<TextView>(R.id.txtSearchStatus)
        search.findViewById<EditText>(R.id.inputSearch).setText("noite")
        Screens.settle(3_000) { status.text == "Nada encontrado" }
        search.findViewById<EditText>(R.id.inputSearch).setText("cartas")
        Screens.settle(3_000) { status.text == "Resultados: 1" }
        clickItem(results, 0)
        val details = started(MovieDetailsActivity::class.java)
        assertEquals("Cartas na Mesa", details.getStringExtra("title"))
        assertEquals("d1", details.getStringExtra("stream_id"))
        assertEquals(7.5f, details.getFloatExtra("rating", 0f))
    }

    /** A poster opens its details, Play opens the player; the favourite shows under "⭐ Favoritos". */
    @Test
    fun detailsPlayAndFavourite() {
        open()
        category(4, 2)
        clickItem(grid, 0)
        val intent = started(MovieDetailsActivity::class.java)
        assertEquals(0, intent.getIntExtra("movie_pos", -1))
        val details = org.robolectric.Robolectric.buildActivity(MovieDetailsActivity::class.java, intent).setup().get()
        assertEquals("Cartas na Mesa", details.findViewById<TextView>(R.id.txtTitle).text)
        assertEquals("★ 7,5", details.findViewById<TextView>(R.id.txtRating).text)

        click(details, R.id.btnPlay)
        val play = started(PlayerActivity::class.java)
        assertEquals("http://s/movie/u/p/d1.mp4", play.getStringExtra("url"))
        assertEquals("http://s/movie/u/p/d1.mp4", play.getStringExtra("cw_key"))
        assertEquals("movie", play.getStringExtra("cw_type"))
        assertEquals("d1", play.getStringExtra("item_id"))
        assertEquals("Drama", play.getStringExtra("category"))
        assertTrue(play.getBooleanExtra("isFullScreen", false))

        click(details, R.id.btnFavorite)
        Screens.settle(3_000) { IPTVRepo(app).isFavorite("movie", "d1") }
        assertEquals("★ Remover dos favoritos", details.findViewById<TextView>(R.id.btnFavorite).text)
        category(2, 1)
        assertEquals(listOf("Cartas na Mesa"), shown())
    }

    /** A short OK plays the entry; holding OK 3 s removes it. */
    @Test
    fun continueWatchingPlaysOrRemoves() {
        IPTVRepo(app).saveContinueWatching("movie", "http://s/movie/u/p/d2.mp4", "Ponte", "http://s/movie/u/p/d2.mp4", null, "Drama", "d2", 60_000, 90_000)
        open()
        category(1, 1)
        assertTrue(hint.startsWith("Segure OK por 3s"))
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById<View>(R.id.txtContinuar).visibility)
        assertTrue(grid.requestFocus())
        key(grid, KeyEvent.ACTION_DOWN)
        key(grid, KeyEvent.ACTION_UP)
        assertEquals("http://s/movie/u/p/d2.mp4", started(PlayerActivity::class.java).getStringExtra("url"))

        key(grid, KeyEvent.ACTION_DOWN)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3_100))
        Screens.settle(3_000) { grid.adapter.count == 0 }
        key(grid, KeyEvent.ACTION_UP)
        assertEquals("Removido de Continuar assistindo", toast())
        assertTrue(IPTVRepo(app).listContinueWatchingMovies().isEmpty())
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    /** With Config: no PIN, then a PIN set in Config; a wrong PIN keeps the lock, the right one opens it. */
    @Test
    fun adultCategoryAsksForThePin() {
        AdultContentManager.setEnabled(app, true)
        open()
        Screens.settle(3_000) { list.adapter.count == 6 }
        assertTrue(CatalogueFlow.rows(list)[5].startsWith("🔒 ▶ Adultos +18"))
        clickItem(list, 5)
        assertEquals("Defina um código adulto de 4 a 12 dígitos em Google TV Settings", toast())

        click(movies, R.id.btnAgendarDescanso)
        val config = follow(ConfigActivity::class.java)
        config.findViewById<EditText>(R.id.inputPin).setText("12")
        click(config, R.id.btnSavePin)
        assertEquals("O código adulto deve ter de 4 a 12 dígitos", toast())
        config.findViewById<EditText>(R.id.inputPin).setText("2580")
        click(config, R.id.btnSavePin)
        assertEquals("Código adulto salvo", toast())

        clickItem(list, 5)
        assertTrue(answerPin("1111").isShowing)
        assertEquals("Código adulto incorreto", toast())
        assertFalse(answerPin("2580").isShowing)
        Screens.settle(3_000) { grid.adapter.count == 3 }
        assertEquals(listOf("Noite 1", "Noite 2", "Noite 3"), shown())
    }

    /** Home, back, Config and the section buttons; the clock line. */
    @Test
    fun navigationAndClock() {
        open()
        assertTrue(movies.findViewById<TextView>(R.id.txtHoraSaudacao).text.matches(Regex("(Bom dia|Boa tarde|Boa noite) • \\d\\d:\\d\\d")))
        for ((id, target) in listOf(
            R.id.btnSerie to SeriesActivity::class.java, R.id.btnFilme to MoviesActivity::class.java,
            R.id.btnTV to LiveActivity::class.java, R.id.btnAgendarDescanso to ConfigActivity::class.java,
            R.id.btnConfigHome to VxLauncherBridgeActivity::class.java
        )) {
            click(movies, id)
            started(target)
        }
        assertFalse(movies.isFinishing)
        list.requestFocus()
        movies.onBackPressed()
        assertTrue(started(VxLauncherBridgeActivity::class.java).flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(movies.isFinishing)
    }
}
