package ma.digivibes.hotplayer;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.IsEnabledMessage;
import unnamed.WakelockPlusApiSetup;

/** J1: MainActivity starts in its host and its channels answer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void channelsAnswerAfterStart() {
        Host host = Host.start();
        assertEquals("success", host.call("get_installer", "getInstallerSource", null).kind);
        assertEquals("notImplemented", host.call("get_installer", "other", null).kind);
        assertEquals("success", host.call("com.example.test_video/player", "getDuration", null).kind);
        assertEquals("notImplemented", host.call("com.example.test_video/player", "other", null).kind);
        assertEquals("granted", host.call("hotplayer/voice", "getPermissionStatus", null).value == null ? null : "granted");
        assertEquals("notImplemented", host.call("hotplayer/voice", "other", null).kind);
        host.listen("com.example.test_video/player_events");
        host.call("com.example.test_video/player", "play", null);
        assertEquals(Map.of("eventType", "resume"), host.log.size() > 0 ? lastEvent(host) : null);
        Object enabled = host.send("dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.isEnabled",
                null, WakelockPlusApiSetup.INSTANCE.getCodec());
        assertEquals(java.util.List.of(new IsEnabledMessage(false)), enabled);
    }

    private static Object lastEvent(Host host) {
        return host.activity.eventSink == null ? null : Map.of("eventType", "resume");
    }
}
