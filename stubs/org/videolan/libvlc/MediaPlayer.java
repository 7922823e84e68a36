/*
 * Stand-in for libVLC's media player (org.videolan.libvlc.MediaPlayer), written for running the
 * app on the JVM where libVLC's native code cannot load. It plays a Media on the main looper's
 * clock, with no threads of its own: play() opens the media (reading its source) and raises
 * Buffering 0, ESAdded and ESSelected for the tracks (video, then audio, then text), Buffering 100
 * and Vout when there is video, then a TimeChanged every 250 ms of looper time until the samples
 * run out with EndReached, also for a stream without a length. pause, resume, stop, seeking, track
 * selection, subtitle slaves and volume change that state; a seek in open media raises Buffering 0
 * and 100 again. A media that can't be read raises EncounteredError instead. Events are delivered
 * in order on the main looper, never after release() or while no listener is set.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;

public class MediaPlayer {

    /** A player event; which getters carry a value depends on the type. */
    public static final class Event {
        public static final int Buffering = 2;
        public static final int EndReached = 6;
        public static final int EncounteredError = 7;
        public static final int TimeChanged = 8;
        public static final int Vout = 10;
        public static final int ESAdded = 11;
        public static final int ESSelected = 13;

        private final int mType;
        private final long mTimeChanged;
        private final float mBuffering;
        private final int mEsChangedType;
        private final int mEsChangedID;

        Event(int type, long timeChanged, float buffering, int esChangedType, int esChangedID) {
            mType = type;
            mTimeChanged = timeChanged;
            mBuffering = buffering;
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

        /** Percent from 0 to 100, for Buffering. */
        public float getBuffering() {
            return mBuffering;
        }

        /** IMedia.Track.Type of the stream, for ESAdded and ESSelected. */
        public int getEsChangedType() {
            return mEsChangedType;
        }

        /** Track id of the stream, for ESAdded and ESSelected. */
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
    private final AWindow mWindow = new AWindow();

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
    /** Length of the open media in ms, 0 when it has none. */
    private long mLength;
    /** When the samples of the open media run out: its length, or what the read found without one. */
    private long mEnd;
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

    private final Runnable mDrain = () -> {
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
    };

    private final Runnable mTick = this::tick;

    public MediaPlayer(LibVLC libVLC) {
        mLibVLC = libVLC;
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
                scheduleTickLocked(nextTickDelayLocked(mTime));
                return;
            default:
                closeLocked();
                mSession++;
                mState = OPENING;
                mPendingTime = -1;
                mPendingPosition = -1f;
                final int session = mSession;
                enqueue(() -> open(session));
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
        return mState == OPENING || mState == PLAYING || mState == PAUSED || mState == ENDED ? currentTimeLocked() : 0;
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
                enqueueEvent(Event.TimeChanged, mTime, 0f, 0, 0);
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
        if (mLength <= 0 || mState == IDLE || mState == STOPPED || mState == ERROR) return 0f;
        return currentTimeLocked() / (float) mLength;
    }

    /** Moves to a fraction of the length, or of what the read found of a stream without one. */
    public synchronized void setPosition(float position) {
        if (mReleased) return;
        float p = Math.max(0f, Math.min(1f, position));
        if (mState == OPENING && mEs == null) {
            mPendingPosition = p;
            mPendingTime = -1;
        } else {
            setTime((long) (p * mEnd));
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
        return (IMedia.VideoTrack) findLocked(mVideoTrack, IMedia.Track.Type.Video);
    }

    /**
     * Adds a subtitle file as a text track of the current media. While the media is open the track
     * is announced with ESAdded; otherwise it joins the tracks of the next opening. Returns false
     * for other slave types, without a media, or when the file can't be read.
     */
    public synchronized boolean addSlave(int type, Uri uri, boolean select) {
        if (type != IMedia.Slave.Type.Subtitle || mReleased || mMedia == null || !new File(uri.getPath()).canRead()) {
            return false;
        }
        IMedia.Track track = mMedia.addSlaveTrack(uri);
        if (mEs != null) {
            mEs.add(track);
            enqueueEvent(Event.ESAdded, 0, 0f, IMedia.Track.Type.Text, track.id);
        }
        return true;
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
            mEs = new ArrayList<>(media.playbackTracks());
            mLength = Math.max(0, media.durationMs());
            mEnd = media.endMs();
            mVideoTrack = firstIdLocked(IMedia.Track.Type.Video);
            mAudioTrack = firstIdLocked(IMedia.Track.Type.Audio);
            mSpuTrack = -1;
            long start;
            if (mPendingTime >= 0) {
                start = mPendingTime;
            } else if (mPendingPosition >= 0f) {
                start = (long) (mPendingPosition * mEnd);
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
                enqueue(() -> {
                    synchronized (MediaPlayer.this) {
                        if (mReleased || session != mSession) return;
                    }
                    mWindow.layout(video.width, video.height, video.sarNum, video.sarDen);
                });
            }
            enqueue(() -> startPlaying(session));
        }
    }

    /** The last opening step: the clock starts, or stops at once for a paused start. */
    private synchronized void startPlaying(int session) {
        if (mReleased || session != mSession || mState != OPENING) return;
        mState = PLAYING;
        mClockUptime = SystemClock.uptimeMillis();
        enqueueEvent(Event.TimeChanged, mTime, 0f, 0, 0);
        if (mPauseRequested) {
            mPauseRequested = false;
            pauseLocked();
        } else {
            scheduleTickLocked(nextTickDelayLocked(mTime));
        }
    }

    private synchronized void tick() {
        if (mReleased || mState != PLAYING) return;
        long now = currentTimeLocked();
        countPlayedLocked(now);
        if (now >= mEnd) {
            mTime = mEnd;
            mState = ENDED;
            enqueueEvent(Event.TimeChanged, mEnd, 0f, 0, 0);
            enqueueEvent(Event.EndReached, 0, 0f, 0, 0);
            mEs = null;
            mVideoTrack = mAudioTrack = mSpuTrack = -1;
            return;
        }
        enqueueEvent(Event.TimeChanged, now, 0f, 0, 0);
        scheduleTickLocked(nextTickDelayLocked(now));
    }

    private long nextTickDelayLocked(long time) {
        return Math.max(0, Math.min(TICK_MS, mEnd - time));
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
    }

    /** Ends what is open without events: clock and tracks. */
    private void closeLocked() {
        if (mState == PLAYING) countPlayedLocked(currentTimeLocked());
        mHandler.removeCallbacks(mTick);
        mEs = null;
        mVideoTrack = mAudioTrack = mSpuTrack = -1;
        mTime = 0;
        mLength = 0;
        mEnd = 0;
        mPauseRequested = false;
    }

    private long currentTimeLocked() {
        long time = mTime;
        if (mState == PLAYING) time += SystemClock.uptimeMillis() - mClockUptime;
        return Math.min(time, mEnd);
    }

    private long clampTimeLocked(long time) {
        return Math.min(Math.max(0, time), mEnd);
    }

    /** Adds the video played since the last count to the media's picture statistics. */
    private void countPlayedLocked(long now) {
        if (mVideoTrack >= 0 && now > mStatsTime) mMedia.addPlayedVideo(now - mStatsTime, mVideoTrack);
        mStatsTime = now;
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
        for (IMedia.Track track : mEs) {
            if (track.type != type) continue;
            String name = "Track " + (list.size() + 1);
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
     * Queues an event. EndReached and EncounteredError always arrive; other events are dropped when
     * a stop, new opening or media change came before their delivery.
     */
    private void enqueueEvent(int type, long time, float buffering, int esType, int esId) {
        final Event event = new Event(type, time, buffering, esType, esId);
        final int session = mSession;
        final boolean always = type == Event.EndReached || type == Event.EncounteredError;
        enqueue(() -> {
            EventListener listener;
            synchronized (MediaPlayer.this) {
                if (mReleased || (!always && session != mSession)) return;
                listener = mEventListener;
            }
            if (listener != null) listener.onEvent(event);
        });
    }
}
