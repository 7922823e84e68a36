// Stand-in for the Flutter engine: the engine's texture registry. Each entry owns a real
// android.graphics.SurfaceTexture and gets the next id, starting at 1; release() frees it once.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import io.flutter.view.TextureRegistry;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterRenderer implements TextureRegistry {
    /** Only stored; the stand-in has a single texture kind. */
    public static boolean debugForceSurfaceProducerGlTextures = false;

    private final AtomicLong nextTextureId = new AtomicLong(1);

    public FlutterRenderer() {}

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        return new Entry(nextTextureId.getAndIncrement(), new SurfaceTexture(0));
    }

    private static final class Entry implements SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture texture;
        private final AtomicBoolean released = new AtomicBoolean(false);

        Entry(long id, SurfaceTexture texture) {
            this.id = id;
            this.texture = texture;
        }

        @Override
        public SurfaceTexture surfaceTexture() {
            return texture;
        }

        @Override
        public long id() {
            return id;
        }

        @Override
        public void release() {
            if (released.compareAndSet(false, true)) {
                texture.release();
            }
        }
    }
}
