package com.zb.live.sdk;

import android.view.PixelCopy;

import kotlin.jvm.functions.Function1;

public final class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final int kind;
    public final Function1 function;

    public PixelCopyListener(Function1 function1, int i) {
        this.kind = i;
        this.function = function1;
    }

    @Override
    public final void onPixelCopyFinished(int i) {
        switch (this.kind) {
            case 0:
                WindowSnapshotCapture.PlatformCopier.onSurfaceCopied(this.function, i);
                return;
            default:
                WindowSnapshotCapture.PlatformCopier.onWindowCopied(this.function, i);
                return;
        }
    }
}
