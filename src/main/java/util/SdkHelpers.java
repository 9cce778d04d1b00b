package util;

/** Small helpers of the SDK: the uid check, the emoji font config and the H5 package manifest. */
public final class SdkHelpers {
    private SdkHelpers() {
    }

    /** Whether an RTC uid names a user: 0 (and below) means none. */
    public static boolean isValidUid(int uid) {
        return uid > 0;
    }

    /** The default emoji font config for a context; null when no font provider is available (none is here). */
    public static emoji.EmojiConfig defaultEmojiConfig(android.content.Context context) {
        return null;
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
    public static PackageManifest parsePackageManifest(String json) throws org.json.JSONException {
        org.json.JSONObject object = new org.json.JSONObject(json);
        return new PackageManifest(object.has("url") ? object.optString("url") : null, object.has("version") ? object.optLong("version") : null);
    }
}
