// Stand-in (not served here): the Flutter embedding's PlatformPlugin, as far as the code reads it: its
// platform channel and that channel's method channel.
package io.flutter.plugin.platform;

public class PlatformPlugin {
    public static class PlatformChannel {
        public Object channel;
    }

    public PlatformChannel platformChannel = new PlatformChannel();
}
