/*
 * Robolectric tests of the content filters: ContentAccessManager's blocked-category rules, read
 * from the content_access_rules preferences, and AdultContentManager's name checks and PIN.
 * saveRules writes both JSON lists and then invalidates the manager's cache, and every direct
 * preference change needs that call before the new rules are seen. shownCategories builds the real
 * MoviesActivity and reads the labels of its category list.
 */
package com.pribenia.flix

import android.content.Context
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccessRulesTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    private fun saveRules(movies: String, series: String) {
        app.getSharedPreferences("content_access_rules", Context.MODE_PRIVATE).edit()
            .putString("blocked_movie_categories", movies).putString("blocked_series_categories", series).commit()
        ContentAccessManager.invalidateCache()
    }

    private fun shownCategories(): List<String> {
        val list = Robolectric.buildActivity(MoviesActivity::class.java).setup().get().findViewById<ListView>(R.id.listCategorias)
        Screens.settle(5_000) { list.adapter.count > 3 }
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
    }

    /** Blocked categories and, with adult content off, adult ones leave the Movies screen's list. */
    @Test
    fun blockedAndAdultCategoriesLeaveTheMoviesList() {
        IPTVRepo(app).saveMovies(
            listOf("Ação", "Terror", "Adultos +18", "Drama"),
            listOf("Ação", "Terror", "Adultos +18", "Drama").mapIndexed { i, c -> MovieItem("F$i", "u$i", null, "$i", c, null) }
        )
        // The rule says TERROR while the catalogue says Terror, so the match must ignore case;
        // Adultos +18 leaves the list through the adult filter, not through a rule.
        saveRules("""["TERROR"]""", "[]")

        assertEquals(listOf("Todos", "Continuar assistindo", "⭐ Favoritos", "Ação", "Drama"), shownCategories())
    }

    @Test
    fun accessRulesMatchNamesIgnoringCaseAndAccents() {
        // No rules: everything is allowed.
        saveRules("[]", "[]")
        assertTrue(ContentAccessManager.isMovieCategoryAllowed(app, "Terror"))
        assertTrue(ContentAccessManager.isSeriesCategoryAllowed(app, "Animes"))

        // The rules lack the names' accents and carry extra spaces: Acao blocks AÇÃO, and the
        // padded séries policiais blocks Series Policiais, while a movie rule never touches
        // series.
        saveRules("""["Acao"]""", """[" séries policiais "]""")
        assertFalse(ContentAccessManager.isMovieCategoryAllowed(app, "AÇÃO"))
        assertTrue(ContentAccessManager.isSeriesCategoryAllowed(app, "Ação"))
        assertFalse(ContentAccessManager.isSeriesCategoryAllowed(app, "Series Policiais"))
        val movies = listOf(MovieItem("A", "u", null, "1", "ação", null), MovieItem("B", "u", null, "2", "Drama", null), MovieItem("C", "u", null, "3", null, null))
        // A movie with a null category (C) is kept, and the lower-case ação is dropped just like
        // AÇÃO.
        assertEquals(listOf("B", "C"), ContentAccessManager.filterMovies(app, movies).map { it.nome })
        val series = listOf(SeriesItem("S", "Séries Policiais", null, "1", null), SeriesItem("T", "Comédia", null, "2", null))
        assertEquals(listOf("T"), ContentAccessManager.filterSeries(app, series).map { it.nome })

        // Wiped rules (logout) allow everything again once invalidated.
        app.getSharedPreferences("content_access_rules", Context.MODE_PRIVATE).edit().clear().commit()
        // Clearing the preferences alone is not enough; the cache has to be invalidated before the
        // empty rules apply.
        ContentAccessManager.invalidateCache()
        assertTrue(ContentAccessManager.isMovieCategoryAllowed(app, "Ação"))
    }

    @Test
    fun adultCategoriesAndTitlesAreRecognisedByName() {
        listOf("Adultos +18", "ADULTO", "XXX Hot", "Filmes +18", "[18+] Noite", "Eróticos", "Adults").forEach {
            assertTrue(it, AdultContentManager.isAdultCategory(it))
        }
        // A year such as 2018 or a bare leading 18 is not an adult marker, unlike the +18 and
        // [18+] forms above.
        listOf("Todos", "Ação", "Top 2018", "18 Anos Depois", "Continuar assistindo").forEach {
            assertFalse(it, AdultContentManager.isAdultCategory(it))
        }
        assertTrue(AdultContentManager.isAdultContent("Noite", "Adultos +18"))
        assertTrue(AdultContentManager.isAdultContent("Filme XXX", "Todos"))
        assertTrue(AdultContentManager.isAdultContent("Noite [+18]", null))
        assertFalse(AdultContentManager.isAdultContent("Young Adult", "Drama"))
        assertFalse(AdultContentManager.isAdultContent(null, null))
    }

    /** The PIN is 4 to 12 digits (a short one is refused in MoviesScreenTest); a refused PIN saves nothing. */
    @Test
    fun pinIsFourToTwelveDigits() {
        assertTrue(AdultContentManager.setPin(app, "0420"))
        assertFalse(AdultContentManager.setPin(app, "12a4"))
        assertFalse(AdultContentManager.setPin(app, "1234567890123"))
        assertTrue(AdultContentManager.matchesPin(app, "0420"))
    }
}
