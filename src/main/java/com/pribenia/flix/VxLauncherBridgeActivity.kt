package com.pribenia.flix

import android.os.Bundle

class VxLauncherBridgeActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    fun applyAccessVisibility() {
    }
}
