// Stand-in for media3's MediaItem (androidx.media3.common), written for this project, with only the
// members the project calls.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    /** Where the media is. */
    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    public final LocalConfiguration localConfiguration;

    private MediaItem(Uri uri) {
        this.localConfiguration = new LocalConfiguration(uri);
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(Uri.parse(uri));
    }
}
