package com.pribenia.flix

import android.content.Context
import com.bumptech.glide.request.RequestOptions

object VxImageLoader {

    enum class ImageKind { BACKGROUND, LOGO, POSTER }

    fun requestOptions(
        context: Context,
        placeholder: Int,
        error: Int,
        fallback: Int,
        kind: ImageKind
    ): RequestOptions = RequestOptions()
}
