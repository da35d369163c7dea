package com.pribenia.flix

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Xtream server addresses as the panel and users write them, made into one clean form. */
object XtreamEndpoint {

    private val SCHEME = Regex("^[A-Za-z][A-Za-z0-9+.-]*://")
    private val STREAM_PATHS = setOf("live", "movie", "series")

    /** A server base URL with the account that uses it. */
    data class Connection(
        val baseUrl: String,
        val username: String,
        val password: String
    ) {
        val isComplete: Boolean
            get() = baseUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()
    }

    /**
     * "scheme://host[:port]": http when no scheme is written, host in lower case, the default port,
     * path, query and credentials dropped. "" for a blank value, text shaped like JSON, or anything that
     * isn't an http(s) address.
     */
    fun normalizeBase(value: String?): String {
        val raw = value.orEmpty().trim()
        if (raw.isEmpty() || raw.startsWith("{") || raw.startsWith("[") || raw.any { it.isWhitespace() }) return ""
        val url = (if (SCHEME.containsMatchIn(raw)) raw else "http://$raw").toHttpUrlOrNull() ?: return ""
        val host = if (':' in url.host) "[${url.host}]" else url.host
        val port = if (url.port == HttpUrl.defaultPort(url.scheme)) "" else ":${url.port}"
        return "${url.scheme}://$host$port"
    }

    /**
     * The base of [dns] with the account. A blank user or password is taken from the address itself when
     * it is a full link: ?username=&password= (get.php, player_api.php) or /live|movie|series/user/pass/….
     */
    fun resolve(dns: String, username: String, password: String): Connection {
        var user = username.trim()
        var pass = password.trim()
        val raw = dns.trim()
        val url = (if (SCHEME.containsMatchIn(raw)) raw else "http://$raw").toHttpUrlOrNull()
        if (url != null && (user.isEmpty() || pass.isEmpty())) {
            val segments = url.pathSegments
            val fromPath = segments.size >= 3 && segments[0] in STREAM_PATHS
            if (user.isEmpty()) user = url.queryParameter("username")?.trim().orEmpty().ifEmpty { if (fromPath) segments[1] else "" }
            if (pass.isEmpty()) pass = url.queryParameter("password")?.trim().orEmpty().ifEmpty { if (fromPath) segments[2] else "" }
        }
        return Connection(baseUrl = normalizeBase(raw), username = user, password = pass)
    }

    /** Each entry normalized, blanks dropped, the first of equal bases kept, in order. */
    fun normalizeDnsList(list: List<String>): List<String> =
        list.map(::normalizeBase).filter { it.isNotEmpty() }.distinct()

    /** True when both name the same server base. */
    fun sameAccountBase(a: String, b: String): Boolean {
        val base = normalizeBase(a)
        return base.isNotEmpty() && base == normalizeBase(b)
    }
}
