/*
 * One series entry: name, category, optional logo, id, optional rating.
 */
package com.pribenia.flix

data class SeriesItem(
    val nome: String,
    val category: String,
    val logo: String?,
    val seriesId: String,
    val tmdb_rating: Float?
)
