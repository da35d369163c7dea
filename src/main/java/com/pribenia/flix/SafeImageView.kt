package com.pribenia.flix

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class SafeImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ImageView(context, attrs)
