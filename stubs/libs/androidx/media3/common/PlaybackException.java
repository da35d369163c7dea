// Stand-in for media3's PlaybackException (androidx.media3.common), written for this project, with
// only the members the project calls.
package androidx.media3.common;

public class PlaybackException extends Exception {
    public static final int ERROR_CODE_UNSPECIFIED = 1000;
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001;
    public static final int ERROR_CODE_IO_BAD_HTTP_STATUS = 2004;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
    }
}
