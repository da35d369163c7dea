package com.pribenia.flix

/** A live channel of the catalogue; url is the Xtream stream URL, epgChannelId the XMLTV channel id. */
data class LiveChannel(
    val nome: String,
    val url: String,
    val logo: String?,
    val streamId: String,
    val category: String,
    val epgChannelId: String
)
