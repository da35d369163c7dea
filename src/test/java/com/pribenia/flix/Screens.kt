package com.pribenia.flix

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Test helpers: run the main looper while background threads work, draw an activity, dump its view tree. */
object Screens {

    /** Runs the main looper for [ms] milliseconds of real time, or until [until] holds. */
    fun settle(ms: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Draws the activity's decor view into a Bitmap (needs @GraphicsMode(NATIVE)) and writes it as PNG. */
    fun capture(activity: Activity, file: File): Bitmap {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }

    /** One line per shown view: indentation, class, id name, text, size and place. */
    fun dump(view: View, depth: Int = 0, out: StringBuilder = StringBuilder()): String {
        if (view.visibility != View.VISIBLE) return out.toString()
        val id = if (view.id != View.NO_ID) {
            runCatching { "#" + view.resources.getResourceEntryName(view.id) }.getOrElse { "#0x" + Integer.toHexString(view.id) }
        } else ""
        val text = (view as? TextView)?.let { tv ->
            val t = tv.text?.toString().orEmpty()
            val h = tv.hint?.toString()
            " text=\"$t\"" + if (h != null && t.isEmpty()) " hint=\"$h\"" else ""
        } ?: ""
        val loc = IntArray(2).also { view.getLocationInWindow(it) }
        out.append("  ".repeat(depth)).append(view.javaClass.simpleName).append(id).append(text)
            .append(" [").append(view.width).append('x').append(view.height)
            .append(" @").append(loc[0]).append(',').append(loc[1]).append("]\n")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1, out)
        return out.toString()
    }
}
