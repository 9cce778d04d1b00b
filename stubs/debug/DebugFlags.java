// Stand-in (not served here): androidx.emoji2's EmojiCompat.MetadataRepoLoaderCallback (the code names it debug.DebugFlags).
package debug;

public abstract class DebugFlags {
    public abstract void onFailed(Throwable throwable);
}
