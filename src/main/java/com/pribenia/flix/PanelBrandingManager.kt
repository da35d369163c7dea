package com.pribenia.flix

import android.content.Context
import android.widget.ImageView

object PanelBrandingManager {

    fun prepare(context: Context) {
    }

    fun loadLogo(context: Context, target: ImageView, force: Boolean = false) {
    }

    fun updateRemoteBranding(
        context: Context,
        ownerId: Int,
        logoUrl: String,
        logoVersion: Long,
        revision: String
    ): Boolean = false

    fun switchOwner(context: Context, ownerId: Int) {
    }
}
