// Stand-in for the Flutter embedding (not served): holds a texture's SurfaceTexture.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

public class SurfaceTextureWrapper {
    private final SurfaceTexture surfaceTexture;
    private boolean released;

    public SurfaceTextureWrapper(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public SurfaceTexture surfaceTexture() {
        return surfaceTexture;
    }

    public void release() {
        if (released) return;
        released = true;
        surfaceTexture.release();
    }
}
