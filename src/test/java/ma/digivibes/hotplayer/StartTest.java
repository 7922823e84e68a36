/*
 * Starts the app once in its host and checks that three method channels answer a known method with
 * success and an unknown one with notImplemented. It then checks that a pause call puts a pause
 * event on the player event channel, that listening on the voice event channel gives the recorder
 * its event sink, that the wakelock Pigeon channel answers through its own codec, and that the
 * brightness plugin is registered on the engine.
 */
package ma.digivibes.hotplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wakelock.IsEnabledMessage;
import wakelock.WakelockPlusApiSetup;

/** MainActivity starts in its host, its five channels answer and the plugins are registered. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void channelsAndPluginsAnswerAfterStart() {
        Host host = Host.start();
        for (String[] call : new String[][] {{"get_installer", "getInstallerSource"},
                {"com.example.test_video/player", "getDuration"}, {"hotplayer/voice", "getPermissionStatus"}}) {
            assertEquals("success", host.call(call[0], call[1], null).kind);
            assertEquals("notImplemented", host.call(call[0], "unknown", null).kind);
        }
        List<Object> playerEvents = host.listen("com.example.test_video/player_events");
        host.call("com.example.test_video/player", "pause", null);
        // The list returned by listen fills as events arrive, so the event sent by the pause call
        // is already in it here.
        assertEquals(List.of(Map.of("eventType", "pause")), playerEvents);
        host.listen("hotplayer/voice/events");
        assertNotNull(host.activity.getVoiceRecorder().getEventSink());
        // A Pigeon channel is a basic message channel, so it is sent with the API's own codec
        // instead of being called like a method channel; the reply decodes to a list holding one
        // message.
        Object enabled = host.send("dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.isEnabled",
                null, WakelockPlusApiSetup.INSTANCE.getCodec());
        assertEquals(List.of(new IsEnabledMessage(false)), enabled);
        assertTrue(host.activity.getFlutterEngine().getPlugins().has(app.brightness.ScreenBrightnessPlugin.class));
    }
}
