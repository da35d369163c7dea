package com.pribenia.flix

import android.app.Activity
import android.widget.ImageView

object ApiBranding {

    fun loadApiLogo(imageView: ImageView) {
    }

    fun openLive(activity: Activity) {
    }
}
