// Stand-in for media3's MediaItem (obfuscated name, as the app's inlined player code names it;
// media3 is not served here): only the local configuration (the URI) is kept.
package Z;

public final class y_2 {
    public final v_2 localConfiguration;

    public y_2(String mediaId, s clippingConfiguration, v_2 localConfiguration, u_2 liveConfiguration,
            B_2 mediaMetadata, w_2 requestMetadata) {
        this.localConfiguration = localConfiguration;
    }
}
