package com.pribenia.flix

import android.content.Context

object PanelSessionState {

    data class Snapshot(val token: String)

    fun snapshot(context: Context): Snapshot = Snapshot(token = "")

    fun isCurrent(context: Context, snapshot: Snapshot): Boolean = true

    fun updateToken(context: Context, token: String) {
    }

    fun markAuthenticated(context: Context, sessionToken: String) {
    }

    fun isInLoginGrace(context: Context): Boolean = false
}
