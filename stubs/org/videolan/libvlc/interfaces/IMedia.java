/*
 * Stand-in for libVLC's media interface (org.videolan.libvlc.interfaces.IMedia), written for
 * running the app on the JVM where libVLC's native code cannot load. It declares what the app
 * calls on a media (options, decoder choice, metadata, tracks, statistics, events, release) and the
 * value types it reads: tracks with their type constants, slave types, metadata keys, picture
 * statistics and media events. org.videolan.libvlc.Media implements it.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {

    /** Media events; type 0 is MetaChanged. */
    class Event {
        public static final int MetaChanged = 0;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    interface EventListener {
        void onEvent(IMedia.Event event);
    }

    /** Metadata keys for getMeta. */
    final class Meta {
        public static final int Title = 0;
        public static final int NowPlaying = 1;

        private Meta() {
        }
    }

    /** Kinds of slave inputs for MediaPlayer.addSlave. */
    final class Slave {
        public static final class Type {
            public static final int Subtitle = 0;

            private Type() {
            }
        }

        private Slave() {
        }
    }

    /** Picture counters of a media's playback. */
    class Stats {
        /** Pictures shown so far; grows with the frames played. */
        public final int displayedPictures;
        /** Pictures decoded but dropped. */
        public final int lostPictures;

        public Stats(int displayedPictures, int lostPictures) {
            this.displayedPictures = displayedPictures;
            this.lostPictures = lostPictures;
        }
    }

    /** One elementary stream of a media; id is the id the player's track descriptions use. */
    class Track {
        public static final class Type {
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;

            private Type() {
            }
        }

        public final int type;
        public final int id;
        /** Four-character codec name, e.g. h264, mp4a, subt. */
        public final String codec;
        /** Language code, or null when unknown. */
        public final String language;
        /** Track title, or null when the media has none. */
        public final String description;
        /** Bits per second, 0 when unknown. */
        public final int bitrate;

        public Track(int type, int id, String codec, String language, String description, int bitrate) {
            this.type = type;
            this.id = id;
            this.codec = codec;
            this.language = language;
            this.description = description;
            this.bitrate = bitrate;
        }
    }

    class VideoTrack extends Track {
        public final int width;
        public final int height;
        /** Sample aspect ratio; 1:1 for square pixels. */
        public final int sarNum;
        public final int sarDen;
        /** The codec name packed low byte first: "h264" is 'h' | '2' << 8 | '6' << 16 | '4' << 24. */
        public final int fourcc;

        public VideoTrack(int id, String codec, String language, String description, int bitrate,
                          int width, int height, int sarNum, int sarDen, int fourcc) {
            super(Type.Video, id, codec, language, description, bitrate);
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.fourcc = fourcc;
        }
    }

    void addOption(String option);

    void setHWDecoderEnabled(boolean enabled, boolean force);

    /** null removes the listener. */
    void setEventListener(IMedia.EventListener listener);

    /** Returns the value for a Meta key, or null. */
    String getMeta(int id, boolean force);

    int getTrackCount();

    /** Returns the track at an index, or null when out of range. */
    IMedia.Track getTrack(int index);

    IMedia.Stats getStats();

    void release();
}
