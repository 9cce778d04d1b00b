/*
 * Forwards a PixelCopy completion status and a stored Function1 to one of two copier handlers.
 * Kind 0 goes to onSurfaceCopied and any other kind to onWindowCopied. The status is passed on
 * unchanged.
 */
package com.zb.live.sdk;

import android.view.PixelCopy;

import kotlin.jvm.functions.Function1;

public final class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final int kind;
    public final Function1 function;

    public PixelCopyListener(Function1 function, int kind) {
        this.kind = kind;
        this.function = function;
    }

    @Override
    public final void onPixelCopyFinished(int status) {
        switch (this.kind) {
            case 0:
                WindowSnapshotCapture.PlatformCopier.onSurfaceCopied(this.function, status);
                return;
            default:
                WindowSnapshotCapture.PlatformCopier.onWindowCopied(this.function, status);
                return;
        }
    }
}
