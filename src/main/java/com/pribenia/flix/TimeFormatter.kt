package com.pribenia.flix

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The clock of the catalogue screens: São Paulo time, whatever the device's zone ("21:05", "31/12/2025"). */
object TimeFormatter {

    private val zone = TimeZone.getTimeZone("America/Sao_Paulo")

    fun nowTime(millis: Long): String = format("HH:mm", millis)

    fun nowDate(millis: Long): String = format("dd/MM/yyyy", millis)

    private fun format(pattern: String, millis: Long): String =
        SimpleDateFormat(pattern, Locale("pt", "BR")).apply { timeZone = zone }.format(Date(millis))
}
