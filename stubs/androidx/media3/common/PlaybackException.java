// Stand-in for media3's PlaybackException (media3 is not served here): errorCode is the error code
// (2001 network failure, 2004 bad HTTP status, 1003 timeout).
package androidx.media3.common;

public class PlaybackException extends Exception {
    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
