/*
 * Lets JavaScript in a web page close the hosting activity through a single callable method.
 */
package com.pribenia.flix;

import android.webkit.JavascriptInterface;

public final class WebTugaBridge {
    private final WebTugaActivity activity;

    public WebTugaBridge(WebTugaActivity activity) {
        this.activity = activity;
    }

    /**
     * This annotation makes goHome callable from page JavaScript.
     */
    @JavascriptInterface
    public void goHome() {
        activity.finish();
    }
}
