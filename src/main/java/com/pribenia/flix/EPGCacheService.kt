package com.pribenia.flix

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.io.File
import okhttp3.Request

/**
 * Downloads the server's XMLTV guide (<host>/xmltv.php?username=&password=) into epgDir(context)/epg.xml, off the
 * main thread. M3UCacheService calls fetch after the catalogue.
 */
class EPGCacheService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val EPG_FILE = "epg.xml"

        fun epgDir(context: Context): File = File(context.filesDir, "epg")

        /** Blocking; true when the guide was saved. The old guide stays until a new one is complete. */
        fun fetch(context: Context): Boolean {
            val session = M3UCacheService.savedSession(context) ?: return false
            val dir = epgDir(context).apply { mkdirs() }
            val part = File.createTempFile(EPG_FILE, ".part", dir)
            try {
                M3UCacheService.client.newCall(Request.Builder().url(session.url("xmltv.php")).build()).execute().use { r ->
                    val body = r.body
                    if (!r.isSuccessful || body == null) return false
                    body.byteStream().use { input -> part.outputStream().use { input.copyTo(it) } }
                }
                return part.renameTo(File(dir, EPG_FILE))
            } finally {
                part.delete()
            }
        }
    }
}
