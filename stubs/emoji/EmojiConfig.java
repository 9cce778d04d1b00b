// Stand-in (not served here): androidx.emoji2's EmojiCompat.Config: the metadata loader.
package emoji;

public class EmojiConfig {
    public FontRequestLoader loader = new FontRequestLoader();
}
