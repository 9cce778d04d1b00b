// Stand-in for media3's MediaSourceList.MediaSourceHolder (obfuscated name; media3 is not served
// here): the media source and its uid.
package g0;

public final class Y_2 {
    public final androidx.media3.exoplayer.source.MediaSource mediaSource;
    public final Object uid = new Object();

    public Y_2(androidx.media3.exoplayer.source.MediaSource mediaSource, boolean useLazyPreparation) {
        this.mediaSource = mediaSource;
    }
}
