// Stand-in for media3's CueGroup (obfuscated name; media3 is not served here): b is the empty
// group the player resets to on release.
package b0;

public final class c_2 {
    public static int b;
}
