/*
 * Robolectric tests of the codec decisions the filtering renderers make, and of the retry rule for
 * HTTP loads. Each format check wraps a renderer that accepts everything in a FilteringRenderer,
 * so any refusal seen comes from the wrapper and not from a decoder. The MPEG-2 test depends on
 * the static DecoderSupport.mpeg2Supported cache and on Robolectric's codec list, which starts
 * with no decoders.
 */
package ma.digivibes.hotplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import app.player.FilteringRenderer;
import app.player.NoRetryOnClientErrorPolicy;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodecList;

import codec.CodecRulesKt;
import codec.DecoderSupport;

/** The codec rules of the filtering renderers, and the retry policy for HTTP client errors. */
@RunWith(RobolectricTestRunner.class)
public class DecoderRulesTest {
    /** A video renderer that handles every format, standing for a device decoder. */
    static final class AnyVideo extends BaseRenderer {
        AnyVideo() {
            super(C.TRACK_TYPE_VIDEO);
        }

        @Override
        public String getName() {
            return "AnyVideo";
        }

        @Override
        public int supportsFormat(Format format) {
            // Always handled, so an unsupported result in the assertions below can only come from
            // the wrapper.
            return RendererCapabilities.create(C.FORMAT_HANDLED);
        }

        @Override
        public void render(long positionUs, long elapsedRealtimeUs) {
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public boolean isEnded() {
            return false;
        }
    }

    /**
     * Keeps only the format-support bits of the wrapper's answer; ffmpeg true gives the FFmpeg
     * renderer's rules and false the platform renderer's, as the paired assertions below show.
     */
    private static int support(boolean ffmpeg, String mime, String codecs) throws Exception {
        Format format = new Format.Builder().setSampleMimeType(mime).setCodecs(codecs).build();
        return RendererCapabilities.getFormatSupport(new FilteringRenderer(new AnyVideo(), ffmpeg).getCapabilities().supportsFormat(format));
    }

    @Test
    public void codecRulesDecideBeforeTheDecoder() throws Exception {
        // Dolby Vision profile 5 is refused by both renderers; profile 8 goes to the decoder.
        assertEquals(C.FORMAT_UNSUPPORTED_SUBTYPE, support(false, MimeTypes.VIDEO_DOLBY_VISION, "dvh1.05.06"));
        // dvh1.08.06 does not start with dvh1.05, so isUnsupportedCodec lets it through and
        // AnyVideo answers.
        assertEquals(C.FORMAT_HANDLED, support(false, MimeTypes.VIDEO_DOLBY_VISION, "dvh1.08.06"));
        // AV1 only on the platform renderer; H.264 and missing codecs strings on both.
        assertEquals(C.FORMAT_UNSUPPORTED_SUBTYPE, support(true, MimeTypes.VIDEO_AV1, "av01.0.08M.08"));
        // av01 maps to video/av01, which FFMPEG_VIDEO_TYPES lacks; with ffmpeg false that list is
        // not consulted, so AV1 reaches the decoder.
        assertEquals(C.FORMAT_HANDLED, support(false, MimeTypes.VIDEO_AV1, "av01.0.08M.08"));
        assertEquals(C.FORMAT_HANDLED, support(true, MimeTypes.VIDEO_H264, "avc1.64001F"));
        // A null codecs string yields no entries, so no codec rule can refuse it.
        assertEquals(C.FORMAT_HANDLED, support(true, MimeTypes.VIDEO_H264, null));
        // mp4a.40.2 maps to an audio type, isVideo fails, and audio entries never count against
        // FFmpeg.
        assertFalse(CodecRulesKt.isUnsupportedByFfmpeg("mp4a.40.2"));
    }

