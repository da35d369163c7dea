/*
 * Reselects the activity's last category, passing true as the focus actions do.
 */
package com.pribenia.flix

internal class SeriesLastCategoryAction(
    private val activity: SeriesActivity
) : () -> Unit {
    override fun invoke() {
        activity.selecionarCategoria(activity.ultimaCategoria, true)
    }
}
