/*
 * Each static method wraps one Android call that exists only on newer platform releases. Calling
 * one on an older release fails at run time, so callers must check the release first. The methods
 * keep no state, and each ImageReader.Builder helper changes one setting on a builder the caller
 * passes in.
 */
package app.compat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.os.Messenger;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class AndroidApiCompat {
    public static PackageManager.ResolveInfoFlags getResolveInfoFlags() {
        // Zero sets no flags, so the resolve query uses default matching.
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static ImageReader.Builder createImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static Object getClientCallbackMessenger(Intent intent) {
        // Uses the class-checked overload, which yields null when the extra is absent.
        return intent.getParcelableExtra("ClientCallbackMessenger", Messenger.class);
    }

    public static void doNothing() {
    }

    public static void awaitFence(SyncFence syncFence) {
        // Blocks the calling thread with no timeout until the fence signals.
        syncFence.awaitForever();
    }

    public static void limitMaxImages(ImageReader.Builder builder) {
        // Caps the builder at six images; limitImageCount below sets four on the same setting, so
        // whichever runs last wins.
        builder.setMaxImages(6);
    }

    public static void hideSurface(SurfaceControl.Builder builder) {
        // Passes false, so surfaces built from this builder are not hidden.
        builder.setHidden(false);
    }

    public static void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static void setPrivateImageFormat(ImageReader.Builder builder) {
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void setUsageFlags(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static void limitImageCount(ImageReader.Builder builder) {
        builder.setMaxImages(4);
    }
}
