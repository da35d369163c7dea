package com.pribenia.flix

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

class MoviePosterAdapter(
    private val context: Context,
    private val items: MutableList<MovieItem>
) : BaseAdapter() {

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): MovieItem = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
        convertView ?: View(context)

    /** Copies the list: the caller keeps changing its own. */
    fun setItems(items: List<MovieItem>) {
        val copy = items.toList()
        this.items.clear()
        this.items.addAll(copy)
        notifyDataSetChanged()
    }

    fun addItems(items: List<MovieItem>) {
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun setContinueWatchingMode(enabled: Boolean) {
    }

    fun setFocusedPosition(position: Int) {
    }

    fun setFixedGridMetrics(cardWidth: Int, cardHeight: Int, imageHeight: Int) {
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
