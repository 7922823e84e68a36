/*
 * Contract with two operations: register a Listener, and start a download given a Context, an a_2
 * value and an l value.
 */
package R;

import android.content.Context;

import androidx.window.layout.l;

import app.callbacks.Listener;

public interface DownloadCallbacks {
    void registerListener(Listener listener);

    void startDownload(Context context, androidx.media3.exoplayer.dash.offline.a_2 source, l layout);
}
