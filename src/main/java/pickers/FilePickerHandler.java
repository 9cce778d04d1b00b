/*
 * Handles two picker calls for the activity: pickMedia opens the document picker for images and
 * videos, and pickFeedVideo starts camera capture into a new cache file shared through the
 * FileProvider. Each call stores its result in pendingCallback, and a capture also stores its Uri
 * in pendingUri, so the activity can answer when the picker returns. Only one pick waits at a
 * time, and an empty string is the cancelled reply.
 */
package pickers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import com.views.wyaw.MainActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;

/**
 * Method handlers that start pickers for the activity, chosen by kind; kind 28 is the file picker:
 * pickMedia starts request 9001, pickFeedVideo records a feed video into pendingUri (request 9002).
 * MainActivity.onActivityResult answers the stored callback.
 */
public final class FilePickerHandler implements MethodChannel.MethodCallHandler {
    private final MainActivity activity;
    private final int kind;

    public FilePickerHandler(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Other kinds and methods answer notImplemented without touching the pending state.
        if (kind != 28 || !("pickMedia".equals(call.method) || "pickFeedVideo".equals(call.method))) {
            result.notImplemented();
            return;
        }
        if (activity.pendingCallback != null) {
            // A newer pick replaces the waiting one, which is answered as cancelled.
            activity.pendingCallback.success("");
        }
        activity.pendingCallback = result;
        // Cleared so that a media pick never reports a Uri left by an earlier capture.
        activity.pendingUri = null;
        Intent intent;
        int requestCode;
        if ("pickMedia".equals(call.method)) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"})
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            requestCode = 9001;
        } else {
            // The millisecond timestamp in the name gives each capture its own file.
            File file = new File(activity.getCacheDir(), "feed_" + System.currentTimeMillis() + ".mp4");
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            activity.pendingUri = uri;
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            requestCode = 9002;
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the intent, the pending state is cleared and the call is
            // answered at once as cancelled.
            activity.pendingCallback = null;
            activity.pendingUri = null;
            result.success("");
        }
    }
}
