// Stand-in for media3's MediaItem.RequestMetadata (obfuscated name; media3 is not served here).
package Z;

public final class w_2 {
    public static final w_2 EMPTY = new w_2();
}
