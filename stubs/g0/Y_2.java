// Stand-in for media3's MediaSourceList.MediaSourceHolder (obfuscated name; media3 is not served
// here): a is the media source, b its uid.
package g0;

public final class Y_2 {
    public final androidx.media3.exoplayer.source.MediaSource a;
    public final Object b = new Object();

    public Y_2(androidx.media3.exoplayer.source.MediaSource mediaSource, boolean useLazyPreparation) {
        this.a = mediaSource;
    }
}
