/*
 * Stand-in for libVLC's video output window (org.videolan.libvlc.AWindow, the IVLCVout a
 * MediaPlayer hands out), written for running the app on the JVM where libVLC's native code cannot
 * load. It keeps the SurfaceTexture and window size the app gives it and the layout listener of
 * the attached views, which it tells the video size once the player knows it. The texture sits in
 * a helper held by the private field mSurfaceTextureThread, whose class declares mSurfaceTexture
 * (null once the views are detached) and mLooper, the looper of a "SurfaceTextureThread" handler
 * thread started with the first texture. No work runs on that thread; the app quits its looper by
 * reflection once the texture is gone, and releasing the player quits it too.
 */
package org.videolan.libvlc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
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
            if (surfaceTexture != null && (mThread == null || !mThread.isAlive())) {
                mThread = new HandlerThread("SurfaceTextureThread");
                mThread.start();
                mLooper = mThread.getLooper();
            }
        }

        synchronized void detach() {
            mSurfaceTexture = null;
        }

        synchronized void release() {
            mSurfaceTexture = null;
            if (mThread != null) mThread.quitSafely();
        }
    }

    private final Handler mHandler;
    private final SurfaceTextureThread mSurfaceTextureThread = new SurfaceTextureThread();
    private IVLCVout.OnNewVideoLayoutListener mOnNewVideoLayoutListener;
    private boolean mViewsAttached;
    private boolean mReleased;
    private int mWindowWidth;
    private int mWindowHeight;
    /** Video layout from the player; width 0 while unknown. */
    private int mVideoWidth;
    private int mVideoHeight;
    private int mSarNum;
    private int mSarDen;

    AWindow(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void setVideoSurface(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            if (mReleased) return;
        }
        mSurfaceTextureThread.attach(surfaceTexture);
    }

    @Override
    public synchronized void setWindowSize(int width, int height) {
        mWindowWidth = width;
        mWindowHeight = height;
    }

    @Override
    public synchronized void attachViews(IVLCVout.OnNewVideoLayoutListener onNewVideoLayoutListener) {
        if (mReleased) return;
        mViewsAttached = true;
        mOnNewVideoLayoutListener = onNewVideoLayoutListener;
        if (onNewVideoLayoutListener != null && mVideoWidth > 0) {
            // The size is already known: tell the new listener on the main looper.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchVideoLayout();
                }
            });
        }
    }

    @Override
    public void detachViews() {
        synchronized (this) {
            mViewsAttached = false;
            mOnNewVideoLayoutListener = null;
        }
        mSurfaceTextureThread.detach();
    }

    /** Records the video size the player found; dispatchVideoLayout passes it on. */
    synchronized void setVideoLayout(int width, int height, int sarNum, int sarDen) {
        mVideoWidth = width;
        mVideoHeight = height;
        mSarNum = sarNum;
        mSarDen = sarDen;
    }

    synchronized void clearVideoLayout() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mSarNum = 0;
        mSarDen = 0;
    }

    /** Tells the attached views' listener the recorded layout, if there is one. */
    void dispatchVideoLayout() {
        IVLCVout.OnNewVideoLayoutListener listener;
        int width;
        int height;
        int sarNum;
        int sarDen;
        synchronized (this) {
            if (mReleased || !mViewsAttached || mVideoWidth <= 0) return;
            listener = mOnNewVideoLayoutListener;
            width = mVideoWidth;
            height = mVideoHeight;
            sarNum = mSarNum;
            sarDen = mSarDen;
        }
        if (listener != null) {
            listener.onNewVideoLayout(this, width, height, width, height, sarNum, sarDen);
        }
    }

    void release() {
        synchronized (this) {
            mReleased = true;
            mViewsAttached = false;
            mOnNewVideoLayoutListener = null;
        }
        mSurfaceTextureThread.release();
    }
}
