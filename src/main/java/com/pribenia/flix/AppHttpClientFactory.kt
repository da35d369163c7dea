package com.pribenia.flix

import android.content.Context
import okhttp3.OkHttpClient

object AppHttpClientFactory {

    fun newBuilder(context: Context): OkHttpClient.Builder = OkHttpClient.Builder()
}
