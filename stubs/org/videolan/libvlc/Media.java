/*
 * Stand-in for libVLC's media (org.videolan.libvlc.Media), written for running the app on the JVM
 * where libVLC's native code cannot load. A media reads its file or http(s) URL on first need with
 * media3: MediaExtractorCompat gives the duration, the tracks and, for a stream without a duration,
 * the time its samples run out; MetadataRetriever gives the title. An http(s) URL's user info goes
 * out as Basic credentials, as libVLC's HTTP access sends it. The track list is cached in mTracks
 * (the app sets that field to null to have it built again). The media honours the :start-time and
 * :start-paused options, keeps the subtitle files a player adds as slaves, counts the pictures of
 * its playback (lost instead of shown while hardware decoding is on and the device has no decoder
 * for the video's MIME type), and tells its listener MetaChanged after its first read.
 */
package org.videolan.libvlc;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.MediaExtractorCompat;
import androidx.media3.exoplayer.MetadataRetriever;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.extractor.DefaultExtractorsFactory;

import org.videolan.libvlc.interfaces.IMedia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Media implements IMedia {

    /** What one read of the source found. */
    private static final class Probe {
        long durationMs;
        /** When the samples run out: the duration, or the last sample's time for a stream without one. */
        long endMs;
        String title;
        final ArrayList<IMedia.Track> tracks = new ArrayList<>();
        /** The formats of the video tracks by id. */
        final Map<Integer, MediaFormat> videoFormats = new HashMap<>();
        /** The ids of the video tracks that a decoder of the device takes. */
        final Set<Integer> decodable = new HashSet<>();
    }

    private static final String TAG = "VLC/Media";
    private static final float DEFAULT_FRAME_RATE = 25f;
    /** libVLC's names for the codecs whose names the app tells apart; others are named from their MIME type. */
    private static final Map<String, String> CODECS = Map.of(MimeTypes.VIDEO_H264, "h264",
            MimeTypes.VIDEO_MPEG2, "mpgv", MimeTypes.VIDEO_VP8, "vp80", MimeTypes.VIDEO_VP9, "vp90",
            MimeTypes.VIDEO_H263, "h263");

    private final LibVLC mLibVLC;
    private final Uri mUri;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mStartTimeMs;
    private boolean mStartPaused;
    private boolean mHwDecoderEnabled = true;
    private IMedia.EventListener mEventListener;

    /** Media tracks then slave tracks; null until built, and null again when the app drops the cache. */
    private IMedia.Track[] mTracks;
    /** The last successful read of the source, or null. */
    private Probe mProbe;
    private final ArrayList<IMedia.Track> mSlaveTracks = new ArrayList<>();

    /** Milliseconds of video played, and the picture counters derived from them. */
    private double mPlayedVideoMs;
    private int mDisplayedPictures;
    private int mLostPictures;

    public Media(LibVLC libVLC, Uri uri) {
        mLibVLC = libVLC;
        mUri = uri;
    }

    @Override
    public synchronized void addOption(String option) {
        if (option.startsWith(":start-time=")) {
            mStartTimeMs = Math.round(Double.parseDouble(option.substring(":start-time=".length())) * 1000);
        } else if (option.equals(":start-paused")) {
            mStartPaused = true;
        }
    }

    @Override
    public synchronized void setHWDecoderEnabled(boolean enabled, boolean force) {
        mHwDecoderEnabled = enabled;
    }

    @Override
    public synchronized void setEventListener(IMedia.EventListener listener) {
        mEventListener = listener;
    }

    @Override
    public synchronized String getMeta(int id, boolean force) {
        if (id != IMedia.Meta.Title) return null;
        // Without a title in the media the name of the file stands as the title.
        return mProbe != null && mProbe.title != null ? mProbe.title : mUri.getLastPathSegment();
    }

    @Override
    public synchronized int getTrackCount() {
        return currentTracks().length;
    }

    @Override
    public synchronized IMedia.Track getTrack(int index) {
        IMedia.Track[] tracks = currentTracks();
        return index >= 0 && index < tracks.length ? tracks[index] : null;
    }

    /** Reads the source before the first successful read; afterwards rebuilds the list from it. */
    private IMedia.Track[] currentTracks() {
        if (mProbe == null) {
            read();
        } else if (mTracks == null) {
            mTracks = playbackTracks().toArray(new IMedia.Track[0]);
        }
        return mTracks;
    }

    /** Reads the source, which no read succeeded on yet, and rebuilds mTracks; false when it can't be read. */
    private boolean read() {
        try {
            Probe probe = probe();
            if (probe.tracks.isEmpty()) throw new IOException("no tracks");
            mProbe = probe;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Can't read " + mUri + " (" + e + ")");
        }
        mTracks = playbackTracks().toArray(new IMedia.Track[0]);
        if (mProbe != null) {
            mHandler.post(() -> {
                IMedia.EventListener listener;
                synchronized (Media.this) {
                    listener = mEventListener;
                }
                if (listener != null) listener.onEvent(new IMedia.Event(IMedia.Event.MetaChanged));
            });
        }
        return mProbe != null;
    }

    private Probe probe() throws IOException {
        Context context = mLibVLC.getAppContext();
        DataSource.Factory dataSources = new DefaultDataSource.Factory(context,
                new DefaultHttpDataSource.Factory().setDefaultRequestProperties(credentials()));
        MediaExtractorCompat extractor = new MediaExtractorCompat(new DefaultExtractorsFactory(), dataSources);
        Probe probe = new Probe();
        try {
            extractor.setDataSource(mUri, 0);
            long durationUs = 0;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                durationUs = Math.max(durationUs, number(format, MediaFormat.KEY_DURATION, 0).longValue());
                String mime = format.getString(MediaFormat.KEY_MIME);
                String codec = codecFor(mime);
                String language = format.getString(MediaFormat.KEY_LANGUAGE);
                if ("und".equals(language)) language = null;
                int bitrate = number(format, MediaFormat.KEY_BIT_RATE, 0).intValue();
                int type = MimeTypes.getTrackType(mime);
                if (type == C.TRACK_TYPE_VIDEO) {
                    int[] sar = sampleAspect(format);
                    probe.tracks.add(new IMedia.VideoTrack(i, codec, language, null, bitrate,
                            number(format, MediaFormat.KEY_WIDTH, 0).intValue(),
                            number(format, MediaFormat.KEY_HEIGHT, 0).intValue(), sar[0], sar[1], fourcc(codec)));
                    probe.videoFormats.put(i, format);
                    if (hasDecoder(mime)) probe.decodable.add(i);
                } else if (type == C.TRACK_TYPE_AUDIO || type == C.TRACK_TYPE_TEXT) {
                    probe.tracks.add(new IMedia.Track(type == C.TRACK_TYPE_AUDIO ? IMedia.Track.Type.Audio
                            : IMedia.Track.Type.Text, i, codec, language, null, bitrate));
                }
                extractor.selectTrack(i);
            }
            probe.durationMs = durationUs / 1000;
            probe.endMs = probe.durationMs;
            // A stream without a duration ends where its samples run out.
            for (long time; probe.durationMs == 0 && (time = extractor.getSampleTime()) >= 0; extractor.advance()) {
                probe.endMs = Math.max(probe.endMs, time / 1000);
            }
        } finally {
            extractor.release();
        }
        probe.title = readTitle(context, dataSources);
        return probe;
    }

    /** The URL's user info as Basic credentials; none without it. */
    private Map<String, String> credentials() {
        String userInfo = mUri.getUserInfo();
        return userInfo == null ? Map.of() : Map.of("Authorization", "Basic "
                + Base64.encodeToString(userInfo.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    /** The title the media holds, or null. */
    private String readTitle(Context context, DataSource.Factory dataSources) {
        try (MetadataRetriever retriever = new MetadataRetriever.Builder(context, MediaItem.fromUri(mUri))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSources)).build()) {
            TrackGroupArray groups = retriever.retrieveTrackGroups().get();
            MediaMetadata.Builder metadata = new MediaMetadata.Builder();
            for (int i = 0; i < groups.length; i++) {
                for (int j = 0; j < groups.get(i).length; j++) {
                    Metadata entries = groups.get(i).getFormat(j).metadata;
                    if (entries != null) metadata.populateFromMetadata(entries);
                }
            }
            CharSequence title = metadata.build().title;
            return title == null ? null : title.toString();
        } catch (Exception e) {
            Log.w(TAG, "No title read from " + mUri + " (" + e + ")");
            return null;
        }
    }

    /** Four characters naming the codec of a MIME type, e.g. video/avc gives "h264", audio/mp4a-latm "mp4a". */
    static String codecFor(String mime) {
        String known = CODECS.get(mime);
        if (known != null) return known;
        StringBuilder name = new StringBuilder();
        for (char c : mime.substring(mime.indexOf('/') + 1).toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(c) && name.length() < 4) name.append(c);
        }
        return name.toString();
    }

    /** Packs a name of up to four characters low byte first, padded with spaces. */
    static int fourcc(String name) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (i < name.length() ? name.charAt(i) & 0xFF : ' ') << (8 * i);
        }
        return value;
    }

    /** The sample aspect ratio as a small fraction, e.g. 4:3; 1:1 when the format has none. */
    private static int[] sampleAspect(MediaFormat format) {
        double ratio = number(format, "exo-pixel-width-height-ratio-float", 1f).doubleValue();
        if (!(ratio > 0) || Math.abs(ratio - 1.0) < 1e-5) return new int[] {1, 1};
        // The format stores the ratio as a float; the smallest denominator that gives it back
        // within float precision is the fraction that was meant.
        for (int d = 1; d <= 10000; d++) {
            long n = Math.round(ratio * d);
            if (n > 0 && Math.abs(n / (double) d - ratio) < 1e-6 * ratio) return new int[] {(int) n, d};
        }
        return new int[] {(int) Math.round(ratio * 10000), 10000};
    }

    private static Number number(MediaFormat format, String key, Number fallback) {
        Number value = format == null ? null : format.getNumber(key);
        return value == null ? fallback : value;
    }

    private static boolean hasDecoder(String mime) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            for (String type : info.getSupportedTypes()) {
                if (!info.isEncoder() && type.equalsIgnoreCase(mime)) return true;
            }
        }
        return false;
    }

    @Override
    public synchronized IMedia.Stats getStats() {
        return new IMedia.Stats(mDisplayedPictures, mLostPictures);
    }

    @Override
    public synchronized void release() {
        mEventListener = null;
    }

    // ---- used by MediaPlayer ----

    /** For a player that opens the media: reads the source unless read already; false when it can't be read. */
    synchronized boolean openForPlayback() {
        return mProbe != null || read();
    }

    /** The tracks of the last read, slaves included. */
    synchronized List<IMedia.Track> playbackTracks() {
        ArrayList<IMedia.Track> all = new ArrayList<>();
        if (mProbe != null) all.addAll(mProbe.tracks);
        all.addAll(mSlaveTracks);
        return all;
    }

    /** Duration in ms after a successful read, 0 when the source has none, -1 before. */
    synchronized long durationMs() {
        return mProbe == null ? -1 : mProbe.durationMs;
    }

    /** When the samples run out, in ms; 0 before a successful read. */
    synchronized long endMs() {
        return mProbe == null ? 0 : mProbe.endMs;
    }

    synchronized long startTimeMs() {
        return mStartTimeMs;
    }

    synchronized boolean startPaused() {
        return mStartPaused;
    }

    /** Registers a subtitle file as a text track with the next free id and returns it. */
    synchronized IMedia.Track addSlaveTrack(Uri uri) {
        int nextId = 0;
        for (IMedia.Track t : playbackTracks()) nextId = Math.max(nextId, t.id + 1);
        String path = uri.getPath();
        String codec = path.endsWith(".vtt") ? "wvtt" : path.endsWith(".ass") || path.endsWith(".ssa") ? "ssa" : "subt";
        IMedia.Track track = new IMedia.Track(IMedia.Track.Type.Text, nextId, codec, null, null, 0);
        mSlaveTracks.add(track);
        mTracks = null;
        return track;
    }

    /**
     * Counts played video of a track at its frame rate: as shown pictures, or as lost ones while
     * hardware decoding is on and no decoder of the device takes the track's MIME type.
     */
    synchronized void addPlayedVideo(long ms, int trackId) {
        MediaFormat format = mProbe == null ? null : mProbe.videoFormats.get(trackId);
        if (format == null) return;
        mPlayedVideoMs += ms;
        int pictures = (int) (mPlayedVideoMs * number(format, MediaFormat.KEY_FRAME_RATE, DEFAULT_FRAME_RATE).floatValue() / 1000);
        if (mHwDecoderEnabled && !mProbe.decodable.contains(trackId)) {
            mLostPictures = pictures;
        } else {
            mDisplayedPictures = pictures;
        }
    }
}
