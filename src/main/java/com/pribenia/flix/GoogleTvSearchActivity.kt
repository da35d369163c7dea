package com.pribenia.flix

import android.os.Bundle

class GoogleTvSearchActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
