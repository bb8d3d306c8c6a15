/*
 * Supplies a 64-byte key buffer and formats serial strings. A static block makes sure an RSA key
 * pair under the alias "buildversioncheck" exists in the Android keystore. setupKeys then copies
 * the first 64 bytes of that certificate's encoded public key into realmKey. If the keystore or
 * certificate is unavailable, it uses a random 64-byte value kept in the default shared
 * preferences instead. getRealmKey returns null until setupKeys has set a value.
 */
package com.welnemex.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.welnemex.error.VariableException;
import com.welnemex.therma.util.BlueRadUtil;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class VariableUtil {

    private static byte[] realmKey;

    public static byte[] getRealmKey()
    {
        return realmKey;
    }

    /**
     * Reverses the order of character pairs and joins them with colons, e.g. "AABBCC" becomes
     * "CC:BB:AA"; the input length must be even, since an odd length reaches index -1.
     */
    public static String parseSerial(String uuid) {
        char[] characters = uuid.toCharArray();
        StringBuilder buffer = new StringBuilder();

        //parse the string backwards, two indices at a time
        for (int i = characters.length - 1; i >= 0; i -= 2) {
            buffer.append(characters[i - 1]);
            buffer.append(characters[i]);
            // i > 2 means another pair still follows, so no colon trails the last pair.
            if (i > 2) {
                buffer.append(":");
            }
        }
        return buffer.toString();
    }

    public static String parseSerial(BluetoothDevice device)
    {
        return BlueRadUtil.parseSerial(device);
    }

    public static void setupKeys(Context context) {

        // Only the call that first sets realmKey does any work; later calls keep that value.
        if (realmKey == null)
        {
            try
            {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                Certificate cert = keyStore.getCertificate("buildversioncheck");
                if (cert == null)
                {
                    throw new VariableException(8000, "missing certificate");
                }
                Key key = cert.getPublicKey();
                realmKey = new byte[64];
                System.arraycopy(key.getEncoded(), 0, realmKey, 0, 64);
            }
            catch (KeyStoreException | NoSuchAlgorithmException | IOException | CertificateException | VariableException e)
            {
                // The random fallback is stored Base64-encoded, so later runs read back the same
                // value rather than making a new one each time.
                if (!PreferenceManager.getDefaultSharedPreferences(context).contains("fallbackconfig"))
                {
                    byte[] fallBack = new byte[64];
                    new SecureRandom().nextBytes(fallBack);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("fallbackconfig", Base64.encodeToString(fallBack, Base64.DEFAULT)).apply();
                    realmKey = fallBack;
                }
                else
                {
                    realmKey = Base64.decode(PreferenceManager.getDefaultSharedPreferences(context).getString("fallbackconfig", null), Base64.DEFAULT);
                }
            }
        }
    }

    /**
     * Runs once when the class loads, before setupKeys can be called, so the key pair that
     * setupKeys reads is created first when the keystore allows it.
     */
    static
    {

        try
        {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias("buildversioncheck"))
            {
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

                keyPairGenerator.initialize(new KeyGenParameterSpec.Builder("buildversioncheck", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(512).build());
                keyPairGenerator.generateKeyPair();
            }
        }
        catch (ProviderException | KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | NoSuchProviderException | InvalidAlgorithmParameterException ignored)
        {
            //if the key cannot be created, setupKeys falls back to a stored random value
        }

    }
}
