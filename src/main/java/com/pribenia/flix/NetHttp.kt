package com.pribenia.flix

import okhttp3.OkHttpClient

object NetHttp {

    val client: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { OkHttpClient() }
}
