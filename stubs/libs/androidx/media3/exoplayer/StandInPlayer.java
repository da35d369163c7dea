// Stand-in for media3's ExoPlayer implementation, written for this project, with only the members
// the project calls. It decodes and draws nothing: prepare() opens the item's URL with OkHttp off
// the main thread and reads a few bytes, then moves BUFFERING -> READY, or back to IDLE with a
// PlaybackException. play/stop flip its state. Listeners are called on the main thread.
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class StandInPlayer implements ExoPlayer {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "player-open");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** media3's C.TIME_UNSET: the length is not known. */
    private static final long TIME_UNSET = -9223372036854775807L;
    /** media3's Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST. */
    private static final int REASON_USER_REQUEST = 1;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaItem mediaItem;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    private boolean firstFrameReported;
    /** Position when playing last started or was seeked, and the clock at that time. */
    private long positionMs;
    private long positionSetAt;
    /** Raised by each setMediaItem, prepare, stop and clear, so an older prepare's result is dropped. */
    private int generation;

    @Override
    public MediaItem getCurrentMediaItem() {
        return mediaItem;
    }

    /** On a prepared player the new item is opened at once. */
    @Override
    public void setMediaItem(MediaItem item, boolean resetPosition) {
        generation++;
        mediaItem = item;
        if (resetPosition) seekTo(0);
        if (state != STATE_IDLE && item != null) open();
    }

    @Override
    public void clearMediaItems() {
        generation++;
        mediaItem = null;
        seekTo(0);
    }

    /** Does nothing unless the player is idle and holds an item. */
    @Override
    public void prepare() {
        if (state == STATE_IDLE && mediaItem != null) open();
    }

    @Override
    public void stop() {
        generation++;
        setPlaying(false);
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
    }

    @Override
    public void setPlayWhenReady(boolean value) {
        if (playWhenReady != value) {
            playWhenReady = value;
            dispatch(listener -> listener.onPlayWhenReadyChanged(value, REASON_USER_REQUEST));
        }
        setPlaying(value && state == STATE_READY);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public long getCurrentPosition() {
        return playing ? positionMs + SystemClock.elapsedRealtime() - positionSetAt : positionMs;
    }

    @Override
    public long getDuration() {
        return TIME_UNSET;
    }

    private void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        positionSetAt = SystemClock.elapsedRealtime();
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** BUFFERING now; READY, or IDLE with an error, once the URL answers. */
    private void open() {
        int openGeneration = ++generation;
        String url = String.valueOf(mediaItem.localConfiguration.uri);
        setPlaying(false);
        setState(STATE_BUFFERING);
        POOL.execute(() -> {
            PlaybackException error = fetch(url);
            MAIN.post(() -> {
                if (openGeneration != generation) return;
                if (error != null) {
                    setState(STATE_IDLE);
                    dispatch(listener -> listener.onPlayerError(error));
                } else {
                    firstFrameReported = false;
                    setState(STATE_READY);
                    setPlaying(playWhenReady);
                }
            });
        });
    }

    /** Null when the URL answers 2xx with data; else the error to report. */
    private static PlaybackException fetch(String url) {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                return new PlaybackException("HTTP " + response.code() + " for " + url, null);
            }
            ResponseBody body = response.body();
            if (body != null) {
                try (InputStream in = body.byteStream()) {
                    in.read(new byte[16]);
                }
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return new PlaybackException("Can't open " + url, e);
        }
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        dispatch(listener -> listener.onPlaybackStateChanged(newState));
    }

    /** The first frame counts as shown when a prepared item first plays. */
    private void setPlaying(boolean value) {
        if (playing == value) return;
        positionMs = getCurrentPosition();
        positionSetAt = SystemClock.elapsedRealtime();
        playing = value;
        dispatch(listener -> listener.onIsPlayingChanged(value));
        if (value && !firstFrameReported) {
            firstFrameReported = true;
            dispatch(Listener::onRenderedFirstFrame);
        }
    }

    /** Calls each listener now on the main thread, else posts the calls to it. */
    private void dispatch(Consumer<Listener> event) {
        Runnable call = () -> {
            for (Listener listener : listeners) event.accept(listener);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            MAIN.post(call);
        }
    }
}
