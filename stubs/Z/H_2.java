// Stand-in for media3's PlaybackException (obfuscated name; media3 is not served here): a is the
// error code (2001 network failure, 2004 bad HTTP status, 1003 timeout).
package Z;

public class H_2 extends Exception {
    public final int a;

    public H_2(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.a = errorCode;
    }
}
