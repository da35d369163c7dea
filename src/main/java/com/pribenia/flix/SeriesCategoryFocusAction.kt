/*
 * Selects the series category at pos and moves focus to the series grid. When the current page has
 * items, it also selects the first entry.
 */
package com.pribenia.flix

internal class SeriesCategoryFocusAction(
    private val activity: SeriesActivity,
    private val pos: Int
) : () -> Unit {
    override fun invoke() {
        activity.selecionarCategoria(pos, true)
        activity.gridSeries.requestFocus()
        if (activity.seriesListaPage.isNotEmpty()) {
            activity.gridSeries.setSelection(0)
        }
    }
}
