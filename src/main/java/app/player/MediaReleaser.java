/*
 * Tears down a libVLC player, its media and its Flutter texture in one of two modes. The
 * constructor's parameter order picks the mode: (player, media, texture, owner) builds the release
 * task, and (player, owner, media, texture) builds a task that stops the player and then posts a
 * release task to the owner's handler. Every step null-checks its object, so any of them may be
 * null.
 */
package app.player;

import io.flutter.view.TextureRegistry;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

public final class MediaReleaser implements Runnable {
    public final int kind;
    public final MediaPlayer mediaPlayer;
    public final VlcPlayer owner;
    public final Media media;
    public final TextureRegistry.SurfaceTextureEntry textureEntry;

    public MediaReleaser(MediaPlayer mediaPlayer, Media media, TextureRegistry.SurfaceTextureEntry surfaceTextureEntry, VlcPlayer vlcPlayer) {
        this.kind = 0;
        this.mediaPlayer = mediaPlayer;
        this.media = media;
        this.textureEntry = surfaceTextureEntry;
        this.owner = vlcPlayer;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MediaPlayer mediaPlayer = this.mediaPlayer;
                // Views are detached and the surface looper released before the player itself, so
                // nothing is still attached when release runs.
                if (mediaPlayer != null) {
                    IVLCVout iVLCVout = mediaPlayer.getVLCVout();
                    if (iVLCVout != null) {
                        iVLCVout.detachViews();
                    }
                }
                if (mediaPlayer != null) {
                    VlcPlayer.releaseSurfaceLooper(mediaPlayer);
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                Media media = this.media;
                if (media != null) {
                    media.release();
                }
                TextureRegistry.SurfaceTextureEntry surfaceTextureEntry = this.textureEntry;
                // The texture is released last, after the player that drew into it has been
                // released.
                if (surfaceTextureEntry != null) {
                    surfaceTextureEntry.release();
                    return;
                }
                return;
            default:
                MediaPlayer mediaPlayer2 = this.mediaPlayer;
                if (mediaPlayer2 != null) {
                    mediaPlayer2.stop();
                }
                // Stop here, then release everything on the player's handler thread.
                this.owner.handler.post(new MediaReleaser(mediaPlayer2, this.media, this.textureEntry, this.owner));
                return;
        }
    }

    /**
     * Builds the stop-then-post mode; the task it posts carries the same four objects.
     */
    public MediaReleaser(MediaPlayer mediaPlayer, VlcPlayer vlcPlayer, Media media, TextureRegistry.SurfaceTextureEntry surfaceTextureEntry) {
        this.kind = 1;
        this.mediaPlayer = mediaPlayer;
        this.owner = vlcPlayer;
        this.media = media;
        this.textureEntry = surfaceTextureEntry;
    }
}
