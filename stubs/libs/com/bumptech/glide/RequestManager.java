// Stand-in for Glide's RequestManager (com.bumptech.glide), written for this project, with only
// the members the project calls.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    /** A URL; null or blank shows the fallback. */
    public RequestBuilder<Drawable> load(String url) {
        return new RequestBuilder<>(context, url);
    }
}
