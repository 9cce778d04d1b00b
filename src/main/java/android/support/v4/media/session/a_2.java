package android.support.v4.media.session;

/** Hash helper of the MP4 metadata entries. */
public final class a_2 {
    private a_2() {
    }

    /** Whether an RTC uid names a user: 0 (and below) means none. */
    public static boolean n0(int uid) {
        return uid > 0;
    }

    /** The default emoji font config for a context; null when no font provider is available (none is here). */
    public static emoji.EmojiConfig t(android.content.Context context) {
        return null;
    }

    /** The hash code of a long value. */
    public static int j0(long value) {
        return Long.hashCode(value);
    }

    /** The H5 package's manifest.json: its {@code url} and {@code version}, each null when absent. */
    public static final class PackageManifest {
        public final String url;
        public final Long version;

        PackageManifest(String url, Long version) {
            this.url = url;
            this.version = version;
        }
    }

    /** Parses a web package manifest.json. */
    public static PackageManifest s0(String json) throws org.json.JSONException {
        org.json.JSONObject object = new org.json.JSONObject(json);
        return new PackageManifest(object.has("url") ? object.optString("url") : null, object.has("version") ? object.optLong("version") : null);
    }
}
