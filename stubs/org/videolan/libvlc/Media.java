/*
 * Stand-in for libVLC's media (org.videolan.libvlc.Media), written for running the app on the JVM
 * where libVLC's native code cannot load. A media reads its file or http(s) URL with media3's
 * MediaExtractorCompat, lazily on first need, to learn the duration and the video, audio and text
 * tracks, and caches the track list in mTracks (setting that field to null makes the next use read
 * the source again). It also keeps the options it is given (honouring :start-time and
 * :start-paused for playback), the subtitle files a player adds as slaves, the picture counters of
 * its playback, and an event listener that hears MetaChanged once the title is known.
 */
package org.videolan.libvlc;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.MediaExtractorCompat;

import org.videolan.libvlc.interfaces.IMedia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Media implements IMedia {

    /** What one read of the source found. */
    private static final class Probe {
        final long durationMs;
        final IMedia.Track[] tracks;
        final Map<Integer, Float> frameRates;

        Probe(long durationMs, IMedia.Track[] tracks, Map<Integer, Float> frameRates) {
            this.durationMs = durationMs;
            this.tracks = tracks;
            this.frameRates = frameRates;
        }
    }

    private static final String TAG = "VLC/Media";
    private static final float DEFAULT_FRAME_RATE = 25f;
    private static final Map<String, String> CODECS = new HashMap<>();

    static {
        CODECS.put(MimeTypes.VIDEO_H264, "h264");
        CODECS.put(MimeTypes.VIDEO_H265, "hevc");
        CODECS.put(MimeTypes.VIDEO_MP4V, "mp4v");
        CODECS.put(MimeTypes.VIDEO_MPEG2, "mpgv");
        CODECS.put(MimeTypes.VIDEO_MPEG, "mpgv");
        CODECS.put(MimeTypes.VIDEO_VP8, "vp80");
        CODECS.put(MimeTypes.VIDEO_VP9, "vp90");
        CODECS.put(MimeTypes.VIDEO_AV1, "av01");
        CODECS.put(MimeTypes.VIDEO_H263, "h263");
        CODECS.put(MimeTypes.VIDEO_VC1, "wvc1");
        CODECS.put(MimeTypes.VIDEO_DIVX, "divx");
        CODECS.put(MimeTypes.VIDEO_MJPEG, "mjpg");
        CODECS.put(MimeTypes.VIDEO_DOLBY_VISION, "dvhe");
        CODECS.put(MimeTypes.AUDIO_AAC, "mp4a");
        CODECS.put(MimeTypes.AUDIO_MPEG, "mpga");
        CODECS.put(MimeTypes.AUDIO_MPEG_L1, "mpga");
        CODECS.put(MimeTypes.AUDIO_MPEG_L2, "mpga");
        CODECS.put(MimeTypes.AUDIO_AC3, "a52 ");
        CODECS.put(MimeTypes.AUDIO_E_AC3, "eac3");
        CODECS.put(MimeTypes.AUDIO_E_AC3_JOC, "eac3");
        CODECS.put(MimeTypes.AUDIO_AC4, "ac-4");
        CODECS.put(MimeTypes.AUDIO_TRUEHD, "mlp ");
        CODECS.put(MimeTypes.AUDIO_DTS, "dts ");
        CODECS.put(MimeTypes.AUDIO_DTS_HD, "dts ");
        CODECS.put(MimeTypes.AUDIO_DTS_EXPRESS, "dts ");
        CODECS.put(MimeTypes.AUDIO_VORBIS, "vorb");
        CODECS.put(MimeTypes.AUDIO_OPUS, "opus");
        CODECS.put(MimeTypes.AUDIO_FLAC, "flac");
        CODECS.put(MimeTypes.AUDIO_ALAC, "alac");
        CODECS.put(MimeTypes.AUDIO_RAW, "araw");
        CODECS.put(MimeTypes.AUDIO_ALAW, "alaw");
        CODECS.put(MimeTypes.AUDIO_MLAW, "ulaw");
        CODECS.put(MimeTypes.AUDIO_AMR_NB, "samr");
        CODECS.put(MimeTypes.AUDIO_AMR_WB, "sawb");
        CODECS.put(MimeTypes.APPLICATION_SUBRIP, "subt");
        CODECS.put(MimeTypes.TEXT_VTT, "wvtt");
        CODECS.put(MimeTypes.APPLICATION_MP4VTT, "wvtt");
        CODECS.put(MimeTypes.TEXT_SSA, "ssa ");
        CODECS.put(MimeTypes.APPLICATION_TTML, "ttml");
        CODECS.put(MimeTypes.APPLICATION_TX3G, "tx3g");
        CODECS.put(MimeTypes.APPLICATION_CEA608, "c608");
        CODECS.put(MimeTypes.APPLICATION_MP4CEA608, "c608");
        CODECS.put(MimeTypes.APPLICATION_CEA708, "c708");
    }

    private final LibVLC mLibVLC;
    private final Uri mUri;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<String> mOptions = new ArrayList<>();
    private long mStartTimeMs;
    private boolean mStartPaused;
    private boolean mHwDecoderEnabled = true;
    private boolean mHwDecoderForced;
    private IMedia.EventListener mEventListener;
    private boolean mReleased;

    /** Media tracks then slave tracks; null until read, and null again when the cache is dropped. */
    private IMedia.Track[] mTracks;
    /** The last successful read of the source, or null. */
    private Probe mProbe;
    private final ArrayList<IMedia.Track> mSlaveTracks = new ArrayList<>();
    private boolean mMetaSent;

    /** Milliseconds of video played, and the picture counters derived from them. */
    private double mPlayedVideoMs;
    private int mDisplayedPictures;
    private int mLostPictures;

    public Media(LibVLC libVLC, Uri uri) {
        mLibVLC = libVLC;
        mUri = uri;
    }

    // ---- options ----

    @Override
    public synchronized void addOption(String option) {
        if (option == null) return;
        mOptions.add(option);
        String name = option;
        while (name.startsWith(":") || name.startsWith("-")) name = name.substring(1);
        String value = null;
        int eq = name.indexOf('=');
        if (eq >= 0) {
            value = name.substring(eq + 1).trim();
            name = name.substring(0, eq);
        }
        name = name.trim();
        if (name.equals("start-time") && value != null) {
            try {
                double seconds = Double.parseDouble(value);
                mStartTimeMs = Math.max(0L, Math.round(seconds * 1000.0));
            } catch (NumberFormatException ignored) {
                // An unreadable start time leaves the previous one.
            }
        } else if (name.equals("start-paused")) {
            mStartPaused = value == null || !(value.equals("0") || value.equalsIgnoreCase("false"));
        } else if (name.equals("no-start-paused")) {
            mStartPaused = false;
        }
    }

    @Override
    public synchronized void setHWDecoderEnabled(boolean enabled, boolean force) {
        mHwDecoderEnabled = enabled;
        mHwDecoderForced = force;
    }

    @Override
    public synchronized void setEventListener(IMedia.EventListener listener) {
        mEventListener = listener;
    }

    // ---- metadata ----

    @Override
    public synchronized String getMeta(int id, boolean force) {
        if (id == IMedia.Meta.Title) {
            // Without a title tag the name of the file stands as the title.
            return titleFromUri();
        }
        return null;
    }

    private String titleFromUri() {
        if (mUri == null) return null;
        String segment = mUri.getLastPathSegment();
        return segment == null || segment.isEmpty() ? null : segment;
    }

    // ---- tracks ----

    @Override
    public synchronized int getTrackCount() {
        return currentTracks().length;
    }

    @Override
    public synchronized IMedia.Track getTrack(int index) {
        IMedia.Track[] tracks = currentTracks();
        return index >= 0 && index < tracks.length ? tracks[index] : null;
    }

    /** Reads the source when the cache is empty; a failed re-read keeps the last good result. */
    private IMedia.Track[] currentTracks() {
        if (mTracks == null) read(false);
        return mTracks;
    }

    /**
     * Reads the source and rebuilds mTracks. A strict read (a player opening the media) reports a
     * failure even when an earlier read worked; other reads fall back to that earlier read.
     */
    private boolean read(boolean strict) {
        Probe probe = null;
        String error = null;
        // A released media stays readable: a player that holds it may still open it.
        try {
            probe = probe();
            if (probe.tracks.length == 0) {
                probe = null;
                error = "no tracks";
            }
        } catch (Exception e) {
            error = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        if (probe == null) Log.w(TAG, "Can't read " + mUri + " (" + error + ")");
        if (probe != null) {
            mProbe = probe;
        } else if (strict) {
            mProbe = null;
        }
        ArrayList<IMedia.Track> all = new ArrayList<>();
        if (mProbe != null) Collections.addAll(all, mProbe.tracks);
        all.addAll(mSlaveTracks);
        mTracks = all.toArray(new IMedia.Track[0]);
        if (mProbe != null && !mMetaSent && titleFromUri() != null) {
            mMetaSent = true;
            postMetaChanged();
        }
        return mProbe != null;
    }

    private Probe probe() throws IOException {
        Context context = mLibVLC == null ? null : mLibVLC.getAppContext();
        if (context == null) throw new IOException("no context to open " + mUri);
        if (mUri == null) throw new IOException("no uri");
        MediaExtractorCompat extractor = new MediaExtractorCompat(context);
        try {
            extractor.setDataSource(mUri, 0);
            int count = extractor.getTrackCount();
            long durationUs = -1;
            ArrayList<IMedia.Track> tracks = new ArrayList<>();
            Map<Integer, Float> frameRates = new HashMap<>();
            for (int i = 0; i < count; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                long trackDurationUs = getLong(format, MediaFormat.KEY_DURATION, -1);
                if (trackDurationUs > durationUs) durationUs = trackDurationUs;
                String mime = getString(format, MediaFormat.KEY_MIME);
                if (mime == null) continue;
                int trackType = MimeTypes.getTrackType(mime);
                String codec = codecFor(mime);
                String language = getString(format, MediaFormat.KEY_LANGUAGE);
                if (language != null && (language.isEmpty() || language.equals("und"))) language = null;
                int bitrate = Math.max(0, getInt(format, MediaFormat.KEY_BIT_RATE, 0));
                if (trackType == C.TRACK_TYPE_VIDEO) {
                    int width = getInt(format, MediaFormat.KEY_WIDTH, 0);
                    int height = getInt(format, MediaFormat.KEY_HEIGHT, 0);
                    int[] sar = sampleAspect(format);
                    tracks.add(new IMedia.VideoTrack(i, codec.trim(), language, null, bitrate,
                            width, height, sar[0], sar[1], fourcc(codec)));
                    float fps = getFloat(format, MediaFormat.KEY_FRAME_RATE, 0f);
                    frameRates.put(i, fps > 0f ? fps : DEFAULT_FRAME_RATE);
                } else if (trackType == C.TRACK_TYPE_AUDIO) {
                    tracks.add(new IMedia.Track(IMedia.Track.Type.Audio, i, codec.trim(), language, null, bitrate));
                } else if (trackType == C.TRACK_TYPE_TEXT) {
                    tracks.add(new IMedia.Track(IMedia.Track.Type.Text, i, codec.trim(), language, null, bitrate));
                }
            }
            long durationMs = durationUs > 0 ? durationUs / 1000 : 0;
            return new Probe(durationMs, tracks.toArray(new IMedia.Track[0]), frameRates);
        } finally {
            extractor.release();
        }
    }

    /** Four characters naming the codec of a MIME type, e.g. video/avc gives "h264". */
    static String codecFor(String mime) {
        String known = CODECS.get(mime);
        if (known != null) return known;
        String sub = mime.substring(mime.indexOf('/') + 1).toLowerCase(Locale.ROOT);
        if (sub.startsWith("x-")) sub = sub.substring(2);
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < sub.length() && name.length() < 4; i++) {
            char c = sub.charAt(i);
            if (Character.isLetterOrDigit(c)) name.append(c);
        }
        if (name.length() == 0) name.append("undf");
        while (name.length() < 4) name.append(' ');
        return name.toString();
    }

    /** Packs a four-character name low byte first. */
    static int fourcc(String name) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int c = i < name.length() ? name.charAt(i) & 0xFF : ' ';
            value |= c << (8 * i);
        }
        return value;
    }

    /** The sample aspect ratio as a small fraction, e.g. 16:15; 1:1 when the format has none. */
    private static int[] sampleAspect(MediaFormat format) {
        double ratio;
        int num = getInt(format, "sar-width", 0);
        int den = getInt(format, "sar-height", 0);
        if (num > 0 && den > 0) {
            ratio = num / (double) den;
        } else {
            ratio = getFloat(format, "exo-pixel-width-height-ratio-float", 1f);
        }
        if (!(ratio > 0) || Math.abs(ratio - 1.0) < 1e-5) return new int[] {1, 1};
        // The format stores the ratio with a large scale; the smallest denominator that gives it
        // back within float precision is the fraction that was meant.
        for (int d = 1; d <= 10000; d++) {
            long n = Math.round(ratio * d);
            if (n > 0 && Math.abs(n / (double) d - ratio) < 1e-6 * ratio) return new int[] {(int) n, d};
        }
        return new int[] {(int) Math.round(ratio * 10000), 10000};
    }

    private static String getString(MediaFormat format, String key) {
        try {
            return format.containsKey(key) ? format.getString(key) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int getInt(MediaFormat format, String key, int fallback) {
        try {
            if (!format.containsKey(key)) return fallback;
            Number n = format.getNumber(key);
            return n == null ? fallback : n.intValue();
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static long getLong(MediaFormat format, String key, long fallback) {
        try {
            if (!format.containsKey(key)) return fallback;
            Number n = format.getNumber(key);
            return n == null ? fallback : n.longValue();
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static float getFloat(MediaFormat format, String key, float fallback) {
        try {
            if (!format.containsKey(key)) return fallback;
            Number n = format.getNumber(key);
            return n == null ? fallback : n.floatValue();
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // ---- statistics ----

    @Override
    public synchronized IMedia.Stats getStats() {
        return new IMedia.Stats(mDisplayedPictures, mLostPictures);
    }

    // ---- release ----

    @Override
    public synchronized void release() {
        mReleased = true;
        mEventListener = null;
    }

    // ---- events ----

    private void postMetaChanged() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IMedia.EventListener listener;
                synchronized (Media.this) {
                    if (mReleased) return;
                    listener = mEventListener;
                }
                if (listener != null) listener.onEvent(new IMedia.Event(IMedia.Event.MetaChanged));
            }
        });
    }

    // ---- used by MediaPlayer ----

    /**
     * For a player that opens the media: uses the cached read when there is one, else reads the
     * source (again after an earlier failure); false when it can't be read.
     */
    synchronized boolean openForPlayback() {
        if (mTracks != null && mProbe != null) return true;
        return read(true);
    }

    /** The tracks of the last read, slaves included; empty when never read. */
    synchronized List<IMedia.Track> playbackTracks() {
        ArrayList<IMedia.Track> all = new ArrayList<>();
        if (mProbe != null) Collections.addAll(all, mProbe.tracks);
        all.addAll(mSlaveTracks);
        return all;
    }

    /** Duration in ms after a successful read, 0 when the source has none, -1 before. */
    synchronized long durationMs() {
        return mProbe == null ? -1 : mProbe.durationMs;
    }

    synchronized float frameRate(int trackId) {
        if (mProbe == null) return DEFAULT_FRAME_RATE;
        Float fps = mProbe.frameRates.get(trackId);
        return fps == null ? DEFAULT_FRAME_RATE : fps;
    }

    synchronized long startTimeMs() {
        return mStartTimeMs;
    }

    synchronized boolean startPaused() {
        return mStartPaused;
    }

    synchronized Context context() {
        return mLibVLC == null ? null : mLibVLC.getAppContext();
    }

    /** Registers a subtitle file as a text track with the next free id and returns it. */
    synchronized IMedia.Track addSlaveTrack(Uri uri) {
        int nextId = 0;
        for (IMedia.Track t : playbackTracks()) nextId = Math.max(nextId, t.id + 1);
        if (mTracks != null) for (IMedia.Track t : mTracks) nextId = Math.max(nextId, t.id + 1);
        String path = uri.getLastPathSegment();
        String ext = "";
        if (path != null && path.lastIndexOf('.') >= 0) {
            ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        }
        String codec;
        switch (ext) {
            case "vtt":
                codec = "wvtt";
                break;
            case "ass":
            case "ssa":
                codec = "ssa";
                break;
            case "ttml":
            case "dfxp":
                codec = "ttml";
                break;
            case "sub":
            case "idx":
                codec = "spu";
                break;
            default:
                codec = "subt";
                break;
        }
        IMedia.Track track = new IMedia.Track(IMedia.Track.Type.Text, nextId, codec, null, null, 0);
        mSlaveTracks.add(track);
        if (mTracks != null) {
            IMedia.Track[] grown = new IMedia.Track[mTracks.length + 1];
            System.arraycopy(mTracks, 0, grown, 0, mTracks.length);
            grown[mTracks.length] = track;
            mTracks = grown;
        }
        return track;
    }

    /** Counts played video time; the displayed pictures follow the track's frame rate. */
    synchronized void addPlayedVideo(long ms, float frameRate) {
        if (ms <= 0) return;
        mPlayedVideoMs += ms;
        mDisplayedPictures = (int) Math.floor(mPlayedVideoMs * frameRate / 1000.0);
    }
}
