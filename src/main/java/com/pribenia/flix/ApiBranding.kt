package com.pribenia.flix

import android.app.Activity
import android.content.Intent
import android.widget.ImageView

/** The panel's logo on the catalogue screens and their way into live TV. */
object ApiBranding {

    /** The logo that the panel's branding set (PanelBrandingManager keeps it); the bundled logo until then. */
    fun loadApiLogo(imageView: ImageView) {
        PanelBrandingManager.loadLogo(imageView.context, imageView)
    }

    fun openLive(activity: Activity) {
        activity.startActivity(Intent(activity, LiveActivity::class.java))
    }
}
