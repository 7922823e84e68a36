/*
 * Stand-in for libVLC's library instance (org.videolan.libvlc.LibVLC), written for running the app
 * on the JVM where libVLC's native code cannot load. It keeps the context that media use to open
 * their sources; the options set nothing here, and releasing it frees nothing.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    private final Context mContext;

    public LibVLC(Context context, ArrayList<String> options) {
        mContext = context.getApplicationContext();
    }

    public void release() {
    }

    Context getAppContext() {
        return mContext;
    }
}
