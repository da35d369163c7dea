package com.pribenia.flix

import android.widget.ImageView

object StartupImageCache {

    fun loadQr(target: ImageView) {
    }
}
