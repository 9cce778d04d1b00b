// Stand-in (not served here): androidx.emoji2's default-config load task: its context.
package emoji;

import android.content.Context;

public class EmojiLoaderTask {
    public final Context context;

    public EmojiLoaderTask(Context context) {
        this.context = context;
    }
}
