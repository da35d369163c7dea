package com.pribenia.flix

import android.app.Activity

object PainelApi {

    fun cancelResellerPairingCode(activity: Activity, mac: String, code: String) {
    }
}
