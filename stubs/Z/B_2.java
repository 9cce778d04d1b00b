// Stand-in for media3's MediaMetadata (obfuscated name; media3 is not served here).
package Z;

public final class B_2 {
    public static final B_2 y = new B_2();
}
