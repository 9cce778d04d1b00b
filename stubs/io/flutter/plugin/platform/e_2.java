// Stand-in (not served here): a Flutter internal (obfuscated name): PlatformPlugin, whose b holds the platform channel.
package io.flutter.plugin.platform;

public class e_2 {
    public static class Channel {
        public Object channel;
    }

    public Channel b = new Channel();
}
