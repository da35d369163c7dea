/*
 * A poster grid of movies that takes each cell's title from nome and its image from logo.
 */
package com.pribenia.flix

import android.content.Context

class MoviePosterAdapter(
    context: Context,
    items: MutableList<MovieItem>
) : PosterGridAdapter<MovieItem>(context, items, { it.nome }, { it.logo })
