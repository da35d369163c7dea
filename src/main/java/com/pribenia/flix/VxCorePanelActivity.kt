package com.pribenia.flix

import android.os.Bundle

class VxCorePanelActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    fun refreshAccountExpirationFromPanel() {
    }
}
