/*
 * SeriesActivity's poster grid, starting empty, given each series' nome and logo.
 */
package com.pribenia.flix

class SeriesPosterAdapter(activity: SeriesActivity) :
    PosterGridAdapter<SeriesItem>(activity, emptyList(), { it.nome }, { it.logo })
