package com.pribenia.flix

import android.os.Bundle

class SeriesDetailsActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
