// Stand-in for the device's AndroidKeyStore provider (the JCA provider Android installs; a host has none).
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A provider named "AndroidKeyStore" with a KeyPairGenerator "RSA" that takes a KeyGenParameterSpec
 * (alias, key size, certificate subject, serial and validity) and keeps the pair under its alias,
 * with a self-signed X.509 certificate (SHA256withRSA), and a KeyStore "AndroidKeyStore" that reads
 * those entries. Keys are ordinary JDK keys, kept in memory only; generation needs no lock screen.
 */
public final class AndroidKeyStoreProvider extends Provider {
    /**
     * Registers an in-memory provider whose RSA generator stores each pair in a map shared with
     * the KeyStore service, so a pair made through KeyPairGenerator can then be read through
     * KeyStore.getInstance(NAME). It offers less than the device's provider: there are no EC
     * pairs, no KeyGenerator for AES or HMAC keys, and the store holds only private-key and
     * trusted-certificate entries, where a device can also hold secret keys.
     */
    public static final String NAME = "AndroidKeyStore";

    private final Map<String, Stored> entries = new ConcurrentHashMap<>();

    private record Stored(KeyStore.Entry entry, Date created) {}

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device's AndroidKeyStore");
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator(entries);
            }
        });
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(entries);
            }
        });
    }

    /** Installs the provider with an empty key store, as a freshly set up device has it. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    static final class Generator extends KeyPairGeneratorSpi {
        private final Map<String, Stored> entries;
        private KeyGenParameterSpec spec;

        Generator(Map<String, Stored> entries) {
            this.entries = entries;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // A device also accepts the older android.security.KeyPairGeneratorSpec here, but this
            // stub rejects every spec that is not a KeyGenParameterSpec.
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
        }

        /**
         * Only the spec's alias, key size, certificate subject, serial and validity are read. Its
         * purposes, digests, paddings and user-authentication settings are ignored, so the keys
         * allow any operation, while a device key refuses uses its spec did not authorize.
         */
        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("not initialized");
            }
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // The device's default RSA size is 2048 bits.
                rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair pair = rsa.generateKeyPair();
                X509Certificate certificate = selfSigned(pair, spec);
                entries.put(spec.getKeystoreAlias(), new Stored(
                        new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {certificate}), new Date()));
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The certificate, DER-encoded by RFC 5280 and read back by the JDK's X.509 factory. */
    static X509Certificate selfSigned(KeyPair pair, KeyGenParameterSpec spec) throws GeneralSecurityException {
        byte[] algorithm = der(0x30, der(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 11}),
                der(0x05));
        byte[] name = spec.getCertificateSubject().getEncoded();
        byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[] {2})), der(0x02, spec.getCertificateSerialNumber().toByteArray()),
                algorithm, name, der(0x30, time(spec.getCertificateNotBefore()), time(spec.getCertificateNotAfter())), name,
                pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new java.io.ByteArrayInputStream(der(0x30, tbs, algorithm, der(0x03, bits))));
    }

    /** UTCTime before 2050, GeneralizedTime from then on (RFC 5280 4.1.2.5). */
    private static byte[] time(Date date) {
        boolean utc = date.before(new Date(2524608000000L));
        SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(utc ? 0x17 : 0x18, format.format(date).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    /** One DER element: tag, definite length, then the parts. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.writeBytes(part);
        }
        byte[] length = BigInteger.valueOf(body.size()).toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (body.size() < 0x80) {
            out.write(body.size());
        } else {
            int skip = length[0] == 0 ? 1 : 0;
            out.write(0x80 | (length.length - skip));
            out.write(length, skip, length.length - skip);
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    static final class Store extends KeyStoreSpi {
        private final Map<String, Stored> entries;

        Store(Map<String, Stored> entries) {
            this.entries = entries;
        }

        private KeyStore.Entry entry(String alias) {
            Stored stored = entries.get(alias);
            return stored == null ? null : stored.entry();
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            // On a device this private key cannot be exported, and its getEncoded() returns null.
            // Here it is a plain JDK RSA key whose getEncoded() returns its PKCS#8 bytes.
            return entry(alias) instanceof KeyStore.PrivateKeyEntry e ? e.getPrivateKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return entry(alias) instanceof KeyStore.PrivateKeyEntry e ? e.getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.Entry entry = entry(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry e) {
                return e.getCertificate();
            }
            return entry instanceof KeyStore.TrustedCertificateEntry e ? e.getTrustedCertificate() : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Stored stored = entries.get(alias);
            return stored == null ? null : stored.created();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                throw new KeyStoreException("the stand-in keeps only private keys with their certificates");
            }
            entries.put(alias, new Stored(new KeyStore.PrivateKeyEntry((PrivateKey) key, chain), new Date()));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Operation not supported because key encoding is unknown");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            entries.put(alias, new Stored(new KeyStore.TrustedCertificateEntry(cert), new Date()));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(entries.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entry(alias) instanceof KeyStore.PrivateKeyEntry;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return entry(alias) instanceof KeyStore.TrustedCertificateEntry;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (String alias : entries.keySet()) {
                if (cert.equals(engineGetCertificate(alias))) {
                    return alias;
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // As on a device, the store is only "loaded" with no stream.
            if (stream != null) {
                throw new IllegalArgumentException("InputStream not supported");
            }
        }
    }
}
