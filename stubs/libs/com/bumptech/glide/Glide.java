// Stand-in for Glide (com.bumptech.glide), written for this project, with only the members the
// project calls: a small loader that fetches a URL with OkHttp, decodes it with BitmapFactory and
// sets it on an ImageView.
package com.bumptech.glide;

import android.content.Context;

public final class Glide {
    private Glide() {
    }

    /** Activities resolve here too. */
    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}
