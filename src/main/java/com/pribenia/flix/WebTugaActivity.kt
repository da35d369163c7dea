/*
 * Shows one web page in a WebView with JavaScript on and a WebTugaBridge registered as
 * window.Android. The page comes from the intent's url extra; a missing or blank extra loads
 * about:blank.
 */
package com.pribenia.flix

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/** A web page (intent extra "url"; none: about:blank) whose JavaScript reaches WebTugaBridge as window.Android. */
class WebTugaActivity : LocalizedActivity() {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webtuga)
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // With a plain WebViewClient set, link navigation stays inside this WebView instead of
        // being handed to another app.
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(WebTugaBridge(this), "Android")
        webView.loadUrl(intent.getStringExtra("url")?.takeIf { it.isNotBlank() } ?: "about:blank")
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
