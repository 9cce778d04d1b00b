// Stand-in for media3's ExoPlayerImpl.MediaSourceHolderSnapshot (obfuscated name; media3 is not
// served here): a playlist entry, its uid and media source.
package g0;

public final class C_2 {
    public final Object uid;
    public final w0.a_2 source;

    public C_2(Object uid, w0.a_2 source) {
        this.uid = uid;
        this.source = source;
    }
}
