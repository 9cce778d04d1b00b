// Stand-in for the Flutter embedding's FlutterRenderer.SurfaceTextureRegistryEntry (obfuscated
// name, as the app's video player names it; not served): a is the texture id, b the wrapped
// SurfaceTexture; release() frees it and unregisters the texture.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import io.flutter.view.TextureRegistry;

public final class i_2 implements TextureRegistry.SurfaceTextureEntry {
    public final long a;
    public final SurfaceTextureWrapper b;
    private final FlutterRenderer renderer;

    i_2(long id, SurfaceTextureWrapper wrapper, FlutterRenderer renderer) {
        this.a = id;
        this.b = wrapper;
        this.renderer = renderer;
    }

    @Override
    public SurfaceTexture surfaceTexture() {
        return b.surfaceTexture();
    }

    @Override
    public long id() {
        return a;
    }

    @Override
    public void release() {
        b.release();
        renderer.textures.remove(a);
    }
}
