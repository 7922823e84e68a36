/*
 * Stand-in for libVLC's video output interface (org.videolan.libvlc.interfaces.IVLCVout), written
 * for running the app on the JVM where libVLC's native code cannot load. It carries only what the
 * app calls: the surface and window size it renders into, attaching a layout listener that is told
 * the video size once it is known, and detaching. The implementation is org.videolan.libvlc.AWindow.
 */
package org.videolan.libvlc.interfaces;

import android.graphics.SurfaceTexture;

public interface IVLCVout {

    /** Told the video size once a player knows it; sizes are in pixels, sar is the sample aspect. */
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height,
                              int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    /** Sets the texture the video goes to; null clears it. */
    void setVideoSurface(SurfaceTexture surfaceTexture);

    void setWindowSize(int width, int height);

    /** Attaches the views; the listener (may be null) receives the video layouts from now on. */
    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    /** Detaches the views: drops the surface and the layout listener. */
    void detachViews();
}
