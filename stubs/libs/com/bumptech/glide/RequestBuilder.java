// Stand-in for Glide's RequestBuilder (com.bumptech.glide), written for this project, with only the
// members the project calls. A URL is fetched with OkHttp on a small shared pool and decoded with
// BitmapFactory; the result is set on the main thread unless a newer load came for the same view.
// Fetched images stay in a small memory cache, which preload() fills ahead of time.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import com.bumptech.glide.request.RequestOptions;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class RequestBuilder<T> {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "image-loader");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The newest request of each view; a result is set only while its request is still here. */
    private static final Map<ImageView, Object> CURRENT = new WeakHashMap<>();
    /** Decoded images by URL, up to 24 MB. */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final Context context;
    /** A URL, or null. */
    private final String url;
    private final RequestOptions options = new RequestOptions();

    RequestBuilder(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public RequestBuilder<T> apply(RequestOptions requestOptions) {
        options.apply(requestOptions);
        return this;
    }

    /** Nothing is animated here. */
    public RequestBuilder<T> dontAnimate() {
        return this;
    }

    /** No thumbnail is loaded here: the full image comes at once. */
    public RequestBuilder<T> thumbnail(float sizeMultiplier) {
        return this;
    }

    public RequestBuilder<T> centerCrop() {
        options.centerCrop();
        return this;
    }

    /** Call on the main thread. */
    public void into(ImageView view) {
        if (options.getScaleType() != null) {
            view.setScaleType(options.getScaleType());
        }
        Object request = new Object();
        synchronized (CURRENT) {
            CURRENT.put(view, request);
        }
        if (options.getPlaceholderId() != 0) {
            view.setImageDrawable(drawable(options.getPlaceholderId()));
        }
        if (url == null || url.trim().isEmpty()) {
            view.setImageDrawable(drawable(firstSet(options.getFallbackId(), options.getErrorId(), options.getPlaceholderId())));
            return;
        }
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        POOL.execute(() -> {
            Bitmap bitmap = fetch(url);
            MAIN.post(() -> {
                synchronized (CURRENT) {
                    if (CURRENT.get(view) != request) return;
                    CURRENT.remove(view);
                }
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                } else {
                    showError(view);
                }
            });
        });
    }

    /** Fetches a URL into the memory cache, so that a later into() shows it at once. */
    public void preload() {
        if (url == null || CACHE.get(url) != null) return;
        POOL.execute(() -> fetch(url));
    }

    private void showError(ImageView view) {
        int id = firstSet(options.getErrorId(), options.getFallbackId());
        if (id != 0) {
            view.setImageDrawable(drawable(id));
        }
    }

    /** Null for 0 or an id that can't be loaded. */
    private Drawable drawable(int id) {
        if (id == 0) return null;
        try {
            return context.getDrawable(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int firstSet(int... ids) {
        for (int id : ids) {
            if (id != 0) return id;
        }
        return 0;
    }

    /** The decoded image, or null when it can't be fetched or decoded. */
    private static Bitmap fetch(String url) {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) return null;
            byte[] bytes = body.bytes();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) CACHE.put(url, bitmap);
            return bitmap;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