    @Test
    public void mpeg2GoesOnlyToAPlatformDecoderWithAUsableProfile() throws Exception {
        // The cache is static and outlives a single test, so it is cleared before the first MPEG-2
        // check.
        DecoderSupport.mpeg2Supported = null;
        // Refused with ffmpeg true even though MPEG-2 is in FFMPEG_VIDEO_TYPES and the codecs
        // string is null, so this refusal comes from the wrapper itself.
        assertEquals(C.FORMAT_UNSUPPORTED_SUBTYPE, support(true, MimeTypes.VIDEO_MPEG2, null));
        // No platform MPEG-2 decoder: refused, and the scan's answer is kept.
        assertEquals(C.FORMAT_UNSUPPORTED_SUBTYPE, support(false, MimeTypes.VIDEO_MPEG2, null));
        assertEquals(Boolean.FALSE, DecoderSupport.mpeg2Supported);
        // The shadow codec list is emptied before Host.decoder is called for MPEG-2 at 1920x1088.
        ShadowMediaCodecList.reset();
        Host.decoder(MimeTypes.VIDEO_MPEG2, 1920, 1088);
        // Still refused: mpeg2Supported holds FALSE from the earlier scan, and a non-null value is
        // used as it is.
        assertEquals(C.FORMAT_UNSUPPORTED_SUBTYPE, support(false, MimeTypes.VIDEO_MPEG2, null));
        DecoderSupport.mpeg2Supported = null;
        // With the cache cleared the scan runs again, finds a usable decoder and stores TRUE.
        assertEquals(C.FORMAT_HANDLED, support(false, MimeTypes.VIDEO_MPEG2, null));
        assertEquals(Boolean.TRUE, DecoderSupport.mpeg2Supported);
    }

    @Test
    public void codecNamesMapToMimeTypes() {
        assertEquals(MimeTypes.VIDEO_H264, DecoderSupport.mimeTypeFor("h264"));
        assertEquals(MimeTypes.VIDEO_H265, DecoderSupport.mimeTypeFor("hevc"));
        assertEquals(MimeTypes.VIDEO_MPEG2, DecoderSupport.mimeTypeFor("mpgv"));
        // No case matches avc1.64001f, so the default branch passes it to
        // MimeTypes.getMediaMimeType, which maps the avc1 prefix to H.264.
        assertEquals(MimeTypes.VIDEO_H264, DecoderSupport.mimeTypeFor("avc1.64001F"));
        // Contains a slash, so it comes back as given after lowercasing, which equals the VP9
        // constant.
        assertEquals(MimeTypes.VIDEO_VP9, DecoderSupport.mimeTypeFor("video/x-vnd.on2.vp9"));
        // No case matches none and getMediaMimeType finds no type for it, so null comes back.
        assertEquals(null, DecoderSupport.mimeTypeFor("none"));
    }

    /**
     * Asks the policy for the delay after a first failed load (error count 1); C.TIME_UNSET means
     * the load is not retried.
     */
    private static long retryDelay(IOException error) {
        LoadEventInfo load = new LoadEventInfo(1, new DataSpec(Uri.parse("http://127.0.0.1/a")), 0);
        return new NoRetryOnClientErrorPolicy().getRetryDelayMsFor(
                new LoadErrorHandlingPolicy.LoadErrorInfo(load, new MediaLoadData(C.DATA_TYPE_MEDIA), error, 1));
    }

    private static IOException status(int code) {
        return new HttpDataSource.InvalidResponseCodeException(code, null, null, Map.of(),
                new DataSpec(Uri.parse("http://127.0.0.1/a")), new byte[0]);
    }

    @Test
    public void clientErrorsButTimeoutAndTooManyRequestsAreNotRetried() {
        // 404 and 400 are client errors and get no retry.
        assertEquals(C.TIME_UNSET, retryDelay(status(404)));
        assertEquals(C.TIME_UNSET, retryDelay(status(400)));
        // 408 and 429 are client errors that are still retried, as are the 503 server error and an
        // IOException that carries no status.
        assertNotEquals(C.TIME_UNSET, retryDelay(status(408)));
        assertNotEquals(C.TIME_UNSET, retryDelay(status(429)));
        assertNotEquals(C.TIME_UNSET, retryDelay(status(503)));
        assertNotEquals(C.TIME_UNSET, retryDelay(new IOException("reset")));
    }
}
