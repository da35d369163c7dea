package com.pribenia.flix

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class M3UCacheService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** True when the download was started. */
        fun requestStart(
            context: Context,
            force: Boolean = false,
            preserveExistingCache: Boolean = false,
            configure: (Intent) -> Unit = {}
        ): Boolean = false
    }
}
