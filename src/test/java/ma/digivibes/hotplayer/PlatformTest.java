/*
 * Checks pieces of the app's platform layer under Robolectric without starting MainActivity. These
 * are the FileProvider authority for downloaded updates, self-signed key creation in the
 * AndroidKeyStore, the main-thread executor, and the AndroidApiCompat builders and lookups. Each
 * test stands alone and works from the application context.
 */
package ma.digivibes.hotplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Looper;
import android.os.Messenger;
import android.os.Handler;
import android.view.SurfaceControl;

import androidx.core.content.FileProvider;

import app.compat.AndroidApiCompat;
import app.security.SelfSignedKeyCreator;
import app.threads.MainThreadExecutor;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReference;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The update file provider, the keystore key and the platform helpers. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /**
     * URIs made for this authority carry it as their host, as the first test asserts.
     */
    private static final String AUTHORITY = "ma.digivibes.hotplayer.updates";

    @Test
    public void updateProviderServesFilesUnderTheCacheUpdatesFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File update = new File(context.getCacheDir(), "updates/app.apk");
        update.getParentFile().mkdirs();
        // The file is written under cache/updates/, the one folder the provider must share.
        Files.write(update.toPath(), new byte[] {1, 2, 3});
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, update);
        assertEquals("content://ma.digivibes.hotplayer.updates/updates/app.apk", uri.toString());
        // Reading the URI back through the content resolver checks that it resolves to the same
        // bytes, not only that it is well formed.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
    }

    /** Only the cache's updates/ folder is shared: other folders and a way out of it are refused. */
    @Test
    public void filesOutsideTheUpdatesFolderAreRefused() {
        Context context = RuntimeEnvironment.getApplication();
        for (File outside : new File[] {new File(context.getFilesDir(), "app.apk"), new File(context.getCacheDir(), "app.apk"),
                new File(context.getCacheDir(), "updates/../app.apk")}) {
            assertThrows(IllegalArgumentException.class, () -> FileProvider.getUriForFile(context, AUTHORITY, outside));
        }
    }

    @Test
    public void selfSignedKeysAreKeptUnderTheirAliases() throws Exception {
        // The provider must be installed before KeyStore.getInstance("AndroidKeyStore") can find
        // it.
        AndroidKeyStoreProvider.install();
        SelfSignedKeyCreator creator = new SelfSignedKeyCreator();
        for (String alias : new String[] {"a", "b"}) {
            // The alias is a field read by createSelfSignedKey, so it is set before each call. Two
            // calls with different aliases should make two entries.
            creator.keyAlias = alias;
            creator.createSelfSignedKey();
        }
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before it is queried. The null parameter means nothing is read
        // from a stream.
        store.load(null);
        // Exactly two entries shows that the second key didn't replace the first.
        assertEquals(2, store.size());
        for (String alias : new String[] {"a", "b"}) {
            RSAPrivateKey key = (RSAPrivateKey) store.getKey(alias, null);
            X509Certificate certificate = (X509Certificate) store.getCertificate(alias);
            assertEquals("CN=" + alias, certificate.getSubjectX500Principal().getName());
            assertEquals(BigInteger.ONE, certificate.getSerialNumber());
            // The certificate's public key shares the private key's modulus. verify then succeeds
            // with the certificate's own key, so it signed itself.
            assertEquals(key.getModulus(), ((java.security.interfaces.RSAPublicKey) certificate.getPublicKey()).getModulus());
            certificate.verify(certificate.getPublicKey());
            // Integer division by a 365-day year. For example, 9131 days gives 25. The range from
            // 24 to 25 allows for leap days.
            long years = (certificate.getNotAfter().getTime() - certificate.getNotBefore().getTime()) / (365L * 24 * 3600 * 1000);
            assertTrue(years >= 24 && years <= 25);
        }
    }

    @Test
    public void helpersRunOnTheMainLooperAndSetTheirBuilders() throws Exception {
        AtomicReference<Looper> ranOn = new AtomicReference<>();
        // execute runs on a thread other than main. The task records the looper it finally runs
        // on.
        Thread other = new Thread(() -> new MainThreadExecutor().execute(() -> ranOn.set(Looper.myLooper())));
        other.start();
        other.join();
        // The posted task runs only when the main looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(Looper.getMainLooper(), ranOn.get());

        ImageReader.Builder images = AndroidApiCompat.createImageReaderBuilder(64, 32);
        AndroidApiCompat.limitMaxImages(images);
        AndroidApiCompat.setPrivateImageFormat(images);
        AndroidApiCompat.setUsageFlags(images);
        // Each compat helper set one builder property, and each is read back from the built
        // reader.
        ImageReader reader = images.build();
        assertEquals(6, reader.getMaxImages());
        assertEquals(34, reader.getImageFormat());
        assertEquals(256L, reader.getUsage());
        SurfaceControl.Builder surface = new SurfaceControl.Builder().setHidden(true);
        AndroidApiCompat.hideSurface(surface);
        // hideSurface is expected to clear the HIDDEN bit that setHidden(true) set, read from the
        // builder's private mFlags field.
        assertEquals(0, ReflectionHelpers.<Integer>getField(surface, "mFlags") & SurfaceControl.HIDDEN);
        assertEquals(0L, AndroidApiCompat.getResolveInfoFlags().getValue());
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()));
        // The Messenger put under the "ClientCallbackMessenger" extra must come back unchanged.
        assertEquals(messenger, AndroidApiCompat.getClientCallbackMessenger(new Intent().putExtra("ClientCallbackMessenger", messenger)));
    }
}
