// Stand-in for the Flutter embedding's FlutterRenderer.SurfaceTextureRegistryEntry (not served):
// the texture id and the wrapped SurfaceTexture; release() frees it and unregisters the texture.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import io.flutter.view.TextureRegistry;

public final class SurfaceTextureRegistryEntry implements TextureRegistry.SurfaceTextureEntry {
    public final long id;
    public final SurfaceTextureWrapper textureWrapper;
    private final FlutterRenderer renderer;

    SurfaceTextureRegistryEntry(long id, SurfaceTextureWrapper wrapper, FlutterRenderer renderer) {
        this.id = id;
        this.textureWrapper = wrapper;
        this.renderer = renderer;
    }

    @Override
    public SurfaceTexture surfaceTexture() {
        return textureWrapper.surfaceTexture();
    }

    @Override
    public long id() {
        return id;
    }

    @Override
    public void release() {
        textureWrapper.release();
        renderer.textures.remove(id);
    }
}
