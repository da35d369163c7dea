package com.pribenia.flix

import android.os.Bundle

class ConfigActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
