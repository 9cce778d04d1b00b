package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The generated plugin registrant.
 */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    /** Adds the app's Flutter plugins to the engine; the registry ignores a second instance. */
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new app.video.VideoPlayerPlugin());
        flutterEngine.getPlugins().add(new com.welririx.live.flutter.WelririxLiveSdkPlugin());
    }
}
