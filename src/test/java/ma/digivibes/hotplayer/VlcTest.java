package ma.digivibes.hotplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.player.VlcPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * The libVLC engine behind the player channel, on the libVLC stand-in, playing
 * examples/clip.mp4 (3 s, 320x240) and examples/live.mkv (the same clip as a live Matroska stream
 * without duration, 9 s long, with a 4:3 sample aspect and a German subtitle track) over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class VlcTest {
    private static final String PLAYER = "com.example.test_video/player";
    private Host host;
    private List<Object> events;
    private String server;

    @Before
    public void start() throws Exception {
        host = Host.start();
        events = host.listen("com.example.test_video/player_events");
        Path dir = Files.createTempDirectory("served");
        for (String name : new String[] {"clip.mp4", "clip.srt", "live.mkv"}) {
            Files.copy(Path.of("examples", name), dir.resolve(name));
        }
        // timeshift.php URLs: the clip (with a length) and the live stream (without one)
        Files.copy(Path.of("examples/clip.mp4"), dir.resolve("timeshift.php"));
        Files.createDirectory(dir.resolve("live"));
        Files.copy(Path.of("examples/live.mkv"), dir.resolve("live/timeshift.php"));
        server = host.serve(dir);
    }

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    private Host.Reply call(String method, Object arguments) {
        return host.call(PLAYER, method, arguments);
    }

    private long position() {
        return ((Number) call("getCurrentPosition", null).value).longValue();
    }

    private VlcPlayer vlc() {
        return host.activity.getVlcPlayer();
    }

    private void prepareVlc(String path, Map<String, ?> subtitles) throws InterruptedException {
        call("initialize", Map.of("engine", "vlc"));
        prepare(path, subtitles);
    }

    /** Prepares the served path; with subtitles, waits (without running the looper) until they are cached. */
    private void prepare(String path, Map<String, ?> subtitles) throws InterruptedException {
        call("prepare", subtitles == null ? Map.of("url", server + path) : Map.of("url", server + path, "subtitles", subtitles));
        for (int i = 0; i < 500 && subtitles != null && cached().length == 0; i++) {
            Thread.sleep(10);
        }
    }

    private File[] cached() {
        File[] files = new File(host.activity.getCacheDir(), "vlc_subtitles").listFiles();
        return files == null ? new File[0] : files;
    }

    private List<Object> types() {
        List<Object> types = new ArrayList<>();
        for (Object event : events) {
            types.add(((Map<?, ?>) event).get("eventType"));
        }
        return types;
    }

    private Map<?, ?> last(String type) {
        Map<?, ?> found = null;
        for (Object event : events) {
            if (type.equals(((Map<?, ?>) event).get("eventType"))) {
                found = (Map<?, ?>) event;
            }
        }
        return found;
    }

    private Map<?, ?> textTrack(String id) {
        return (Map<?, ?>) ((Map<?, ?>) last("textTracks").get("textTracks")).get(id);
    }

    private static boolean hardwareDecoding(Media media) throws Exception {
        java.lang.reflect.Field field = Media.class.getDeclaredField("mHwDecoderEnabled");
        field.setAccessible(true);
        return field.getBoolean(media);
    }

    /** Every player call is answered by the VLC engine until dispose; onDestroy frees LibVLC. */
    @Test
    public void vlcEngineAnswersThePlayerCalls() throws Exception {
        Host.Reply init = call("initialize", Map.of("engine", "vlc", "subtitleScale", 1.0, "bufferForPlayback", 2000, "hwDecoding", true));
        assertEquals(vlc().getSurfaceEntry().id(), ((Number) init.value).longValue());
        prepare("/clip.mp4", Map.of(server + "/clip.srt", "en"));
        host.idle(1000);
        MediaPlayer player = vlc().player;
        call("pause", null);
        long paused = position();
        host.idle(500);
        assertEquals(paused, position());
        call("play", null);
        host.idle(250);
        assertEquals(paused + 250, position());
        call("seekTo", Map.of("position", 500));
        assertEquals(500, position());
        host.idle(20);
        assertEquals(List.of("seeking", "bufferingEnd"), types().subList(types().lastIndexOf("seeking"), types().size()));
        assertEquals(3000L, call("getDuration", null).value);
        assertEquals(position(), call("getBufferedPosition", null).value);
        call("setMuted", Map.of("muted", true));
        call("setAudioTrack", Map.of("trackIndex", "-1"));
        call("setSubtitleTrack", Map.of("trackIndex", "2"));
        host.idle(20);
        assertEquals(List.of(0, -1, 2), List.of(player.getVolume(), player.getAudioTrack(), player.getSpuTrack()));
        call("setSubtitleTrack", Map.of("trackIndex", "-1"));
        assertEquals(-1, player.getSpuTrack());

        long before = position();
        call("setSubtitleScale", Map.of("scale", 1.5));
        host.idle(300);
        assertNotSame(player, vlc().player);
        assertTrue(VlcPlayer.Companion.getLibVlcOptions().contains("--sub-text-scale=135"));
        assertTrue(position() >= before + 250 && position() <= before + 300);
        assertEquals(0, vlc().player.getVolume());

        call("suspend", null);
        assertFalse(vlc().player.isPlaying());
        before = vlc().getSuspendedPosition();
        call("resumeSuspended", null);
        host.idle(250);
        assertEquals(before + 250, position());
        call("stop", null);
        assertEquals("stop", types().get(types().size() - 1));
        assertFalse(vlc().player.isPlaying());
        call("retry", null);
        host.idle(250);
        assertTrue(vlc().player.isPlaying());
        assertEquals("INVALID_ARGUMENT", call("prepare", Map.of()).code);

        call("dispose", null);
        assertEquals("notImplemented", call("setSubtitleScale", Map.of("scale", 1.0)).kind);
        host.stop();
        host = null;
        assertNull(VlcPlayer.Companion.getLibVLC());
    }

    /** A prepared clip reports its tracks, size, progress and end; the .srt is cached. */
    @Test
    public void vlcEventsFollowThePlayback() throws Exception {
        prepareVlc("/clip.mp4", Map.of(server + "/clip.srt", "en"));
        host.idle(3500);
        assertEquals(List.of("initialized", "bufferingStart", "videoInfo", "prepared", "bufferingEnd", "metaData", "textTracks", "playing"), types().subList(0, 8));
        assertEquals("Test clip", last("metaData").get("title"));
        assertEquals("completed", types().get(types().size() - 1));
        assertEquals(Map.of("eventType", "videoInfo", "width", 320, "height", 240, "bitrate", 82626), last("videoInfo"));
        Map<?, ?> prepared = last("prepared");
        assertEquals(3000, prepared.get("duration"));
        Map<?, ?> audio = (Map<?, ?>) ((Map<?, ?>) prepared.get("audioTracks")).get("1");
        assertEquals(List.of("mp4a", true), List.of(audio.get("format"), audio.get("isSelected")));
        assertEquals(List.of("External", "en"), List.of(textTrack("2").get("label"), textTrack("2").get("lang")));
        assertEquals(1, cached().length);
        assertEquals(Files.readString(Path.of("examples/clip.srt")), Files.readString(cached()[0].toPath()));
    }

    /** retryPlayback: an early end reopens at most 3 times; an end in the last 60 s never does. */
    @Test
    public void earlyEndsAreRetriedThreeTimesOutsideTheLastMinute() throws Exception {
        prepareVlc("/timeshift.php?duration=2", null);
        host.idle(14000);
        assertEquals(4, Collections.frequency(types(), "bufferingStart"));
        assertEquals("completed", types().get(types().size() - 1));
        events.clear();
        prepare("/timeshift.php?duration=1", null);
        host.idle(3500);
        assertEquals(1, Collections.frequency(types(), "bufferingStart"));
        assertEquals("completed", types().get(types().size() - 1));
    }

    /** retryWithAvformat: an unreadable URL is opened once more with avformat; a .m2ts URL is not. */
    @Test
    public void unreadableUrlsGetOneAvformatReopenThenVideoError() throws Exception {
        prepareVlc("/missing.mp4", null);
        host.idle(500);
        assertEquals(List.of("initialized", "bufferingStart", "bufferingStart"), types().subList(0, 3));
        assertEquals(List.of(Map.of("error", "VideoError"), Map.of("eventType", "videoError", "error", "VLC_ERROR")), events.subList(3, events.size()));
        events.clear();
        prepare("/missing.m2ts", null);
        host.idle(500);
        assertEquals(Arrays.asList("bufferingStart", null, "videoError"), types());
    }

    /**
     * A stream without a length on hardware decoding, with no decoder on the device for its video:
     * no picture shows, so after 6 s it is opened again at the position reached in software, every
     * later opening stays there, and it ends in completed when its samples run out. With a decoder
     * it plays to its end in hardware.
     */
    @Test
    public void liveStreamWithoutPicturesSwitchesToSoftwareDecodingAndEnds() throws Exception {
        prepareVlc("/live.mkv", null);
        host.idle(6000);
        assertTrue(hardwareDecoding(vlc().getMedia()));
        host.idle(1000);
        assertFalse(hardwareDecoding(vlc().getMedia()));
        assertTrue(position() > 6000);
        call("retry", null);
        host.idle(20);
        assertFalse(hardwareDecoding(vlc().getMedia()));
        host.idle(3000);
        assertEquals(List.of(3, "completed"), List.of(Collections.frequency(types(), "bufferingStart"), types().get(types().size() - 1)));

        Host.decoder("video/avc", 1920, 1088);
        events.clear();
        prepareVlc("/live.mkv", null);
        host.idle(9500);
        assertTrue(hardwareDecoding(vlc().getMedia()));
        assertEquals(List.of(1, "completed"), List.of(Collections.frequency(types(), "bufferingStart"), types().get(types().size() - 1)));
    }

    /** Slave text tracks take the slave names, the stream's own do not, also after a rebuild that restores the choice. */
    @Test
    public void subtitleSlavesKeepTheirNamesAndSelectionAcrossReopening() throws Exception {
        prepareVlc("/live.mkv", Map.of(server + "/clip.srt", "en"));
        host.idle(1000);
        assertEquals(List.of("", "de", "External", "en"),
                List.of(textTrack("2").get("label"), textTrack("2").get("lang"), textTrack("3").get("label"), textTrack("3").get("lang")));
        call("setSubtitleTrack", Map.of("trackIndex", "3"));
        call("setSubtitleScale", Map.of("scale", 2.0));
        events.clear();
        host.idle(1000);
        assertEquals(List.of("de", false, "External", true),
                List.of(textTrack("2").get("lang"), textTrack("2").get("isSelected"), textTrack("3").get("label"), textTrack("3").get("isSelected")));
    }

    /** The display width follows the sample aspect: 320x240 at 4:3 shows as 426x240. */
    @Test
    public void videoSizeFollowsTheSampleAspect() throws Exception {
        prepareVlc("/live.mkv", null);
        host.idle(300);
        assertEquals(List.of(426, 426, 240), List.of(last("prepared").get("width"), last("videoInfo").get("width"), last("videoInfo").get("height")));
    }

    /** A timeshift stream without length: its position grows with the time ticks, seeks by fraction and survives a retry. */
    @Test
    public void timeshiftPositionIsTrackedAcrossSeekAndRetry() throws Exception {
        prepareVlc("/live/timeshift.php?duration=2", null);
        host.idle(1000);
        assertEquals(120000L, call("getDuration", null).value);
        assertEquals(1000, position());
        call("seekTo", Map.of("position", 60000));
        assertEquals(60000, position());
        host.idle(500);
        call("retry", null);
        host.idle(500);
        assertEquals(61000, position());
    }
}
