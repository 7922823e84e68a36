/*
 * Stand-in for libVLC's media player (org.videolan.libvlc.MediaPlayer), written for running the
 * app on the JVM where libVLC's native code cannot load. It plays a Media on the main looper's
 * clock, with no threads of its own: play() opens the media (reading its source) and raises
 * Buffering 0, ESAdded and ESSelected for the tracks (video, then audio, then text), Buffering 100,
 * Vout when there is video, Playing, then a TimeChanged (and PositionChanged) every 250 ms of looper
 * time until EndReached. pause, resume, stop, seeking, track selection, subtitle slaves and volume
 * change that state; a seek in open media raises Buffering 0 and 100 again. A media that can't be
 * read raises EncounteredError instead. Events are delivered in order on the main looper, never
 * after release() or while no listener is set.
 */
package org.videolan.libvlc;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    /** A player event; which getters carry a value depends on the type. */
    public static final class Event {
        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int EndReached = 6;
        public static final int EncounteredError = 7;
        public static final int TimeChanged = 8;
        public static final int PositionChanged = 9;
        public static final int Vout = 10;
        public static final int ESAdded = 11;
        public static final int ESDeleted = 12;
        public static final int ESSelected = 13;

        private final int mType;
        private final long mTimeChanged;
        private final float mFloatValue;
        private final int mEsChangedType;
        private final int mEsChangedID;

        Event(int type, long timeChanged, float floatValue, int esChangedType, int esChangedID) {
            mType = type;
            mTimeChanged = timeChanged;
            mFloatValue = floatValue;
            mEsChangedType = esChangedType;
            mEsChangedID = esChangedID;
        }

        public int getType() {
            return mType;
        }

        /** Current time in ms, for TimeChanged. */
        public long getTimeChanged() {
            return mTimeChanged;
        }

        /** Position from 0 to 1, for PositionChanged. */
        public float getPositionChanged() {
            return mType == PositionChanged ? mFloatValue : 0f;
        }

        /** Percent from 0 to 100, for Buffering. */
        public float getBuffering() {
            return mType == Buffering ? mFloatValue : 0f;
        }

        /** IMedia.Track.Type of the stream, for ESAdded, ESDeleted and ESSelected. */
        public int getEsChangedType() {
            return mEsChangedType;
        }

        /** Track id of the stream, for ESAdded, ESDeleted and ESSelected. */
        public int getEsChangedID() {
            return mEsChangedID;
        }
    }

    public interface EventListener {
        void onEvent(MediaPlayer.Event event);
    }

    /** An entry of the audio or subtitle track lists; id -1 is the "Disable" entry. */
    public static final class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final int IDLE = 0;
    private static final int OPENING = 1;
    private static final int PLAYING = 2;
    private static final int PAUSED = 3;
    private static final int STOPPED = 4;
    private static final int ENDED = 5;
    private static final int ERROR = 6;

    /** Looper time between two TimeChanged events while playing. */
    private static final long TICK_MS = 250;

    private final LibVLC mLibVLC;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final AWindow mWindow;

    private EventListener mEventListener;
    private Media mMedia;
    private boolean mReleased;
    private int mState = IDLE;
    /** Changes on every opening, stop, media change and release; stale work checks it. */
    private int mSession;
    /** A pause asked for while opening, or :start-paused. */
    private boolean mPauseRequested;
    private long mPendingTime = -1;
    private float mPendingPosition = -1f;

    /** Media time at mClockUptime while playing; the frozen time otherwise. */
    private long mTime;
    private long mClockUptime;
    /** Length of the open media in ms, 0 when unknown. */
    private long mLength;
    /** Media time up to which played video was counted in the media's statistics. */
    private long mStatsTime;

    /** Tracks of the open media, null while nothing is open. */
    private ArrayList<IMedia.Track> mEs;
    private int mVideoTrack = -1;
    private int mAudioTrack = -1;
    private int mSpuTrack = -1;
    private int mVolume = 100;

    private final ArrayDeque<Runnable> mQueue = new ArrayDeque<>();
    private boolean mDrainPosted;

    private final Runnable mDrain = new Runnable() {
        @Override
        public void run() {
            while (true) {
                Runnable step;
                synchronized (MediaPlayer.this) {
                    step = mQueue.poll();
                    if (step == null) {
                        mDrainPosted = false;
                        return;
                    }
                }
                step.run();
            }
        }
    };

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public MediaPlayer(LibVLC libVLC) {
        mLibVLC = libVLC;
        mWindow = new AWindow(mHandler);
    }

    public LibVLC getLibVLC() {
        return mLibVLC;
    }

    public IVLCVout getVLCVout() {
        return mWindow;
    }

    /** null removes the listener; events not yet delivered are then dropped. */
    public synchronized void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    /** Closes what is open, silently, and takes the new media for the next play(). */
    public synchronized void setMedia(Media media) {
        if (mReleased) return;
        closeLocked();
        mSession++;
        mState = IDLE;
        mMedia = media;
    }

    // ---- playback control ----

    public synchronized void play() {
        if (mReleased || mMedia == null) return;
        switch (mState) {
            case OPENING:
                mPauseRequested = false;
                return;
            case PLAYING:
                return;
            case PAUSED:
                mState = PLAYING;
                mClockUptime = SystemClock.uptimeMillis();
                enqueueEvent(Event.Playing, 0, 0f, 0, 0);
                scheduleTickLocked(nextTickDelayLocked(mTime));
                return;
            default:
                closeLocked();
                mSession++;
                mState = OPENING;
                mPauseRequested = false;
                mPendingTime = -1;
                mPendingPosition = -1f;
                final int session = mSession;
                enqueue(new Runnable() {
                    @Override
                    public void run() {
                        open(session);
                    }
                });
        }
    }

    public synchronized void pause() {
        if (mReleased) return;
        if (mState == OPENING) {
            mPauseRequested = true;
        } else if (mState == PLAYING) {
            pauseLocked();
        }
    }

    public synchronized void stop() {
        if (mReleased || mState == IDLE || mState == STOPPED) return;
        closeLocked();
        mSession++;
        mState = STOPPED;
        enqueueEvent(Event.Stopped, 0, 0f, 0, 0);
    }

    public synchronized void release() {
        if (mReleased) return;
        closeLocked();
        mReleased = true;
        mSession++;
        mState = IDLE;
        mEventListener = null;
        mQueue.clear();
        mHandler.removeCallbacks(mDrain);
        mDrainPosted = false;
        mWindow.release();
    }

    /** True while playing, and while opening unless a pause was asked for. */
    public synchronized boolean isPlaying() {
        return mState == PLAYING || (mState == OPENING && !mPauseRequested);
    }

    // ---- time ----

    /** Length in ms once the media was read, 0 when it has none, -1 before. */
    public synchronized long getLength() {
        return mMedia == null ? -1 : mMedia.durationMs();
    }

    public synchronized long getTime() {
        switch (mState) {
            case OPENING:
            case PLAYING:
            case PAUSED:
            case ENDED:
                return currentTimeLocked();
            default:
                return 0;
        }
    }

    public synchronized void setTime(long time) {
        if (mReleased) return;
        switch (mState) {
            case OPENING:
                if (mEs == null) {
                    // Not read yet: the opening starts there.
                    mPendingTime = Math.max(0, time);
                    mPendingPosition = -1f;
                } else {
                    mTime = clampTimeLocked(time);
                    mStatsTime = mTime;
                }
                break;
            case PLAYING:
                countPlayedLocked(currentTimeLocked());
                mTime = clampTimeLocked(time);
                mStatsTime = mTime;
                mClockUptime = SystemClock.uptimeMillis();
                // Ticks start over from the new time, at once.
                scheduleTickLocked(0);
                break;
            case PAUSED:
                mTime = clampTimeLocked(time);
                mStatsTime = mTime;
                enqueueTimeLocked(mTime);
                break;
            default:
                // Nothing open to seek in.
                return;
        }
        // As libVLC's input does after a seek, it buffers again from the new time.
        if (mState != OPENING) {
            enqueueEvent(Event.Buffering, 0, 0f, 0, 0);
            enqueueEvent(Event.Buffering, 0, 100f, 0, 0);
        }
    }

    public synchronized float getPosition() {
        if (mLength <= 0) return 0f;
        switch (mState) {
            case OPENING:
            case PLAYING:
            case PAUSED:
            case ENDED:
                return Math.max(0f, Math.min(1f, currentTimeLocked() / (float) mLength));
            default:
                return 0f;
        }
    }

    public synchronized void setPosition(float position) {
        if (mReleased) return;
        float p = Math.max(0f, Math.min(1f, position));
        if (mState == OPENING && mEs == null) {
            mPendingPosition = p;
            mPendingTime = -1;
        } else if (mLength > 0) {
            setTime((long) (p * mLength));
        }
    }

    // ---- volume ----

    public synchronized int getVolume() {
        return mVolume;
    }

    /** Volume in percent, 0 to 200; returns 0, or -1 after release. */
    public synchronized int setVolume(int volume) {
        if (mReleased) return -1;
        mVolume = Math.max(0, Math.min(200, volume));
        return 0;
    }

    // ---- tracks ----

    public synchronized TrackDescription[] getAudioTracks() {
        return describeLocked(IMedia.Track.Type.Audio);
    }

    public synchronized TrackDescription[] getSpuTracks() {
        return describeLocked(IMedia.Track.Type.Text);
    }

    public synchronized int getAudioTrack() {
        return mEs == null ? -1 : mAudioTrack;
    }

    public synchronized int getSpuTrack() {
        return mEs == null ? -1 : mSpuTrack;
    }

    /** Selects an audio track by id, or none with -1; raises ESSelected on a change. */
    public synchronized boolean setAudioTrack(int id) {
        if (mReleased || mEs == null || (id != -1 && findLocked(id, IMedia.Track.Type.Audio) == null)) {
            return false;
        }
        if (id != mAudioTrack) {
            mAudioTrack = id;
            enqueueEvent(Event.ESSelected, 0, 0f, IMedia.Track.Type.Audio, id);
        }
        return true;
    }

    /** Selects a subtitle track by id, or none with -1; raises ESSelected on a change. */
    public synchronized boolean setSpuTrack(int id) {
        if (mReleased || mEs == null || (id != -1 && findLocked(id, IMedia.Track.Type.Text) == null)) {
            return false;
        }
        if (id != mSpuTrack) {
            mSpuTrack = id;
            enqueueEvent(Event.ESSelected, 0, 0f, IMedia.Track.Type.Text, id);
        }
        return true;
    }

    /** The selected video track of the open media, or null. */
    public synchronized IMedia.VideoTrack getCurrentVideoTrack() {
        if (mEs == null || mVideoTrack < 0) return null;
        IMedia.Track track = findLocked(mVideoTrack, IMedia.Track.Type.Video);
        return track instanceof IMedia.VideoTrack ? (IMedia.VideoTrack) track : null;
    }

    /**
     * Adds a subtitle file as a text track of the current media, after checking it can be read.
     * While the media is open the track is announced with ESAdded (and selected when asked);
     * otherwise it joins the tracks of the next opening. Returns false for other slave types,
     * without a media, or when the file can't be read.
     */
    public boolean addSlave(int type, Uri uri, boolean select) {
        if (type != IMedia.Slave.Type.Subtitle || uri == null) return false;
        Media media;
        synchronized (this) {
            if (mReleased || mMedia == null) return false;
            media = mMedia;
        }
        if (!isReadable(media.context(), uri)) return false;
        IMedia.Track track = media.addSlaveTrack(uri);
        synchronized (this) {
            if (!mReleased && mMedia == media && mEs != null) {
                mEs.add(track);
                enqueueEvent(Event.ESAdded, 0, 0f, IMedia.Track.Type.Text, track.id);
                if (select && mSpuTrack != track.id) {
                    mSpuTrack = track.id;
                    enqueueEvent(Event.ESSelected, 0, 0f, IMedia.Track.Type.Text, track.id);
                }
            }
        }
        return true;
    }

    private static boolean isReadable(Context context, Uri uri) {
        String scheme = uri.getScheme();
        InputStream in = null;
        try {
            if (scheme == null || scheme.equals("file")) {
                String path = uri.getPath();
                if (path == null) return false;
                File file = new File(path);
                if (!file.isFile()) return false;
                in = new FileInputStream(file);
            } else if (scheme.equals("http") || scheme.equals("https")) {
                URLConnection connection = new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (connection instanceof HttpURLConnection
                        && ((HttpURLConnection) connection).getResponseCode() >= 400) {
                    return false;
                }
                in = connection.getInputStream();
            } else {
                if (context == null) return false;
                in = context.getContentResolver().openInputStream(uri);
                if (in == null) return false;
            }
            byte[] buffer = new byte[8192];
            while (in.read(buffer) >= 0) {
                // Reading through shows the whole file is there.
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                    // Nothing to do.
                }
            }
        }
    }

    // ---- internals ----

    /** Opening, run on the main looper: reads the media and raises the start events. */
    private void open(int session) {
        Media media;
        synchronized (this) {
            if (mReleased || session != mSession || mState != OPENING) return;
            media = mMedia;
        }
        // The read happens outside the player's lock; it may take a while for a URL.
        boolean readable = media.openForPlayback();
        synchronized (this) {
            if (mReleased || session != mSession || mState != OPENING || mMedia != media) return;
            if (!readable) {
                mState = ERROR;
                enqueueEvent(Event.EncounteredError, 0, 0f, 0, 0);
                return;
            }
            List<IMedia.Track> tracks = media.playbackTracks();
            mEs = new ArrayList<>(tracks);
            mLength = Math.max(0, media.durationMs());
            mVideoTrack = firstIdLocked(IMedia.Track.Type.Video);
            mAudioTrack = firstIdLocked(IMedia.Track.Type.Audio);
            mSpuTrack = -1;
            long start;
            if (mPendingTime >= 0) {
                start = mPendingTime;
            } else if (mPendingPosition >= 0f && mLength > 0) {
                start = (long) (mPendingPosition * mLength);
            } else {
                start = media.startTimeMs();
            }
            mTime = clampTimeLocked(start);
            mStatsTime = mTime;
            if (media.startPaused()) mPauseRequested = true;

            // As in libVLC, the streams are announced while the input buffers: between Buffering 0
            // and 100.
            enqueueEvent(Event.Buffering, 0, 0f, 0, 0);
            int[] order = {IMedia.Track.Type.Video, IMedia.Track.Type.Audio, IMedia.Track.Type.Text};
            for (int type : order) {
                for (IMedia.Track track : mEs) {
                    if (track.type != type) continue;
                    enqueueEvent(Event.ESAdded, 0, 0f, type, track.id);
                    if (track.id == selectedIdLocked(type)) {
                        enqueueEvent(Event.ESSelected, 0, 0f, type, track.id);
                    }
                }
            }
            enqueueEvent(Event.Buffering, 0, 100f, 0, 0);
            IMedia.VideoTrack video = getCurrentVideoTrack();
            if (video != null) {
                enqueueEvent(Event.Vout, 0, 0f, 0, 0);
                if (video.width > 0 && video.height > 0) {
                    mWindow.setVideoLayout(video.width, video.height, video.sarNum, video.sarDen);
                    enqueue(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (MediaPlayer.this) {
                                if (mReleased || session != mSession) return;
                            }
                            mWindow.dispatchVideoLayout();
                        }
                    });
                }
            }
            enqueue(new Runnable() {
                @Override
                public void run() {
                    startPlaying(session);
                }
            });
        }
    }

    /** The last opening step: the clock starts, or stops at once for a paused start. */
    private synchronized void startPlaying(int session) {
        if (mReleased || session != mSession || mState != OPENING) return;
        mState = PLAYING;
        mClockUptime = SystemClock.uptimeMillis();
        enqueueEvent(Event.Playing, 0, 0f, 0, 0);
        enqueueTimeLocked(mTime);
        if (mPauseRequested) {
            mPauseRequested = false;
            pauseLocked();
        } else {
            scheduleTickLocked(nextTickDelayLocked(mTime));
        }
    }

    private void tick() {
        synchronized (this) {
            if (mReleased || mState != PLAYING) return;
            long now = currentTimeLocked();
            countPlayedLocked(now);
            if (mLength > 0 && now >= mLength) {
                mTime = mLength;
                mState = ENDED;
                enqueueTimeLocked(mLength);
                enqueueEvent(Event.EndReached, 0, 0f, 0, 0);
                mEs = null;
                mVideoTrack = mAudioTrack = mSpuTrack = -1;
                mWindow.clearVideoLayout();
                return;
            }
            enqueueTimeLocked(now);
            scheduleTickLocked(nextTickDelayLocked(now));
        }
    }

    private long nextTickDelayLocked(long time) {
        if (mLength > 0) return Math.max(0, Math.min(TICK_MS, mLength - time));
        return TICK_MS;
    }

    private void scheduleTickLocked(long delay) {
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, delay);
    }

    private void pauseLocked() {
        long now = currentTimeLocked();
        countPlayedLocked(now);
        mTime = now;
        mState = PAUSED;
        mHandler.removeCallbacks(mTick);
        enqueueEvent(Event.Paused, 0, 0f, 0, 0);
    }

    /** Ends what is open without events: clock, tracks and video layout. */
    private void closeLocked() {
        if (mState == PLAYING) countPlayedLocked(currentTimeLocked());
        mHandler.removeCallbacks(mTick);
        mEs = null;
        mVideoTrack = mAudioTrack = mSpuTrack = -1;
        mTime = 0;
        mLength = 0;
        mPauseRequested = false;
        mWindow.clearVideoLayout();
    }

    private long currentTimeLocked() {
        long time = mTime;
        if (mState == PLAYING) time += SystemClock.uptimeMillis() - mClockUptime;
        if (mLength > 0) time = Math.min(time, mLength);
        return time;
    }

    private long clampTimeLocked(long time) {
        time = Math.max(0, time);
        return mLength > 0 ? Math.min(time, mLength) : time;
    }

    /** Adds the video played since the last count to the media's picture statistics. */
    private void countPlayedLocked(long now) {
        if (mMedia != null && mVideoTrack >= 0 && now > mStatsTime) {
            mMedia.addPlayedVideo(now - mStatsTime, mMedia.frameRate(mVideoTrack));
        }
        mStatsTime = now;
    }

    private void enqueueTimeLocked(long time) {
        enqueueEvent(Event.TimeChanged, time, 0f, 0, 0);
        if (mLength > 0) {
            enqueueEvent(Event.PositionChanged, 0, Math.min(1f, time / (float) mLength), 0, 0);
        }
    }

    private int firstIdLocked(int type) {
        for (IMedia.Track track : mEs) if (track.type == type) return track.id;
        return -1;
    }

    private int selectedIdLocked(int type) {
        if (type == IMedia.Track.Type.Video) return mVideoTrack;
        if (type == IMedia.Track.Type.Audio) return mAudioTrack;
        return mSpuTrack;
    }

    private IMedia.Track findLocked(int id, int type) {
        if (mEs == null) return null;
        for (IMedia.Track track : mEs) if (track.id == id && track.type == type) return track;
        return null;
    }

    private TrackDescription[] describeLocked(int type) {
        if (mEs == null) return null;
        ArrayList<TrackDescription> list = new ArrayList<>();
        int n = 0;
        for (IMedia.Track track : mEs) {
            if (track.type != type) continue;
            n++;
            String name = "Track " + n;
            if (track.language != null) name += " - [" + track.language + "]";
            list.add(new TrackDescription(track.id, name));
        }
        if (list.isEmpty()) return null;
        list.add(0, new TrackDescription(-1, "Disable"));
        return list.toArray(new TrackDescription[0]);
    }

    /** Queues a step for the main looper; steps run in order, one after another. */
    private void enqueue(Runnable step) {
        mQueue.add(step);
        if (!mDrainPosted) {
            mDrainPosted = true;
            mHandler.post(mDrain);
        }
    }

    /**
     * Queues an event. Stopped, EndReached and EncounteredError always arrive; other events are
     * dropped when a stop, new opening or media change came before their delivery.
     */
    private void enqueueEvent(int type, long time, float value, int esType, int esId) {
        final Event event = new Event(type, time, value, esType, esId);
        final int session = mSession;
        final boolean always = type == Event.Stopped || type == Event.EndReached
                || type == Event.EncounteredError;
        enqueue(new Runnable() {
            @Override
            public void run() {
                EventListener listener;
                synchronized (MediaPlayer.this) {
                    if (mReleased || (!always && session != mSession)) return;
                    listener = mEventListener;
                }
                if (listener != null) listener.onEvent(event);
            }
        });
    }
}
