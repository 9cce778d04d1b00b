// Stand-in (not served here): Flutter's MethodChannel, as the platform plugin calls it.
package app.messaging;

public interface ChannelInvoker {
    void send(String method, Object arguments, Object callback);
}
