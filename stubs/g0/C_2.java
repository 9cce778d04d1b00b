// Stand-in for media3's ExoPlayerImpl.MediaSourceHolderSnapshot (obfuscated name; media3 is not
// served here): a playlist entry, its uid and media source.
package g0;

public final class C_2 {
    public final Object uid;
    public final androidx.media3.exoplayer.source.MediaSource source;

    public C_2(Object uid, androidx.media3.exoplayer.source.MediaSource source) {
        this.uid = uid;
        this.source = source;
    }
}
