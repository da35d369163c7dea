/*
 * Exercises IPTVRepo on the test application's database: counts against paging, category order,
 * search matching, favourites and continue-watching across catalogue replacements, and reads
 * running alongside a replacement. storeMovies saves 95 movies over four server categories plus
 * one category the server does not list. Each save replaces only its own section.
 */
package com.pribenia.flix

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IPTVRepoTest {

    private val repo = IPTVRepo(RuntimeEnvironment.getApplication())

    private fun movie(id: Int, name: String, cat: String) = MovieItem(name, "http://s/movie/u/p/$id.mp4", null, "$id", cat, null)

    private fun storeMovies() {
        // 95 movies over three categories, in the server's order; "Sem Grupo" is not in the server's category list.
        val cats = listOf("Ação", "Comédia", "Adultos +18", "Vazia")
        // i = 95 goes to "Sem Grupo"; other multiples of 19 (19, 38, 57, 76) are adult; remaining
        // evens give 45 Ação and remaining odds 45 Comédia; "Vazia" gets none.
        val items = (1..95).map { i ->
            when {
                i == 95 -> movie(i, "Solto", "Sem Grupo")
                i % 19 == 0 -> movie(i, "Noite $i", "Adultos +18")
                i % 2 == 0 -> movie(i, "Filme Ação $i", "Ação")
                else -> movie(i, "Comedia $i", "Comédia")
            }
        }
        repo.saveMovies(cats, items)
    }

    @Test
    fun countsAndPagesWalkTheSameSetInAStableOrder() {
        storeMovies()
        val total = repo.countMovies()
        // Offsets 0, 40 and 80 return 40, 40 and 15 movies.
        val pages = (0 until total step 40).flatMap { repo.listAllMoviesPaged(it, 40) }
        assertEquals(95, total)
        // Pages keep the insertion order, ids "1" to "95".
        assertEquals((1..95).map { "$it" }, pages.map { it.movieId })
        assertEquals(pages, repo.listAllMoviesPaged(0, 95))
        assertTrue(repo.listAllMoviesPaged(95, 40).isEmpty())

        val inCat = repo.countMoviesByCategory("Ação")
        // The second page starts at 20 and asks for 40, so with 45 Ação movies it returns the
        // remaining 25.
        val catPages = repo.listMoviesByCategoryPaged("Ação", 0, 20) + repo.listMoviesByCategoryPaged("Ação", 20, 40)
        assertEquals(inCat, catPages.size)
        assertEquals(catPages.map { it.movieId }.distinct(), catPages.map { it.movieId })
        assertTrue(catPages.all { it.category == "Ação" })
        // Category match is exact: lower-case "ação" finds nothing.
        assertEquals(0, repo.countMoviesByCategory("ação"))
    }

    @Test
    fun categoryListsFollowTheServerOrder() {
        storeMovies()
        assertEquals(listOf("Ação", "Comédia", "Adultos +18", "Vazia"), repo.listMovieCategoriesFromXtream())
        // Local categories: only those with items, server order first, then the others.
        assertEquals(listOf("Ação", "Comédia", "Adultos +18", "Sem Grupo"), repo.listMovieCategories())
        repo.saveSeries(listOf("B", "A"), listOf(SeriesItem("S1", "A", null, "1", null), SeriesItem("S2", "B", null, "2", 7f)))
        assertEquals(listOf("B", "A"), repo.listSeriesCategoriesSmart())
        // S2, from category B and rated 7, comes before S1.
        assertEquals(listOf("S2", "S1"), repo.listHomeSeriesCandidates(5).map { it.nome })
        // Replacing one section leaves the others.
        repo.saveMovies(listOf("Drama"), listOf(movie(500, "Novo", "Drama")))
        assertEquals(listOf("Drama"), repo.listMovieCategories())
        // Saving movies left the two stored series in place.
        assertEquals(2, repo.countSeries())
    }

    @Test
    fun searchMatchesNameOrCategoryIgnoringCaseAccentsAndWildcards() {
        storeMovies()
        repo.saveMovies(
            listOf("Ação", "Adultos +18"),
            listOf(
                movie(1, "Coração Valente", "Ação"), movie(2, "CORACAO de Pedra", "Ação"), movie(3, "50% Off", "Ação"),
                movie(4, "Noite", "Adultos +18"), movie(5, "Adultério", "Ação")
            )
        )
        // "coraçao" finds both "Coração" and "CORACAO", so case and accents are ignored.
        assertEquals(listOf("1", "2"), repo.searchMovies("coraçao").map { it.movieId })
        assertEquals(listOf("3"), repo.searchMovies("50%").map { it.movieId })
        // "%" is matched literally, and "_" matches nothing since no name contains one.
        assertEquals(0, repo.countSearchMovies("_"))
        // "adult" finds the "Adultos +18" members (by category) and a title containing it.
        assertEquals(listOf("4", "5"), repo.searchMovies("adult").map { it.movieId })
        // Two pages split at 2 add up to the count.
        assertEquals(repo.countSearchMovies("a"), repo.searchMoviesPaged("a", 0, 2).size + repo.searchMoviesPaged("a", 2, 40).size)

        repo.saveSeries(listOf("Animes"), listOf(SeriesItem("Ação Total", "Animes", null, "7", null)))
        assertEquals(1, repo.countSearchSeries("ACAO"))
        // "anime" matches through the category "Animes".
        assertEquals("7", repo.searchSeriesPaged("anime", 0, 40).single().seriesId)
    }

    @Test
    fun favouritesAndContinueWatchingSurviveACatalogueReplacement() {
        storeMovies()
        repo.saveSeries(listOf("A"), listOf(SeriesItem("Série", "A", "c.jpg", "77", 9f)))
        repo.setFavorite("movie", "2", true)
        repo.setFavorite("movie", "4", true)
        // Marking the same favourite twice keeps one entry.
        repo.setFavorite("movie", "4", true)
        repo.setFavorite("series", "77", true)
        repo.saveContinueWatching("movie", "u1", "Um", "u1", null, "Ação", "2", 10, 100)
        repo.saveContinueWatching("movie", "u2", "Dois", "u2", null, "Ação", "4", 10, 100)
        // Same url as the first entry, so it updates it to position 50.
        repo.saveContinueWatching("movie", "u1", "Um", "u1", null, "Ação", "2", 50, 100)
        repo.saveContinueWatching("series", "SERIE:Série|A", "Série S01E02 Piloto", "e.mp4", "c.jpg", "A", "77", 5, 9)

        storeMovies()
        // The favourites survived the replacement; "4" comes first although "2" was marked first.
        assertEquals(listOf("4", "2"), repo.listFavoriteMovies().map { it.movieId })
        assertTrue(repo.isFavorite("series", "77"))
        // "Um", updated last, comes before "Dois".
        assertEquals(listOf("Um", "Dois"), repo.listContinueWatchingMovies().map { it.nome })
        // A series entry comes back as the SeriesItem with id "77".
        assertEquals(SeriesItem("Série", "A", "c.jpg", "77", 9f), repo.listContinueWatchingSeries().single())

        repo.setFavorite("movie", "2", false)
        repo.removeContinueWatching("movie", "u1")
        repo.removeContinueWatching("series", "SERIE:Série|A")
        assertFalse(repo.isFavorite("movie", "2"))
        assertEquals(listOf("u2"), repo.listContinueWatchingMovies().map { it.url })
        assertTrue(repo.listContinueWatchingSeries().isEmpty())

        // apagarTudo clears catalogue, categories, favourites and continue-watching.
        repo.apagarTudo()
        assertEquals(0, repo.countMovies())
        assertTrue(repo.listFavoriteSeries().isEmpty() && repo.listContinueWatchingMovies().isEmpty())
        assertTrue(repo.listMovieCategories().isEmpty())
    }

    @Test
    fun liveChannelsAndConcurrentReadersDuringAReplacement() {
        val channels = (1..30).map { LiveChannel("C$it", "http://s/live/u/p/$it.ts", null, "$it", if (it <= 10) "Notícias" else "Esportes", "e$it") }
        repo.saveLive(listOf("Esportes", "Notícias", "Filmes"), channels)
        // "Filmes" has no channels and is left out; the others keep the server's order.
        assertEquals(listOf("Esportes", "Notícias"), repo.listLiveCategories())
        assertEquals((1..10).map { "C$it" }, repo.listLiveChannels("Notícias").map { it.nome })
        assertEquals(30, repo.listLiveChannels().size)

        // The screens read from two threads while a download replaces the catalogue.
        val pool = Executors.newFixedThreadPool(3)
        // Two readers, each doing 30 rounds of reads while the writer saves ten times.
        val reads = (1..2).map { pool.submit<Int> { (1..30).sumOf { repo.listLiveChannels().size + repo.listLiveCategories().size } } }
        val write = pool.submit { repeat(10) { repo.saveLive(listOf("Notícias"), channels.take(10)) } }
        // get rethrows any exception from a worker, and the timeout fails the test instead of
        // hanging.
        write.get(20, TimeUnit.SECONDS)
        reads.forEach { it.get(20, TimeUnit.SECONDS) }
        pool.shutdown()
        // The last save wins: only "Notícias" remains.
        assertEquals(listOf("Notícias"), repo.listLiveCategories())
    }
}
