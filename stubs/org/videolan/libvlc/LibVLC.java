/*
 * Stand-in for libVLC's library instance (org.videolan.libvlc.LibVLC), written for running the app
 * on the JVM where libVLC's native code cannot load. It keeps the context that media use to open
 * their sources and the option list it was built with, and can be released.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibVLC {
    private final Context mContext;
    private final List<String> mOptions;
    private volatile boolean mReleased;

    public LibVLC(Context context, ArrayList<String> options) {
        mContext = context == null ? null
                : (context.getApplicationContext() != null ? context.getApplicationContext() : context);
        mOptions = options == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(options));
    }

    public void release() {
        mReleased = true;
    }

    Context getAppContext() {
        return mContext;
    }
}
