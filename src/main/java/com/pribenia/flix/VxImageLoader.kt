package com.pribenia.flix

import android.content.Context
import com.bumptech.glide.request.RequestOptions

/** Glide options of the app's images: the placeholders, and the scale that suits each kind. */
object VxImageLoader {

    enum class ImageKind { BACKGROUND, LOGO, POSTER }

    fun requestOptions(
        context: Context,
        placeholder: Int,
        error: Int,
        fallback: Int,
        kind: ImageKind
    ): RequestOptions {
        val options = RequestOptions().placeholder(placeholder).error(error).fallback(fallback).dontAnimate()
        return if (kind == ImageKind.LOGO) options.fitCenter() else options.centerCrop()
    }
}
