package ma.digivibes.hotplayer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerTest {
    static final String PLAYER = "com.example.test_video/player";

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Host.decoder("video/avc", 1920, 1088);
        Host.decoder("audio/mp4a-latm", 0, 0);
        Host host = Host.start(System.out::println);
        String base = host.serve(Path.of("examples").toAbsolutePath());
        List<Object> events = host.listen("com.example.test_video/player_events");
        System.out.println(host.call(PLAYER, "initialize", null));
        System.out.println(host.call(PLAYER, "prepare", Map.of("url", base + "/clip.mp4")));
        host.idle(9000);
        System.out.println(host.requests);
    }
}
