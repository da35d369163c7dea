package com.pribenia.flix

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.ImageView

/** An ImageView that drops an image it can't draw (recycled or too large) instead of crashing the screen. */
class SafeImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ImageView(context, attrs) {

    override fun onDraw(canvas: Canvas) {
        try {
            super.onDraw(canvas)
        } catch (_: RuntimeException) {
            setImageDrawable(null)
        }
    }
}
