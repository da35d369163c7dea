// Stand-in for media3's PlaybackException (androidx.media3.common), written for this project, with
// only the members the project calls.
package androidx.media3.common;

public class PlaybackException extends Exception {
    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
