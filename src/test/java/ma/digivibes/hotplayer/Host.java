/*
 * The host for tests and the start: MainActivity launched under Robolectric, the Dart side of its
 * channels, and the device set-up a test or a script line asks for (permissions, installer name,
 * decoders, a microphone, settings, an HTTP server on 127.0.0.1).
 */
package ma.digivibes.hotplayer;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodChannel;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final DartSide dart;
    /** Every reply and event in arrival order, as the start prints them. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** Request lines and Authorization headers the HTTP server saw. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Consumer<String> printer;
    private HttpServer server;
    private ShadowActivity.PermissionsRequest answered;

    private Host(Consumer<String> printer) {
        this.printer = printer;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = new DartSide(activity.getFlutterEngine());
    }

    public static Host start() {
        return new Host(null);
    }

    public static Host start(Consumer<String> printer) {
        return new Host(printer);
    }

    private void note(String line) {
        log.add(line);
        if (printer != null) {
            printer.accept(line);
        }
    }

    /** A method call's answer: kind is success, error or notImplemented, or null while none came. */
    public static final class Reply {
        public volatile String kind;
        public volatile Object value;
        public volatile String code;

        @Override
        public String toString() {
            return kind + (code != null ? " " + code : "") + (value != null ? " " + value : "");
        }
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        dart.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.value = result;
                reply.kind = "success";
                note("reply " + method + ": " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.code = code;
                reply.value = message;
                reply.kind = "error";
                note("error " + method + ": " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                reply.kind = "notImplemented";
                note("notImplemented " + method);
            }
        });
        return reply;
    }

    /** Listens on an event channel; the list fills with its events, errors as {error: code}. */
    public List<Object> listen(String channel) {
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        Closeable unused = dart.listen(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
                note("event " + channel + ": " + event);
            }

            @Override
            public void error(String code, String message, Object details) {
                events.add(Map.of("error", code));
                note("event error " + channel + ": " + code + " " + message);
            }

            @Override
            public void endOfStream() {
                note("end of stream " + channel);
            }
        });
        return events;
    }

    @SuppressWarnings("unchecked")
    public Object send(String channel, Object message, MessageCodec<?> codec) {
        Object[] answer = new Object[1];
        dart.send(channel, message, (MessageCodec<Object>) codec, reply -> {
            answer[0] = reply;
            note("reply " + channel + ": " + reply);
        });
        return answer[0];
    }

    /** Lets the main looper's clock run, in small steps that give the player's threads real time. */
    public void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Grants a permission and, as the user in the system's dialog, allows a pending request for it. */
    public void grant(String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
        answer(permission);
    }

    /** Denies a permission and, as the user in the system's dialog, refuses a pending request for it. */
    public void deny(String permission) {
        shadowOf(activity.getApplication()).denyPermissions(permission);
        answer(permission);
    }

    /** Answers the activity's last permission request, once, if it asked for this permission. */
    private void answer(String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered || !List.of(request.requestedPermissions).contains(permission)) {
            return;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    public void installer(String name) {
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), name);
    }

    public void setting(String name, int value) {
        Settings.System.putInt(activity.getContentResolver(), name, value);
        ShadowLooper.idleMainLooper();
    }

    /**
     * A decoder for the MIME type that takes sizes up to the given one; video frames go through as
     * they came, as a device's decoder hands on one picture per frame.
     */
    public static void decoder(String mime, int maxWidth, int maxHeight) {
        boolean video = mime.startsWith("video/");
        MediaFormat format = video
                ? MediaFormat.createVideoFormat(mime, maxWidth, maxHeight)
                : MediaFormat.createAudioFormat(mime, 48000, 2);
        String name = "host." + mime.replace('/', '.') + ".decoder";
        boolean avc = mime.equals("video/avc");
        int[] profiles = avc ? new int[] {MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
                MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh}
                : mime.equals("video/mpeg2") ? new int[] {MediaCodecInfo.CodecProfileLevel.MPEG2ProfileMain,
                MediaCodecInfo.CodecProfileLevel.MPEG2ProfileHigh} : new int[0];
        MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new MediaCodecInfo.CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = avc ? MediaCodecInfo.CodecProfileLevel.AVCLevel52 : MediaCodecInfo.CodecProfileLevel.MPEG2LevelHL;
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(levels)
                        .setColorFormats(video ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : new int[0])
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000,
                video ? (in, out) -> out.put(in) : new SilentAudio()));
        // MediaCodecList reads the device's list once; a decoder given later is read again.
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sAllCodecInfos", null);
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", null);
    }

    /** An audio decoder that makes each frame (1024 samples of AAC) 1024 samples of silent PCM. */
    private static final class SilentAudio implements ShadowMediaCodec.CodecConfig.Codec {
        private int channels = 2;

        @Override
        public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            in.position(in.limit());
            out.put(new byte[1024 * 2 * channels]);
        }
    }

    /**
     * A microphone giving 16-bit samples of the given amplitudes, one per 100 ms chunk, in step
     * with the main looper's clock from a recorder's first read; after the last chunk it gives
     * silence. A stopped recorder's read returns 0, as a device's does.
     */
    public static void microphone(int... amplitudes) {
        // Robolectric asks the provider on every read, so each recorder keeps its own source.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(recorder -> sources.computeIfAbsent(recorder, record -> new ShadowAudioRecord.AudioRecordSource() {
            final long start = SystemClock.uptimeMillis();
            int chunk;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                while (SystemClock.uptimeMillis() < start + chunk * 100L) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        return 0;
                    }
                }
                int amplitude = chunk < amplitudes.length ? amplitudes[chunk] : 0;
                chunk++;
                ByteBuffer samples = ByteBuffer.wrap(buffer, offset, size).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i + 1 < size; i += 2) {
                    samples.putShort((short) (i % 4 == 0 ? amplitude : -amplitude));
                }
                return size;
            }
        }));
    }

    /** Serves the files of a folder on 127.0.0.1 and answers 404 for others; returns the base URL. */
    public String serve(Path folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " " + exchange.getRequestHeaders().getFirst("Authorization");
            requests.add(request);
            note("request " + request);
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        controller.pause().stop().destroy();
    }
}
