// Stand-in for media3's MediaLibraryInfo (obfuscated name; media3 is not served here): the
// registered module names, a set and a joined string.
package Z;

import java.util.Arrays;
import java.util.HashSet;

public final class z_2 {
    public static final HashSet<String> a = new HashSet<>(Arrays.asList("media3.common", "media3.exoplayer"));
    public static String b = "media3.common, media3.exoplayer";
}
