/*
 * A posted task for the g_2 registry with two modes, chosen by kind. One delivers a result map to
 * the callback registered for a request code. The other wraps an IntentSender.SendIntentException
 * in an intent handed to the registry's a method.
 */
package androidx.activity;

import android.content.Intent;
import android.content.IntentSender;

import java.util.Map;

import app.contract.ActivityHolder;
import app.result.CallbackHolder;
import app.result.ResultRegistry;

public final class f_2 implements Runnable {

    public final int b;
    public final g_2 d;
    public final int c;
    public final Object e;

    public f_2(g_2 registry, int requestCode, Object payload, int kind) {
        this.b = kind;
        this.d = registry;
        this.c = requestCode;
        this.e = payload;
    }

    @Override
    public final void run() {
        switch (this.b) {
            case 0:
                ActivityHolder holder = (ActivityHolder) this.e;
                ResultRegistry registry = this.d;
                String key = (String) registry.requestCodeToKey.get(this.c);
                // An unknown request code drops the result silently.
                if (key != null) {
                    CallbackHolder callbackHolder = (CallbackHolder) registry.keyToCallback.get(key);
                    Map map = (Map) holder.result;
                    // With no live callback the map, already parsed, is parked in
                    // parsedPendingResults, after any raw entry under the same key is removed so
                    // only the new map remains.
                    if (callbackHolder == null || callbackHolder.callback == null) {
                        registry.pendingResults.remove(key);
                        registry.parsedPendingResults.put(key, map);
                    } else if (registry.launchedKeys.remove(key)) {
                        callbackHolder.callback.onResult(map);
                    }
                }
                break;
            default:
                // The exception travels as an extra on the intent, which is passed on with result
                // code 0.
                Intent intent = new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", (IntentSender.SendIntentException) this.e);
                this.d.a(this.c, 0, intent);
                break;
        }
    }
}
