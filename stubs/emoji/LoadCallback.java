// Stand-in (not served here): androidx.emoji2's loader callback that reports to the repo-loader callback on its executor.
package emoji;

import java.util.concurrent.ThreadPoolExecutor;

public class LoadCallback {
    private final MetadataRepoLoaderCallback callback;
    private final ThreadPoolExecutor executor;

    public LoadCallback(MetadataRepoLoaderCallback callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    public void onFailed(Throwable t) {
        try {
            callback.onFailed(t);
        } finally {
            executor.shutdown();
        }
    }
}
