// Stand-in for media3's IllegalSeekPositionException (obfuscated name; media3 is not served here).
package K3;

public final class l_2 extends IllegalStateException {
}
