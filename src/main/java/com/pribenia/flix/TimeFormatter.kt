package com.pribenia.flix

object TimeFormatter {

    fun nowTime(millis: Long): String = ""

    fun nowDate(millis: Long): String = ""
}
