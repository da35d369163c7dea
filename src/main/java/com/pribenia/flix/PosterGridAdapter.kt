package com.pribenia.flix

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide

/** A poster with the placeholder while it loads or when it is missing. */
internal fun posterOptions(context: Context) = VxImageLoader.requestOptions(
    context,
    placeholder = R.drawable.bg_poster_placeholder,
    error = R.drawable.bg_poster_placeholder,
    fallback = R.drawable.bg_poster_placeholder,
    kind = VxImageLoader.ImageKind.POSTER
)

/**
 * The poster grid of the Movies and Series screens, over its own copy of the items (the screens keep appending to
 * theirs). Cell: res/layout/item_poster.xml. A click reaches the screen through the GridView's item-click listener
 * (the grid blocks descendant focus and the cells take no clicks).
 */
open class PosterGridAdapter<T>(
    private val context: Context,
    initial: List<T>,
    private val title: (T) -> String?,
    private val poster: (T) -> String?
) : BaseAdapter() {

    private val items = ArrayList(initial)
    private val options = posterOptions(context)
    private var focusedPosition = -1
    private var continueWatching = false
    private var cardWidth = 0
    private var cardHeight = 0
    private var imageHeight = 0
    /** Poster URLs already asked for by preloadVisibleWindow, so each scroll asks only for new ones. */
    private val prefetched = HashSet<String>()
    private var closed = false

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): T = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val cell = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_poster, parent, false)
        val item = items[position]
        val frame = cell.findViewById<FrameLayout>(R.id.framePoster)
        if (cardHeight > 0 && cell.layoutParams?.height != cardHeight) {
            cell.layoutParams = AbsListView.LayoutParams(cardWidth, cardHeight)
            frame.layoutParams.height = imageHeight
            cell.findViewById<View>(R.id.txtTitle).layoutParams.height = cardHeight - imageHeight
        }
        cell.findViewById<TextView>(R.id.txtTitle).text = title(item).orEmpty()
        cell.findViewById<View>(R.id.txtContinuar).visibility = if (continueWatching) View.VISIBLE else View.GONE
        val focused = position == focusedPosition
        cell.isSelected = focused
        frame.foreground = if (focused) focusRing() else null
        Glide.with(context).load(poster(item)).apply(options).into(cell.findViewById<ImageView>(R.id.imgPoster))
        return cell
    }

    /** Copies the list: the caller keeps changing its own. */
    fun setItems(items: List<T>) {
        val copy = items.toList()
        this.items.clear()
        this.items.addAll(copy)
        notifyDataSetChanged()
    }

    fun addItems(items: List<T>) {
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /** Marks every cell as an item to resume ("▶ Continuar"). */
    fun setContinueWatchingMode(enabled: Boolean) {
        if (continueWatching == enabled) return
        continueWatching = enabled
        notifyDataSetChanged()
    }

    /** The cell drawn focused when it is bound (−1: none); the screen redraws the visible cells itself. */
    fun setFocusedPosition(position: Int) {
        focusedPosition = position
    }

    /** Pixel sizes of a cell and of its poster; the screen rebinds the visible cells after it. */
    fun setFixedGridMetrics(cardWidth: Int, cardHeight: Int, imageHeight: Int) {
        this.cardWidth = cardWidth
        this.cardHeight = cardHeight
        this.imageHeight = imageHeight
    }

    /** Fetches the posters of [first]..[last] and of the next two rows, each URL once. */
    fun preloadVisibleWindow(first: Int, last: Int) {
        if (closed) return
        for (position in first.coerceAtLeast(0)..(last + 8).coerceAtMost(items.size - 1)) {
            val url = poster(items[position])?.takeIf { it.isNotBlank() } ?: continue
            if (prefetched.add(url)) Glide.with(context).load(url).apply(options).preload()
        }
    }

    fun clearAll() {
        items.clear()
        prefetched.clear()
        notifyDataSetChanged()
    }

    /** No more prefetching (the screen is closing). */
    fun shutdown() {
        closed = true
    }

    private fun focusRing() = GradientDrawable().apply {
        val density = context.resources.displayMetrics.density
        cornerRadius = 20 * density
        setColor(Color.TRANSPARENT)
        setStroke((4 * density).toInt(), Color.WHITE)
    }
}
