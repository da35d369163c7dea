package com.pribenia.flix

import android.content.Context

class IPTVRepo(context: Context) {

    fun apagarTudo() {
    }

    fun listHomeMovieCandidates(limit: Int): List<MovieItem> = emptyList()

    fun listHomeSeriesCandidates(limit: Int): List<SeriesItem> = emptyList()

    /** type is "movie" or "series"; key is the movie URL or the series key. */
    fun removeContinueWatching(type: String, key: String?) {
    }

    // ---- Movies ----

    fun listMovieCategoriesFromXtream(): List<String> = emptyList()

    fun listMovieCategories(): List<String> = emptyList()

    fun countMovies(): Int = 0

    fun countMoviesByCategory(category: String): Int = 0

    fun searchMovies(query: String): List<MovieItem> = emptyList()

    fun listFavoriteMovies(): List<MovieItem> = emptyList()

    fun listContinueWatchingMovies(): List<MovieItem> = emptyList()

    fun listAllMoviesPaged(offset: Int, limit: Int): List<MovieItem> = emptyList()

    fun listMoviesByCategoryPaged(category: String, offset: Int, limit: Int): List<MovieItem> = emptyList()

    fun countSearchMovies(query: String): Int = 0

    fun searchMoviesPaged(query: String, offset: Int, limit: Int): List<MovieItem> = emptyList()

    // ---- Series ----

    fun listSeriesCategoriesFromXtream(): List<String> = emptyList()

    fun listSeriesCategoriesSmart(): List<String> = emptyList()

    fun countSeries(): Int = 0

    fun countSeriesByCategory(category: String): Int = 0

    fun searchSeries(query: String): List<SeriesItem> = emptyList()

    fun listFavoriteSeries(): List<SeriesItem> = emptyList()

    fun listContinueWatchingSeries(): List<SeriesItem> = emptyList()

    fun listAllSeriesPaged(offset: Int, limit: Int): List<SeriesItem> = emptyList()

    fun listSeriesByCategoryPaged(category: String, offset: Int, limit: Int): List<SeriesItem> = emptyList()

    fun countSearchSeries(query: String): Int = 0

    fun searchSeriesPaged(query: String, offset: Int, limit: Int): List<SeriesItem> = emptyList()
}
