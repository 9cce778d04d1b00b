// Stand-in for the Flutter embedding (not served): the engine's texture registry; textures get
// ids from 0 upward and stay registered until released.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import io.flutter.view.TextureRegistry;
import java.util.HashMap;
import java.util.Map;

public class FlutterRenderer implements TextureRegistry {
    final Map<Long, SurfaceTextureRegistryEntry> textures = new HashMap<>();
    private long nextId;

    @Override
    public TextureRegistry.SurfaceTextureEntry createSurfaceTexture() {
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        SurfaceTextureRegistryEntry entry = new SurfaceTextureRegistryEntry(nextId++, new SurfaceTextureWrapper(surfaceTexture), this);
        textures.put(entry.id, entry);
        return entry;
    }

    /** Whether a texture with this id is registered and not yet released. */
    public boolean hasTexture(long id) {
        return textures.containsKey(id);
    }
}
