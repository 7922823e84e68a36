/*
 * Watches a system setting and, on each change, converts the system brightness into a fraction of
 * the maximum held by the owning ScreenBrightnessPlugin and stores that fraction back in the owner. It then
 * pushes the owner's current brightness to Flutter listeners. The owner supplies the context, both
 * brightness properties and two event handlers, and the observer keeps no state beyond that
 * reference.
 */
package app.brightness;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import app.events.BaseEventStreamHandler;

import io.flutter.plugin.common.EventChannel;

public final class BrightnessObserver extends ContentObserver {
    public final ScreenBrightnessPlugin owner;

    public BrightnessObserver(ScreenBrightnessPlugin plugin, Handler handler) {
        // onChange is dispatched on this handler's thread.
        super(handler);
        this.owner = plugin;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Context context = this.owner.context;
        // Without a context nothing is read or sent, so changes that arrive before the owner has
        // one are dropped.
        if (context != null) {
            try {
                float brightnessLevel = (float) Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                // Example: a setting of 128 with a maximum of 255 gives a ratio of about 0.502.
                float ratio = brightnessLevel / this.owner.getMaxBrightness();
                this.owner.setCurrentBrightness(ratio);
                BaseEventStreamHandler eventStreamHandler = this.owner.brightnessChangedHandler;
                if (eventStreamHandler != null) {
                    EventChannel.EventSink eventSink = eventStreamHandler.sink;
                    if (eventSink != null) {
                        eventSink.success(this.owner.getCurrentBrightness());
                    }
                }
                // System-change listeners are notified only while no override is set, while
                // general listeners above are notified on every change.
                if (this.owner.brightnessOverride == null) {
                    BaseEventStreamHandler eventStreamHandler2 = this.owner.systemBrightnessChangedHandler;
                    if (eventStreamHandler2 != null) {
                        EventChannel.EventSink eventSink2 = eventStreamHandler2.sink;
                        if (eventSink2 != null) {
                            eventSink2.success(this.owner.getCurrentBrightness());
                        }
                    }
                }
            } catch (Settings.SettingNotFoundException e) {
                // A missing setting is logged, and no event goes out.
                e.printStackTrace();
            }
        }
    }
}
