/*
 * Generates an RSA key pair inside the Android keystore under the alias in keyAlias, so the key is
 * later reachable by that alias. The alias must be set before createSelfSignedKey runs.
 */
package app.security;

import android.security.keystore.KeyGenParameterSpec;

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
        Calendar calendarInstance = Calendar.getInstance();
        // Moved forward by the add below to give the certificate end date, while the first
        // calendar, left at the current time, gives its start.
        Calendar calendarInstance2 = Calendar.getInstance();
        calendarInstance2.add(1, 25);
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        String str = this.keyAlias;
        // Every key created here gets serial number 1 and needs no user authentication to use.
        keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(str, 3).setCertificateSubject(new X500Principal("CN=" + str)).setDigests("SHA-256").setEncryptionPaddings("PKCS1Padding").setUserAuthenticationRequired(false).setCertificateSerialNumber(BigInteger.valueOf(1L)).setCertificateNotBefore(calendarInstance.getTime()).setCertificateNotAfter(calendarInstance2.getTime()).build());
        keyPairGenerator.generateKeyPair();
    }
}
