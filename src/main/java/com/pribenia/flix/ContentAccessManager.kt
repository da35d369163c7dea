package com.pribenia.flix

import android.content.Context

object ContentAccessManager {

    fun warm(context: Context) {
    }

    fun ensureLoaded(context: Context) {
    }

    fun invalidateCache() {
    }

    fun isMovieCategoryAllowed(context: Context, category: String): Boolean = true

    fun isSeriesCategoryAllowed(context: Context, category: String): Boolean = true

    fun filterMovies(context: Context, items: List<MovieItem>): List<MovieItem> = items

    fun filterSeries(context: Context, items: List<SeriesItem>): List<SeriesItem> = items
}
