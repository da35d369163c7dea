/*
 * Builds WebTugaActivity under Robolectric, checks that its WebView starts on about:blank with
 * JavaScript enabled, then calls goHome on the bridge registered as "Android" from a separate
 * thread and waits until the activity is finishing.
 */
package com.pribenia.flix

import android.webkit.WebView
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebTugaActivityTest {

    /** The page's JavaScript calls goHome (on WebView's JavaBridge thread) and the screen closes. */
    @Test
    fun pageGoHomeFinishesTheScreen() {
        val activity = Robolectric.buildActivity(WebTugaActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)

        // The cast throws if nothing, or another type, is registered under "Android".
        val bridge = shadowOf(webView).getJavascriptInterface("Android") as WebTugaBridge
        // join only waits for goHome to return on that thread, so the finish is polled afterwards.
        thread(name = "JavaBridge") { bridge.goHome() }.join()
        Screens.settle(200) { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }
}
