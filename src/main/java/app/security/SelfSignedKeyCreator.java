/*
 * Generates an RSA key pair inside the Android keystore under the alias in keyAlias, so the key is
 * later reachable by that alias. The alias must be set before createSelfSignedKey runs.
 */
package app.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

public final class SelfSignedKeyCreator {
    /**
     * Read once per call; it names the keystore entry and also feeds the certificate subject.
     */
    public String keyAlias;

    // Creates an RSA key pair in the Android keystore with a self-signed certificate valid for 25 years.
    public void createSelfSignedKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        Calendar notBefore = Calendar.getInstance();
        // Moved forward by the add below to give the certificate end date, while the first
        // calendar, left at the current time, gives its start.
        Calendar notAfter = Calendar.getInstance();
        notAfter.add(Calendar.YEAR, 25);
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        String alias = this.keyAlias;
        // Every key created here gets serial number 1 and needs no user authentication to use.
        keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setCertificateSubject(new X500Principal("CN=" + alias)).setDigests("SHA-256").setEncryptionPaddings("PKCS1Padding").setUserAuthenticationRequired(false).setCertificateSerialNumber(BigInteger.valueOf(1L)).setCertificateNotBefore(notBefore.getTime()).setCertificateNotAfter(notAfter.getTime()).build());
        keyPairGenerator.generateKeyPair();
    }
}
