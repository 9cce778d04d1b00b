/*
 * Hosts the Flutter engine, binds two method channels to their handlers, and answers pending
 * picker calls from activity results. The public pendingCallback, and pendingUri for feed-video
 * picks, must be set before the picker activity returns; this class only reads and clears them.
 * Each result answers the callback once, with a URI string, or with an empty string when nothing
 * usable came back, and then drops it.
 */
package com.views.wyaw;

import io.flutter.plugin.common.BinaryMessenger;

import io.flutter.embedding.android.FlutterFragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.plugins.GeneratedPluginRegistrant;

import io.flutter.plugin.common.MethodChannel;

import android.content.Intent;
import android.net.Uri;

import webview.handlers.ChannelHandler;

public class MainActivity extends FlutterFragmentActivity {
    private static final int REQUEST_PICK_MEDIA = 9001;
    private static final int REQUEST_PICK_FEED_VIDEO = 9002;

    public MethodChannel.Result pendingCallback;
    public Uri pendingUri;

    @Override
    public final void configureFlutterEngine(@androidx.annotation.NonNull FlutterEngine flutterEngine) {
        // Registration is skipped only when engineState exists and its config asks for it to be
        // skipped.
        if (this.engineState == null || !this.engineState.config.skipPluginRegistration) {
            GeneratedPluginRegistrant.registerWith(flutterEngine);
        }
        new MethodChannel(
                (BinaryMessenger) flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.mater.bl/hevc_capability")
                .setMethodCallHandler(new ChannelHandler(12));
        new MethodChannel(
                (BinaryMessenger) flutterEngine.getDartExecutor().getBinaryMessenger(), "wysp/file_picker")
                .setMethodCallHandler(
                        new pickers.FilePickerHandler(this, 28));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Feed-video results take the URI from pendingUri; the returned Intent is not read in this
        // branch.
        if (requestCode == REQUEST_PICK_FEED_VIDEO) {
            if (pendingCallback != null) {
                if (resultCode == RESULT_OK && pendingUri != null) {
                    pendingCallback.success(pendingUri.toString());
                } else {
                    pendingCallback.success("");
                }
                pendingCallback = null;
            }
            // Cleared even when no callback was waiting, so a stale URI can't answer a later pick.
            pendingUri = null;
            return;
        }
        // Unknown request codes, or a result with no waiting callback, are dropped.
        if (requestCode != REQUEST_PICK_MEDIA || pendingCallback == null) return;

        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            try {
                // Keep only the read/write grant bits of the result.
                int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // A failure here is swallowed, and the URI is still sent back, possibly without
                // lasting access.
                getContentResolver().takePersistableUriPermission(uri, flags);
            } catch (Exception e) {
            }
            pendingCallback.success(uri.toString());
        } else {
            pendingCallback.success("");
        }
        pendingCallback = null;
    }
}
