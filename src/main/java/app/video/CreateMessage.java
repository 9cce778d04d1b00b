package app.video;

import java.util.Map;

/**
 * Plain message holder; arguments is a raw Map, so its entries are untyped.
 */
public final class CreateMessage {
    public String asset;
    public String uri;
    public String packageName;
    public String formatHint;
    public Map httpHeaders;
}
