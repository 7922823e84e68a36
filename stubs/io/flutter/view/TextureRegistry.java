// Stand-in for the Flutter engine: where native code registers textures that Flutter draws.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface TextureRegistry {
    /** Creates a SurfaceTexture backed texture with a new id. */
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        /** Releases the texture; calling it again does nothing. */
        void release();
    }
}
