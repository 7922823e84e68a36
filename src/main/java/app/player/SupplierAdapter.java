/*
 * Puts three no-argument actions behind one Function0, chosen by kind. Kind 0 returns the
 * MainActivity event sink, which is null while nobody listens. Kind 1 reports the activity fully
 * drawn and returns null. Any other kind takes a time mark from the target AbstractLongTimeSource. A target
 * that does not match the kind's cast makes invoke throw ClassCastException.
 */
package app.player;

import androidx.activity.ComponentActivity;

import kotlin.jvm.functions.Function0;
import kotlin.time.AbstractLongTimeSource;

import ma.digivibes.hotplayer.MainActivity;

public final class SupplierAdapter implements Function0 {
    public final int kind;
    public final Object target;

    public SupplierAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return ((MainActivity) this.target).eventSink;
            case 1:
                ((ComponentActivity) this.target).reportFullyDrawn();
                return null;
            default:
                return ((AbstractLongTimeSource) this.target).markNow();
        }
    }
}
