package com.pribenia.flix

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

class SeriesPosterAdapter(private val activity: SeriesActivity) : BaseAdapter() {

    private val items = ArrayList<SeriesItem>()

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): SeriesItem = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
        convertView ?: View(activity)

    /** Copies the list: the caller keeps changing its own. */
    fun setItems(items: List<SeriesItem>) {
        val copy = items.toList()
        this.items.clear()
        this.items.addAll(copy)
        notifyDataSetChanged()
    }

    fun addItems(items: List<SeriesItem>) {
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun setContinueWatchingMode(enabled: Boolean) {
    }

    fun setFocusedPosition(position: Int) {
    }

    fun setFixedGridMetrics(cellWidthPx: Int, cellHeightPx: Int, posterHeightPx: Int) {
    }

    fun preloadVisibleWindow(first: Int, last: Int) {
    }

    fun clearAll() {
        items.clear()
        notifyDataSetChanged()
    }

    fun shutdown() {
    }
}
