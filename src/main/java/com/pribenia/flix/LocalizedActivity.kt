package com.pribenia.flix

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Base of the app's screens: every screen runs in Brazilian Portuguese, the language of all the
 * app's texts, whatever the device language.
 */
open class LocalizedActivity : Activity() {

    override fun attachBaseContext(newBase: Context) {
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale("pt", "BR"))
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }
}
