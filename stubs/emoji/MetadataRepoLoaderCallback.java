// Stand-in (not served here): androidx.emoji2's EmojiCompat.MetadataRepoLoaderCallback.
package emoji;

public abstract class MetadataRepoLoaderCallback {
    public abstract void onFailed(Throwable throwable);
}
