package com.pribenia.flix

import okhttp3.OkHttpClient

object TrialApiClient {

    data class Result(
        val isSuccess: Boolean,
        val retryable: Boolean = false,
        val status: String = "",
        val message: String = "",
        val username: String = "",
        val password: String = "",
        val dns: String? = null,
        val dnsList: List<String> = emptyList(),
        val expiration: String? = null
    )

    fun create(
        client: OkHttpClient,
        url: String,
        mac: String,
        type: String,
        name: String,
        whatsapp: String,
        allowRepeat: Boolean
    ): Result = Result(isSuccess = false, status = "error")
}
