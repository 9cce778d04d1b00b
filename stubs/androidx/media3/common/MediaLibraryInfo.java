// Stand-in for media3's MediaLibraryInfo (media3 is not served here): the registered module names,
// a set and a joined string.
package androidx.media3.common;

import java.util.Arrays;
import java.util.HashSet;

public final class MediaLibraryInfo {
    public static final HashSet<String> registeredModules = new HashSet<>(Arrays.asList("media3.common", "media3.exoplayer"));
    public static String registeredModulesString = "media3.common, media3.exoplayer";
}
