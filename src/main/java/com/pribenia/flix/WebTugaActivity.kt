package com.pribenia.flix

import android.os.Bundle

class WebTugaActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
