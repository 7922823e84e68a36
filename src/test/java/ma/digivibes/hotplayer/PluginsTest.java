/*
 * Exercises two Flutter plugins through a started Host. One is the wakelock pigeon API, sent as
 * binary messages with the plugin's own codec. The other is the screen brightness event channels,
 * fed by changes to the system brightness setting. Wakelock results are checked both in the reply
 * lists and through FLAG_KEEP_SCREEN_ON on the activity window.
 */
package ma.digivibes.hotplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wakelock.IsEnabledMessage;
import wakelock.ToggleMessage;
import wakelock.WakelockPlusApiSetup;

/** The wakelock plugin and the brightness events. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Each pigeon method's channel is this prefix followed by the method name, such as "toggle".
     */
    private static final String API = "dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.";
    private static final String BRIGHTNESS = "github.com/aaassseee/screen_brightness/";
    /** A setting over the maximum 255, as the float the plugin sends (about 0.502 and 0.251). */
    private static final Double FRACTION_128 = (double) (128 / 255f);
    /**
     * The division happens in float and is then widened, so the value matches the plugin's
     * float-to-double conversion. A plain 64 / 255.0 may differ in its last bits.
     */
    private static final Double FRACTION_64 = (double) (64 / 255f);

    private static Object send(Host host, String method, Object message) {
        // Host.send returns whatever reply arrived during the send itself, or null if none did.
        return host.send(API + method, message, WakelockPlusApiSetup.INSTANCE.getCodec());
    }

    private static boolean keptOn(Host host) {
        return (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void wakelockKeepsTheScreenOn() {
        Host host = Host.start();
        // A successful void call replies with a one-element list holding null. isEnabled wraps its
        // answer in an IsEnabledMessage.
        assertEquals(Arrays.asList((Object) null), send(host, "toggle", List.of(new ToggleMessage(true))));
        assertTrue(keptOn(host));
        assertEquals(List.of(new IsEnabledMessage(true)), send(host, "isEnabled", null));
        send(host, "toggle", List.of(new ToggleMessage(false)));
        assertEquals(false, keptOn(host));
        assertEquals(List.of(new IsEnabledMessage(false)), send(host, "isEnabled", null));
    }

    /** Without an activity both calls answer the pigeon error list: class name, text, cause and stack. */
    @Test
    public void wakelockWithoutAnActivityAnswersTheWrappedError() {
        Host host = Host.start();
        // Detaching the engine takes the activity away from the plugin, while the host and its
        // channels stay up.
        host.activity.getFlutterEngine().detachFromActivity();
        for (Object reply : List.of(send(host, "toggle", List.of(new ToggleMessage(true))), send(host, "isEnabled", null))) {
            List<?> error = (List<?>) reply;
            assertEquals("ActivityUnavailableException", error.get(0));
            assertEquals("wakelock.ActivityUnavailableException: wakelock requires a foreground activity", error.get(1));
            // The third element of the error list is the cause followed by the stack trace, which
            // starts at the exception's class.
            assertTrue(((String) error.get(2)).startsWith("Cause: null, Stacktrace: wakelock.ActivityUnavailableException"));
        }
        // The failed toggle must leave the window flag clear.
        assertEquals(false, keptOn(host));
    }

    @Test
    public void systemBrightnessChangesReachBothStreams() {
        Host host = Host.start();
        List<Object> application = host.listen(BRIGHTNESS + "application_brightness_changed");
        List<Object> system = host.listen(BRIGHTNESS + "system_brightness_changed");
        // Host.setting idles the looper, so each change is delivered before the next. Two changes
        // give two events per stream, in order.
        host.setting("screen_brightness", 128);
        host.setting("screen_brightness", 64);
        assertEquals(List.of(FRACTION_128, FRACTION_64), application);
        assertEquals(List.of(FRACTION_128, FRACTION_64), system);
    }

    /** While the app overrides the brightness, system changes reach only the application stream. */
    @Test
    public void anOverrideSilencesTheSystemStream() {
        Host host = Host.start();
        List<Object> application = host.listen(BRIGHTNESS + "application_brightness_changed");
        List<Object> system = host.listen(BRIGHTNESS + "system_brightness_changed");
        app.brightness.ScreenBrightnessPlugin plugin = (app.brightness.ScreenBrightnessPlugin)
                host.activity.getFlutterEngine().getPlugins().get(app.brightness.ScreenBrightnessPlugin.class);
        // Setting the plugin's override field directly stands for an app-set brightness, which
        // mutes the system stream.
        plugin.brightnessOverride = 0.9f;
        host.setting("screen_brightness", 128);
        assertEquals(List.of(FRACTION_128), application);
        assertEquals(List.of(), system);
    }
}
