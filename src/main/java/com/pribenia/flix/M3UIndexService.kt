/*
 * A service with no work of its own that refuses binding.
 */
package com.pribenia.flix

import android.app.Service
import android.content.Intent
import android.os.IBinder

class M3UIndexService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null
}
