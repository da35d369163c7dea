package com.pribenia.flix

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.io.File

class EPGCacheService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun epgDir(context: Context): File = File(context.filesDir, "epg")
    }
}
