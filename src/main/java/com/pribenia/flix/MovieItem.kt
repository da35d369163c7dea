/*
 * Holds one movie entry for the lists; every field may be null.
 */
package com.pribenia.flix

data class MovieItem(
    val nome: String?,
    val url: String?,
    val logo: String?,
    val movieId: String?,
    val category: String?,
    val tmdb_rating: Float?
)
