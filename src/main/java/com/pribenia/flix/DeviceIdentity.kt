package com.pribenia.flix

import android.content.Context

object DeviceIdentity {

    fun normalizedMac(context: Context): String = ""

    fun normalizeMac(mac: String): String = ""
}
