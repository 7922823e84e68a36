/*
 * Drives the voice channel of the host with a scripted microphone, and also checks the installer
 * source. Each take test fixes the amplitudes of successive chunks, starts a take, lets time pass
 * with idle, then reads the events gathered from hotplayer/voice/events by their type field. The
 * tests cover how a take ends (speech followed by quiet, silence, cancel, activity pause, a Dart
 * stop and the timeouts), the WAV carried by recorded, and how the permission status follows
 * grants and refusals.
 */
package ma.digivibes.hotplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The installer source and voice recording. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private static final String VOICE = "hotplayer/voice";

    /**
     * Voice events carry their kind under "type", not "eventType" as player events do; the loop
     * reads a copy, so it sees only the events delivered so far.
     */
    private static List<Object> types(List<Object> events) {
        List<Object> types = new ArrayList<>();
        for (Object event : new ArrayList<>(events)) {
            types.add(((Map<?, ?>) event).get("type"));
        }
        return types;
    }

    /**
     * Returns a view of the final n elements; an n larger than the list throws
     * IndexOutOfBoundsException.
     */
    private static List<Object> last(List<Object> list, int n) {
        return list.subList(list.size() - n, list.size());
    }

    private Host host;

    /** Starts the app with the permission granted and a microphone of these amplitudes, and a take. */
    private List<Object> startTake(int... amplitudes) {
        // The microphone is set before the host starts, and the permission is granted before
        // startRecording, which is otherwise refused with PERMISSION_DENIED.
        Host.microphone(amplitudes);
        host = Host.start();
        host.grant(Manifest.permission.RECORD_AUDIO);
        List<Object> events = host.listen("hotplayer/voice/events");
        assertEquals("success", host.call(VOICE, "startRecording", null).kind);
        return events;
    }

    @Test
    public void installerSourceIsTheHostsInstallerOrUnknown() {
        Host host = Host.start();
        assertEquals("unknown", host.call("get_installer", "getInstallerSource", null).value);
        host.installer("com.android.vending");
        assertEquals("com.android.vending", host.call("get_installer", "getInstallerSource", null).value);
    }

    @Test
    public void takeEndsByItselfWithAWavAfterSpeech() {
        // Five silent chunks, then three at 8192, a quarter of full scale.
        List<Object> events = startTake(0, 0, 0, 0, 0, 8192, 8192, 8192);
        host.idle(2500);

        List<Object> types = types(events);
        assertEquals(List.of("endOfSpeech", "recorded", "end"), last(types, 3));
        // Everything before the final three events is a level, one per chunk read.
        int levels = types.size() - 3;
        assertTrue(levels > 10 && types.subList(0, levels).stream().allMatch("level"::equals));
        // a level is the square root of the chunk's peak over 32767
        assertEquals(0.5, events.stream().mapToDouble(e -> ((Map<?, ?>) e).get("value") instanceof Double d ? d : 0).max().getAsDouble(), 1e-3);
        // The events run levels, endOfSpeech, recorded, end, so recorded sits at index levels + 1.
        Map<?, ?> recorded = (Map<?, ?>) events.get(levels + 1);
        assertEquals(8192, recorded.get("peak"));
        // The WAV header is little-endian, with its fields at fixed offsets in a 44-byte header.
        ByteBuffer wav = ByteBuffer.wrap((byte[]) recorded.get("audio")).order(ByteOrder.LITTLE_ENDIAN);
        // channels, sample rate, bits per sample, data length: every 100 ms chunk read
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        // A 100 ms chunk at 16000 Hz, mono, 16-bit is 1600 samples of 2 bytes, or 3200 bytes, so
        // 20 levels mean 64000 data bytes.
        assertEquals(levels * 3200, wav.getInt(40));
        // The data length covers exactly the bytes after the 44-byte header.
        assertEquals(wav.capacity() - 44, wav.getInt(40));
    }

    @Test
    public void silentTakeEndsInNoMatch() {
        // With no amplitudes given, no chunk rises above the noise, and the take ends without
        // audio.
        List<Object> events = startTake();
        host.idle(7500);
        assertEquals(List.of(Map.of("type", "error", "code", "noMatch"), Map.of("type", "end")), last(events, 2));
        assertEquals(List.of("level"), types(events).subList(0, events.size() - 2).stream().distinct().toList());
    }

    @Test
    public void cancelAndPauseEndATake() {
        List<Object> events = startTake(0, 0, 0, 9000, 9000);
        host.idle(400);
        // A second startRecording during a take is refused with a code and leaves the running take
        // alone.
        assertEquals("ALREADY_RECORDING", host.call(VOICE, "startRecording", null).code);
        assertEquals("success", host.call(VOICE, "cancelRecording", null).kind);
        int before = events.size();
        // After cancel, no events at all arrive, even after the no-speech and maximum-length times
        // have passed.
        host.idle(8000);
        assertEquals(before, events.size());

        host.call(VOICE, "startRecording", null);
        host.idle(300);
        events.clear();
        // Pausing the activity ends a running take with a cancelled error and releases the
        // AudioRecord.
        host.controller.pause();
        assertEquals(List.of(Map.of("type", "error", "code", "cancelled"), Map.of("type", "end")), events);
        assertEquals(null, host.activity.getVoiceRecorder().getAudioRecord());
    }

    @Test
    public void permissionStatusFollowsGrantsAndRefusals() {
        Host host = Host.start();
        assertEquals("denied", host.call(VOICE, "getPermissionStatus", null).value);
        assertEquals("PERMISSION_DENIED", host.call(VOICE, "startRecording", null).code);

        Host.Reply reply = host.call(VOICE, "requestPermission", null);
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // The request goes out through the activity with code 4711, for RECORD_AUDIO alone.
        assertEquals(4711, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // The reply stays open, with kind still null, until the permission result comes back; deny
        // supplies that result.
        assertEquals(null, reply.kind);
        host.deny(Manifest.permission.RECORD_AUDIO);
        // A refusal with no rationale to show counts as permanentlyDenied.
        assertEquals("permanentlyDenied", reply.value);
        // a refusal the system still explains is not permanent
        shadowOf(host.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertEquals("denied", host.call(VOICE, "getPermissionStatus", null).value);

        host.grant(Manifest.permission.RECORD_AUDIO);
        assertEquals("granted", host.call(VOICE, "getPermissionStatus", null).value);
        assertEquals("granted", host.call(VOICE, "requestPermission", null).value);
    }

    /** DispatchTask mode 0: the first three chunks set the loudness bar; a quiet voice ends at the no-speech timeout with its audio. */
    @Test
    public void speechUnderTheCalibratedBarStopsAtTheNoSpeechTimeout() {
        int[] amplitudes = new int[80];
        java.util.Arrays.fill(amplitudes, 1000);
        // Chunks at 400 calibrate the bar; the later chunks at 1000 stay under it, so only levels
        // appear until about 7 s have passed.
        amplitudes[0] = amplitudes[1] = amplitudes[2] = 400;
        List<Object> events = startTake(amplitudes);
        host.idle(6500);
        assertEquals(List.of("level"), types(events).stream().distinct().toList());
        host.idle(1000);
        assertEquals(List.of("endOfSpeech", "recorded", "end"), last(types(events), 3));
    }

    /** DispatchTask mode 0: speech that never pauses is cut at maxRecordMs. */
    @Test
    public void endlessSpeechStopsAtTheMaximumLength() {
        int[] amplitudes = new int[200];
        // The first three chunks stay at 0 for calibration; 200 chunks last 20 s, longer than the
        // 12.5 s idled here, so the sound never stops before the cut.
        java.util.Arrays.fill(amplitudes, 3, 200, 9000);
        List<Object> events = startTake(amplitudes);
        host.idle(11500);
        assertEquals(List.of("level"), types(events).stream().distinct().toList());
        host.idle(1000);
        assertEquals(List.of("endOfSpeech", "recorded", "end"), last(types(events), 3));
    }

    /** A take stopped by Dart with no sound above the 300 floor gives noMatch, not audio. */
    @Test
    public void quietTakeStoppedByDartIsNoMatch() {
        // Every chunk at 200 stays under the floor of 300, so stopping the take gives endOfSpeech
        // followed by noMatch instead of recorded.
        List<Object> events = startTake(200, 200, 200, 200);
        host.idle(500);
        host.call(VOICE, "stopRecording", null);
        assertEquals(List.of(Map.of("type", "endOfSpeech"), Map.of("type", "error", "code", "noMatch"),
                Map.of("type", "end")), last(events, 3));
    }
}
