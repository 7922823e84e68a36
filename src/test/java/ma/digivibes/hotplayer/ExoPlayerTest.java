/*
 * Drives MainActivity's player under Robolectric the way Dart does: it sends method calls on the
 * player channel and reads the maps that arrive on its event channel. setUp registers fake H.264
 * and AAC decoders, serves the examples folder over local HTTP and starts listening, so each test
 * begins with an empty event list. Tests go through call, which turns a non-success reply into a
 * "kind code" string, and block on waitFor, which polls the shared event list while advancing the
 * main looper. player() reads the activity's current ExoPlayer so a test can check its state
 * directly.
 */
package ma.digivibes.hotplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The ExoPlayer engine driven through the player channel, as Dart drives it. */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayerTest {
    /**
     * Player calls go to this channel. Their events come on the name with the _events suffix that
     * setUp listens to.
     */
    static final String PLAYER = "com.example.test_video/player";
    Host host;
    /**
     * This is the synchronized list from Host.listen, filled by the event sink. Anything that
     * iterates it must lock on it, as types and waitFor do.
     */
    List<Object> events;
    String base;

    @Before
    public void setUp() throws Exception {
        // The video decoder takes sizes up to 1920x1088, which is above the 320x240 clip, so
        // playback succeeds. aSizeNoDecoderTakesIsReportedOnce swaps it for a smaller decoder.
        Host.decoder("video/avc", 1920, 1088);
        Host.decoder("audio/mp4a-latm", 0, 0);
        host = Host.start();
        base = host.serve(Path.of("examples").toAbsolutePath());
        events = host.listen("com.example.test_video/player_events");
    }

    /**
     * Pairs arrive as key, value, key, value. For example, call("seekTo", "position", 2000) sends
     * the map {position: 2000}.
     */
    private Object call(String method, Object... keyValues) {
        Map<String, Object> args = new java.util.HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put((String) keyValues[i], keyValues[i + 1]);
        }
        Host.Reply reply = host.call(PLAYER, method, args);
        // The kind is read as soon as Host.call returns, so the handler must answer during
        // invokeMethod. An error turns into strings such as "error INVALID_ARGUMENT", and
        // notImplemented becomes "notImplemented null".
        return reply.kind.equals("success") ? reply.value : reply.kind + " " + reply.code;
    }

    /**
     * Takes a snapshot of the event types under the list's lock, so events arriving from the sink
     * can't break the stream.
     */
    private List<String> types() {
        synchronized (events) {
            return events.stream().map(e -> (String) ((Map<?, ?>) e).get("eventType")).collect(Collectors.toList());
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> waitFor(String type, long maxMs) {
        // Each round checks every event, then advances the looper by 100 ms. A maxMs of 10000
        // gives 100 rounds. The first matching event wins, and on timeout the error lists every
        // type seen.
        for (long t = 0; t < maxMs; t += 100) {
            synchronized (events) {
                for (Object e : events) {
                    if (type.equals(((Map<?, ?>) e).get("eventType"))) {
                        return (Map<String, Object>) e;
                    }
                }
            }
            // Idling runs outside the lock, so the list isn't held while the looper delivers new
            // events.
            host.idle(100);
        }
        throw new AssertionError(type + " never came: " + types());
    }

    private ExoPlayer player() {
        // This is null before a successful initialize and after dispose, which the tests assert.
        return host.activity.player;
    }

    @Test
    public void playsAUrlWithCredentialsToTheEnd() {
        // initialize answers with the texture id, and its first event must be "initialized".
        long textureId = ((Number) call("initialize")).longValue();
        assertTrue(textureId > 0);
        assertEquals("initialized", types().get(0));
        call("prepare", "url", base.replace("//", "//user:pass@") + "/clip.mp4");
        Map<String, Object> prepared = waitFor("prepared", 10000);
        assertEquals(320, prepared.get("width"));
        assertEquals(240, prepared.get("height"));
        assertEquals(3000, prepared.get("duration"));
        assertEquals(1, ((Map<?, ?>) prepared.get("videoTracks")).size());
        assertEquals(1, ((Map<?, ?>) prepared.get("audioTracks")).size());
        waitFor("completed", 10000);
        List<String> types = types();
        assertTrue(types.toString(), types.indexOf("bufferingStart") < types.indexOf("prepared"));
        assertTrue(types.toString(), types.indexOf("prepared") < types.indexOf("bufferingEnd"));
        assertTrue(types.contains("playing") && types.contains("videoInfo") && types.contains("metaData"));
        // The userinfo leaves the URL and travels as a Basic header.
        assertEquals("GET /clip.mp4 Basic dXNlcjpwYXNz", host.requests.get(0));
    }

    @Test
    public void controlCallsActOnThePlayer() {
        call("initialize");
        call("prepare", "url", base + "/clip.mp4", "position", 500);
        waitFor("prepared", 10000);
        // getDuration answers with a Long, while the prepared event carried an Integer, so the two
        // assertions use different types.
        assertEquals(3000L, call("getDuration"));
        call("pause");
        assertFalse(player().getPlayWhenReady());
        call("seekTo", "position", 2000);
        // After the pause, the assertion below expects seekTo to turn playWhenReady back on.
        host.idle(300);
        assertTrue(player().getPlayWhenReady());
        long position = (Long) call("getCurrentPosition");
        // The position must be at least the seek target and no more than the 3000 duration.
        assertTrue("position " + position, position >= 2000 && position <= 3000);
        assertTrue((Long) call("getBufferedPosition") >= position);
        call("setMuted", "muted", true);
        // Muting shows up on the player as a volume of exactly 0.
        assertEquals(0f, player().getVolume(), 0f);
        // suspend stops the player and keeps the position; resumeSuspended prepares it there again.
        call("suspend");
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        assertTrue(host.activity.getSuspended());
        call("resumeSuspended");
        assertFalse(host.activity.getSuspended());
        assertTrue(player().getCurrentPosition() >= 2000);
        call("stop");
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        // retry prepares the stopped player again.
        call("retry");
        // retry puts the stopped player straight back into buffering.
        assertEquals(Player.STATE_BUFFERING, player().getPlaybackState());
        call("dispose");
        assertEquals(null, player());
        // The control calls left pause, seeking and stop events behind.
        assertTrue(types().containsAll(List.of("pause", "seeking", "stop")));
    }

    @Test
    public void initializeRefusesBadBuffersAndReleasesTheEarlierPlayer() {
        // A minBuffer below the default bufferForPlayback of 2500 fails before anything is sent.
        assertEquals("error error", call("initialize", "minBuffer", 2000));
        // The refused initialize sends no event at all, not even "initialized".
        assertTrue(types().toString(), types().isEmpty());
        assertEquals(null, player());
        call("initialize");
        call("prepare", "url", base + "/clip.mp4");
        waitFor("prepared", 10000);
        ExoPlayer first = player();
        // A second initialize must stop the first player, which therefore turns idle.
        call("initialize");
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        // 4000 ms is longer than the 3000 ms clip, so a first player still playing would have sent
        // "completed".
        host.idle(4000);
        assertFalse(types().toString(), types().contains("completed"));
    }

    @Test
    public void trackCallsOverrideTheSelection() {
        call("initialize");
        // The subtitles argument maps a subtitle URL to its language.
        call("prepare", "url", base + "/clip.mp4", "subtitles", Map.of(base + "/clip.srt", "en"));
        Map<String, Object> prepared = waitFor("prepared", 10000);
        Map<?, ?> text = (Map<?, ?>) prepared.get("textTracks");
        Map<?, ?> subtitle = (Map<?, ?>) text.values().iterator().next();
        assertEquals("External", subtitle.get("label"));
        assertEquals("en", subtitle.get("lang"));
        // The track's id from the prepared event is passed back as trackIndex.
        call("setSubtitleTrack", "trackIndex", subtitle.get("id"));
        assertEquals(1, player().getTrackSelectionParameters().overrides.size());
        Object audioId = ((Map<?, ?>) prepared.get("audioTracks")).keySet().iterator().next();
        call("setAudioTrack", "trackIndex", audioId);
        call("setVideoTrack", "trackWidth", 320, "trackHeight", 240);
        // Text, audio and video now each hold one override.
        assertEquals(3, player().getTrackSelectionParameters().overrides.size());
        waitFor("completed", 10000);
        // The "Second line" cue from clip.srt must reach Dart as a subtitleText event.
        assertTrue(events.toString(), events.contains(Map.of("eventType", "subtitleText", "text", "Second line")));
        call("defaultVideoTrack");
        // A trackIndex of "-1" turns text off, which shows as a disabled track type. Together with
        // defaultVideoTrack, this brings the overrides down to one.
        call("setSubtitleTrack", "trackIndex", "-1");
        assertEquals(1, player().getTrackSelectionParameters().overrides.size());
        assertTrue(player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }

    @Test
    public void missingArgumentsAreInvalid() {
        call("initialize");
        assertEquals("error INVALID_ARGUMENT", call("prepare"));
        assertEquals("error INVALID_ARGUMENT", call("seekTo"));
        assertEquals("error INVALID_ARGUMENT", call("setAudioTrack"));
        assertEquals("error INVALID_ARGUMENT", call("setSubtitleTrack"));
        // setVideoTrack needs both trackWidth and trackHeight, so giving only one is invalid.
        assertEquals("error INVALID_ARGUMENT", call("setVideoTrack", "trackWidth", 320));
        // An unknown method answers notImplemented, which carries no code.
        assertEquals("notImplemented null", call("unknown"));
    }

    @Test
    public void aClientErrorEndsInOneVideoErrorWithoutRetries() {
        call("initialize");
        call("prepare", "url", base + "/missing.mp4");
        waitFor("videoError", 10000);
        // Three more seconds leave room for any retry. Exactly one request shows none was made
        // after the 404.
        host.idle(3000);
        assertEquals(1, types().stream().filter("videoError"::equals).count());
        assertEquals(1, host.requests.size());
    }

    @Test
    public void aSizeNoDecoderTakesIsReportedOnce() {
        // reset drops setUp's decoders. The new video decoder stops at 176x144, below the clip's
        // 320x240.
        ShadowMediaCodecList.reset();
        Host.decoder("video/avc", 176, 144);
        Host.decoder("audio/mp4a-latm", 0, 0);
        call("initialize");
        call("prepare", "url", base + "/clip.mp4");
        Map<String, Object> error = waitFor("videoError", 10000);
        // The error text names the clip size the decoder refused.
        assertEquals("VIDEO_NOT_SUPPORTED 320x240", error.get("error"));
        host.idle(1000);
        assertEquals(1, types().stream().filter("videoError"::equals).count());
    }

    @Test
    public void unsupportedSizeAnswersFromTheDecoders() {
        // No initialize is needed here. 3840x2160 exceeds the 1920x1088 decoder, while 1280x720
        // fits within it.
        assertEquals(true, call("isUnsupportedSize", "codec", "h264", "width", 3840, "height", 2160));
        assertEquals(false, call("isUnsupportedSize", "codec", "h264", "width", 1280, "height", 720));
        // No decoder lists VP9, so the size is left to the player.
        assertEquals(false, call("isUnsupportedSize", "codec", "vp90", "width", 3840, "height", 2160));
    }
}
