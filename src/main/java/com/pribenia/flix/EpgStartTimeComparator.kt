/*
 * Orders EPG items by ascending startTime, for sorting guide entries chronologically.
 */
package com.pribenia.flix

internal class EpgStartTimeComparator : Comparator<SharedPlayerManager.EPGItem> {
    override fun compare(a: SharedPlayerManager.EPGItem, b: SharedPlayerManager.EPGItem): Int =
        compareValues(a.startTime, b.startTime)
}
