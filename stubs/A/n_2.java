// Stand-in for a media3 MediaItem sub-builder (obfuscated name; media3 is not served here); the
// app builds it and drops it.
package A;

public final class n_2 {
}
