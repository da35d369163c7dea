// Stand-in for androidx.appcompat's AppCompatResources, written for this project, with only the
// members the project calls.
package androidx.appcompat.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class AppCompatResources {
    private AppCompatResources() {
    }

    /** The drawable for resId; may be null. */
    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
