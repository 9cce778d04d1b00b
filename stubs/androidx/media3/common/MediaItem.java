// Stand-in for media3's MediaItem (media3 is not served here): only the local configuration (the
// URI) is kept.
package androidx.media3.common;

public final class MediaItem {
    public final Z.v_2 localConfiguration;

    public MediaItem(String mediaId, Z.s clippingConfiguration, Z.v_2 localConfiguration, Z.u_2 liveConfiguration,
            MediaMetadata mediaMetadata, Z.w_2 requestMetadata) {
        this.localConfiguration = localConfiguration;
    }
}
