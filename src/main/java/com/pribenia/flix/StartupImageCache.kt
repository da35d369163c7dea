package com.pribenia.flix

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/** The support QR shown at start: the reseller's, from the panel, over the bundled one. */
object StartupImageCache {

    /** Shows the bundled QR at once, then the panel's QR for the branding owner if it loads. */
    fun loadQr(target: ImageView) {
        val context = target.context
        val owner = PanelBrandingManager.ownerId(context)
        Glide.with(context)
            .load("${VxEndpointRuntime.BASE}assets/qrcode.png?owner=$owner")
            .apply(RequestOptions().placeholder(R.drawable.qr_suporte_branco).error(R.drawable.qr_suporte_branco))
            .into(target)
    }
}
