package com.pribenia.flix

object XtreamEndpoint {

    /** A server base URL with the account that uses it. */
    data class Connection(
        val baseUrl: String,
        val username: String,
        val password: String
    ) {
        val isComplete: Boolean
            get() = baseUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()
    }

    fun normalizeBase(value: String?): String = ""

    fun resolve(dns: String, username: String, password: String): Connection =
        Connection(baseUrl = "", username = "", password = "")

    fun normalizeDnsList(list: List<String>): List<String> = emptyList()

    fun sameAccountBase(a: String, b: String): Boolean = false
}
