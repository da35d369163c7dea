package com.pribenia.flix

import android.os.Bundle

class MovieDetailsActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
