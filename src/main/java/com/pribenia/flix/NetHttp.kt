package com.pribenia.flix

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** The app's shared OkHttp client. Its limits also bound how long the device pulse's one thread can wait. */
object NetHttp {

    val client: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
