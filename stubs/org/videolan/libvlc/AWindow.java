/*
 * Stand-in for libVLC's video output window (org.videolan.libvlc.AWindow, the IVLCVout a
 * MediaPlayer hands out), written for running the app on the JVM where libVLC's native code cannot
 * load. Nothing is drawn: it keeps the layout listener of the attached views, which its player
 * tells the video size, and the SurfaceTexture the app gives it. The texture sits in a helper held
 * by the private field mSurfaceTextureThread, whose class declares mSurfaceTexture (null once the
 * views are detached) and mLooper, the looper of a "SurfaceTextureThread" handler thread started
 * with the first texture. No work runs on that thread; the app quits its looper by reflection once
 * the texture is gone, and releasing the player quits it too.
 */
package org.videolan.libvlc;

import android.graphics.SurfaceTexture;
import android.os.HandlerThread;
import android.os.Looper;

import org.videolan.libvlc.interfaces.IVLCVout;

public class AWindow implements IVLCVout {

    /** Holds the texture and the looper of the thread that stands for its texture thread. */
    private static final class SurfaceTextureThread {
        private volatile SurfaceTexture mSurfaceTexture;
        private volatile Looper mLooper;
        private HandlerThread mThread;

        synchronized void attach(SurfaceTexture surfaceTexture) {
            mSurfaceTexture = surfaceTexture;
            if (mThread == null) {
                mThread = new HandlerThread("SurfaceTextureThread");
                mThread.start();
                mLooper = mThread.getLooper();
            }
        }

        synchronized void release() {
            mSurfaceTexture = null;
            if (mThread != null) mThread.quitSafely();
        }
    }

    private final SurfaceTextureThread mSurfaceTextureThread = new SurfaceTextureThread();
    private IVLCVout.OnNewVideoLayoutListener mOnNewVideoLayoutListener;

    @Override
    public void setVideoSurface(SurfaceTexture surfaceTexture) {
        mSurfaceTextureThread.attach(surfaceTexture);
    }

    /** Nothing is drawn, so the window's size changes nothing. */
    @Override
    public void setWindowSize(int width, int height) {
    }

    @Override
    public synchronized void attachViews(IVLCVout.OnNewVideoLayoutListener onNewVideoLayoutListener) {
        mOnNewVideoLayoutListener = onNewVideoLayoutListener;
    }

    @Override
    public void detachViews() {
        synchronized (this) {
            mOnNewVideoLayoutListener = null;
        }
        mSurfaceTextureThread.mSurfaceTexture = null;
    }

    /** Tells the attached views' listener the video layout the player found. */
    void layout(int width, int height, int sarNum, int sarDen) {
        IVLCVout.OnNewVideoLayoutListener listener;
        synchronized (this) {
            listener = mOnNewVideoLayoutListener;
        }
        if (listener != null) listener.onNewVideoLayout(this, width, height, width, height, sarNum, sarDen);
    }

    void release() {
        detachViews();
        mSurfaceTextureThread.release();
    }
}
