package com.pribenia.flix

import android.content.Context

object DbAutoUpdateScheduler {

    fun ensureScheduled(context: Context) {
    }

    fun markDue(context: Context) {
    }

    fun triggerIfDue(context: Context, fromBoot: Boolean = false) {
    }
}
