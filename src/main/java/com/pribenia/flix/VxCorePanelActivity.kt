package com.pribenia.flix

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import kotlin.concurrent.thread

/**
 * The home after login (extras start_section "home"|"live"|"movies"|"series", reload_db, from_login_modal): the
 * account's name and expiry (UserDB) and the sections Live TV, Movies, Series and Config. VxLauncherBridgeActivity
 * is this home too.
 */
open class VxCorePanelActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        ApiBranding.loadApiLogo(findViewById(R.id.imgLogo))
        val sections = mapOf(
            "live" to (R.id.btnHomeLive to LiveActivity::class.java),
            "movies" to (R.id.btnHomeMovies to MoviesActivity::class.java),
            "series" to (R.id.btnHomeSeries to SeriesActivity::class.java),
            "config" to (R.id.btnHomeConfig to ConfigActivity::class.java)
        )
        for ((id, target) in sections.values) {
            findViewById<View>(id).setOnClickListener { startActivity(Intent(this, target)) }
        }
        // The login just stored a new catalogue: the category lists are read again from the database.
        if (intent.getBooleanExtra("reload_db", false)) CatalogMemoryCache.clear()
        refreshAccountExpirationFromPanel()
        val start = sections[intent.getStringExtra("start_section")]?.first ?: R.id.btnHomeLive
        findViewById<View>(start).requestFocus()
    }

    override fun onResume() {
        super.onResume()
        applyAccessVisibility()
    }

    /** Shows the account's name and expiry as UserDB holds them now (the device pulse updates the expiry). */
    fun refreshAccountExpirationFromPanel() {
        val account = runCatching { UserDB.getInstance(this).get() }.getOrNull().orEmpty()
        val name = account["nome_cliente"].orEmpty().ifBlank { account["username"].orEmpty() }
        findViewById<TextView>(R.id.txtAccountName).text = if (name.isBlank()) "Minha conta" else "Olá, $name"
        findViewById<TextView>(R.id.txtAccountExpiry).text = "Vencimento: " + account["vencimento"].orEmpty().ifBlank { "—" }
    }

    /**
     * Shows only the sections that the panel's access rules leave: the rules block categories, so Movies (Series)
     * hides when every movie (series) category of the catalogue is blocked.
     */
    fun applyAccessVisibility() {
        thread(name = "home-access", isDaemon = true) {
            val repo = IPTVRepo(this)
            val movies = runCatching { repo.listMovieCategories() }.getOrDefault(emptyList())
            val series = runCatching { repo.listSeriesCategoriesSmart() }.getOrDefault(emptyList())
            val showMovies = movies.isEmpty() || movies.any { ContentAccessManager.isMovieCategoryAllowed(this, it) }
            val showSeries = series.isEmpty() || series.any { ContentAccessManager.isSeriesCategoryAllowed(this, it) }
            runOnUiThread {
                findViewById<View>(R.id.btnHomeMovies).visibility = if (showMovies) View.VISIBLE else View.GONE
                findViewById<View>(R.id.btnHomeSeries).visibility = if (showSeries) View.VISIBLE else View.GONE
            }
        }
    }
}
