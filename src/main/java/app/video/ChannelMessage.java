package app.video;

import java.util.Map;

/**
 * Plain message holder; arguments is a raw Map, so its entries are untyped.
 */
public final class ChannelMessage {
    public String method;
    public String channel;
    public String tag;
    public String key;
    public Map arguments;
}
