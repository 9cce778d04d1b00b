// Stand-in for a media3 ExoPlayer.Builder supplier lambda (obfuscated name; media3 is not served
// here). Kind 0 supplies the given media source factory.
package g0;

public final class m_2 {
    public final w0.y_2 a;
    public final int kind;

    public m_2(w0.y_2 mediaSourceFactory, int kind) {
        this.a = mediaSourceFactory;
        this.kind = kind;
    }
}
