package com.pribenia.flix

import android.content.Context
import android.content.SharedPreferences
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * The reseller's branding (preferences "panel_branding"): whose it is, and the logo the panel names for
 * it. Without one the bundled logo shows.
 */
object PanelBrandingManager {

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("panel_branding", Context.MODE_PRIVATE)

    /** Loads the saved branding into memory before the first logo load reads it. */
    fun prepare(context: Context) {
        prefs(context).all
    }

    /** The reseller whose branding shows; 0 when none. */
    internal fun ownerId(context: Context): Int = prefs(context).getInt("owner_id", 0)

    /** The reseller's logo, or the bundled one; a view already showing that logo is left alone unless [force]. */
    fun loadLogo(context: Context, target: ImageView, force: Boolean = false) {
        val p = prefs(context)
        val url = p.getString("logo_url", "").orEmpty()
        if (url.isEmpty()) {
            target.tag = null
            target.setImageResource(R.drawable.logo)
            return
        }
        val version = p.getLong("logo_version", 0L)
        val source = if (version > 0L) url + (if ('?' in url) "&" else "?") + "v=$version" else url
        if (!force && target.tag == source) return
        target.tag = source
        val logo = RequestOptions().placeholder(R.drawable.logo).error(R.drawable.logo)
        Glide.with(context).load(source).apply(logo).into(target)
    }

    /** Saves what the panel sent; true when it differs from what was saved, so the caller redraws. */
    fun updateRemoteBranding(
        context: Context,
        ownerId: Int,
        logoUrl: String,
        logoVersion: Long,
        revision: String
    ): Boolean {
        val p = prefs(context)
        val owner = ownerId.coerceAtLeast(0)
        val signature = "$owner|${logoUrl.trim()}|$logoVersion|${revision.trim()}"
        if (p.getString("signature", null) == signature) return false
        p.edit()
            .putInt("owner_id", owner)
            .putString("logo_url", logoUrl.trim())
            .putLong("logo_version", logoVersion)
            .putString("signature", signature)
            .apply()
        return true
    }

    /** The logged-in reseller becomes the owner; another reseller's logo gives way to the bundled one until the panel sends theirs. */
    fun switchOwner(context: Context, ownerId: Int) {
        val p = prefs(context)
        if (ownerId <= 0 || ownerId == p.getInt("owner_id", 0)) return
        p.edit().clear().putInt("owner_id", ownerId).apply()
    }
}
