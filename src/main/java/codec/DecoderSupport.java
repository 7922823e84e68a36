/*
 * Decoder checks shared by both engines: isUnsupportedSize tells whether the device's decoders for a
 * MIME type cannot take a picture size, mimeTypeFor maps the codec or fourcc names the engines and
 * Flutter report to a MIME type, and mpeg2Supported keeps the MPEG-2 decoder scan of
 * FilteringCapabilities once it has run.
 */
package codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import androidx.media3.common.MimeTypes;

import java.util.Locale;

public final class DecoderSupport {
    /**
     * Whether a platform MPEG-2 decoder with a usable profile exists; null until the scan ran.
     */
    public static Boolean mpeg2Supported;

    private DecoderSupport() {
    }

    /**
     * True only when decoders list the MIME type and none of them takes the size. An unknown type, a
     * type no decoder lists or a size that is not positive gives false, which leaves the decision to
     * the player. Example: 3840x2160 on a device whose only H.264 decoder stops at 1920x1088.
     */
    public static boolean isUnsupportedSize(int width, int height, String mimeType) {
        if (mimeType == null || width <= 0 || height <= 0) {
            return false;
        }
        boolean listed = false;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mimeType)) {
                    continue;
                }
                listed = true;
                MediaCodecInfo.VideoCapabilities video = info.getCapabilitiesForType(type).getVideoCapabilities();
                if (video == null || video.isSizeSupported(width, height)) {
                    return false;
                }
            }
        }
        return listed;
    }

    /**
     * Maps a codec name, a fourcc such as libVLC's "h264" or an RFC 6381 codecs string to its MIME
     * type; a MIME type is returned as given and an unknown name gives null.
     */
    public static String mimeTypeFor(String codecName) {
        if (codecName == null) {
            return null;
        }
        // A fourcc read from four bytes may carry padding spaces or NUL characters.
        String name = codecName.replace('\0', ' ').trim().toLowerCase(Locale.ROOT);
        if (name.contains("/")) {
            return name;
        }
        switch (name) {
            case "h264": case "avc": case "avc1": case "x264":
                return MimeTypes.VIDEO_H264;
            case "hevc": case "h265": case "hev1": case "hvc1":
                return MimeTypes.VIDEO_H265;
            case "mpgv": case "mp2v": case "mpeg2": case "mpeg2video":
                return MimeTypes.VIDEO_MPEG2;
            case "mp4v": case "mpeg4":
                return MimeTypes.VIDEO_MP4V;
            case "vp8": case "vp80":
                return MimeTypes.VIDEO_VP8;
            case "vp9": case "vp90":
                return MimeTypes.VIDEO_VP9;
            case "av1": case "av01":
                return MimeTypes.VIDEO_AV1;
            case "h263":
                return MimeTypes.VIDEO_H263;
            default:
                return name.isEmpty() ? null : MimeTypes.getMediaMimeType(name);
        }
    }
}
