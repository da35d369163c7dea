// Stand-in for media3's Player (androidx.media3.common), written for this project, with only the
// members the project calls.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** Player events, called on the main thread. */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        }

        default void onRenderedFirstFrame() {
        }

        default void onPlayerError(PlaybackException error) {
        }
    }

    /** Null when there is none. */
    MediaItem getCurrentMediaItem();

    void setMediaItem(MediaItem mediaItem, boolean resetPosition);

    void clearMediaItems();

    void prepare();

    void stop();

    void release();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void play();


    boolean isPlaying();

    int getPlaybackState();

    long getCurrentPosition();

    long getDuration();

    void addListener(Listener listener);

    void removeListener(Listener listener);
}
