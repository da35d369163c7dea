package com.pribenia.flix

import android.content.Context
import okhttp3.OkHttpClient

object AppHttpClientFactory {

    /** A fresh builder that shares the app client's connection pool and threads; callers set their own limits. */
    @Suppress("UNUSED_PARAMETER")
    fun newBuilder(context: Context): OkHttpClient.Builder = NetHttp.client.newBuilder()
}
