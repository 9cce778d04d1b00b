package support;

import io.flutter.embedding.engine.FlutterEngine;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The generated plugin registrant (registerWith) and the enum entries helper of the SDK enums (of).
 */
public final class EnumEntriesFactory {
    private EnumEntriesFactory() {
    }

    /** Adds the app's Flutter plugins to the engine; the registry ignores a second instance. */
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new app.video.VideoPlayerPlugin());
        flutterEngine.getPlugins().add(new com.welririx.live.flutter.WelririxLiveSdkPlugin());
    }

    public static <E extends Enum<E>> EnumEntries<E> of(E[] values) {
        return EnumEntriesKt.enumEntries(values);
    }
}
