/*
 * Keeps the PIN encrypted on disk with an RSA key pair held in the Android Keystore under one
 * fixed alias. generateKey replaces the key pair and encrypts the given text with its public key
 * into a file in the app's files directory. getKeystorePwd decrypts that file with the private
 * key. The keystore is loaded once in the constructor and shared by all methods, and failures are
 * caught and logged rather than thrown, so callers see only null, an empty string or false.
 */
package com.Qualenix.BGMobil.DataStorage;

import android.app.KeyguardManager;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.widget.TextView;

import com.Qualenix.BGMobil.utils.LOGGING;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;

public class KeyStoreFunctions {

    String TAG = "BG_Keystore";
    /**
     * Every method uses this one alias, so only one PIN can be stored per app.
     */
    private static final String ALIASTEXT = "pin01";
    private KeyStore keyStore;

    private KeyguardManager keyguardManager;
    private KeyGenerator keyGenerator;
    private Cipher cipher;

    private TextView textView;

    public KeyStoreFunctions() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded, here with null, before it can be queried.
            keyStore.load(null);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

    }

    public void generateKey(Context context, String password) {

        try {
            // Removing the old entry first means the pair below is always newly created under the
            // alias.
            DeleteKey();

            KeyPairGenerator keyPairGenerator = KeyPairGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

            // The key is generated for decryption only; encryption uses its public key through an
            // ordinary Cipher, outside the keystore.
            keyPairGenerator.initialize(
                    new KeyGenParameterSpec.Builder(ALIASTEXT, KeyProperties.PURPOSE_DECRYPT)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .build());

            keyPairGenerator.generateKeyPair();

            int aliasesAfter = keyStore.size();
            LOGGING.LogMessage(TAG, " After = " + aliasesAfter);

            // The exceptions caught below are printed, not rethrown, so a failed generation still
            // returns normally to SaveData.
            encryptPassword(password, context);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    private void encryptPassword(String stringToEncrypt, Context context) {

        KeyStore.PrivateKeyEntry privateKeyEntry;

        try {
            // A null PIN writes nothing and leaves any earlier file in place.
            if (stringToEncrypt == null) {
                return;
            }
            privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(ALIASTEXT, null);
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();

            PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

            LOGGING.LogMessage(TAG, "private key = " + privateKey.toString());
            LOGGING.LogMessage(TAG, "public key = " + publicKey.toString());

            File filesDir = context.getFilesDir();

            String filePath = filesDir.getAbsolutePath() + File.separator + "keep_yer_secrets_here";

            // The padding matches the key spec above, and the whole PIN is encrypted as a single
            // RSA block, so it must fit in one block.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            CipherOutputStream cipherOutputStream =
                    new CipherOutputStream(
                            new FileOutputStream(filePath), cipher);
            cipherOutputStream.write(stringToEncrypt.getBytes("UTF-8"));
            // Closing runs the cipher's final step and writes the encrypted block; until then the
            // file gets no ciphertext.
            cipherOutputStream.close();

        } catch (Exception e) {
            LOGGING.LogMessage(
                    TAG, Log.getStackTraceString(e));
        }

    }

    public String getKeystorePwd(Context context) {
        String retPwd = "";

        try {
            // No alias means no PIN was stored or it was deleted; null tells BgData to skip
            // reading the preferences.
            if(!keyStore.containsAlias(ALIASTEXT)) {
                return null;
            }

            PrivateKey privateKey = (PrivateKey) keyStore.getKey(ALIASTEXT, null);
            if(privateKey == null)
                return null;

            File filesDir = context.getFilesDir();

            String filePath = filesDir.getAbsolutePath() + File.separator + "keep_yer_secrets_here";

            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.DECRYPT_MODE, privateKey);
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new FileInputStream(filePath), output);

            // At most 10 decrypted bytes fit; a longer PIN overruns the array, the catch logs it,
            // and the empty string is returned.
            byte [] roundTripped = new byte[10];
            int nextByte;
            int i = 0;

            while ((nextByte = cipherInputStream.read()) != -1) {
                roundTripped[i] = (byte)nextByte;
                i++;
            }
            cipherInputStream.close();

            // Only the i bytes read are decoded: a PIN of 1234 fills four slots and yields "1234".
            retPwd = new String(roundTripped, 0, i, "UTF-8");

            LOGGING.LogMessage(TAG, "round tripped string read");
        } catch (Exception e) {
            LOGGING.LogMessage(TAG, Log.getStackTraceString(e));
        }

        // The empty string on failure is distinct from the null returned when no key exists.
        return retPwd;
    }

    public boolean IsUserPin() {
        Boolean containsAlias = false;
        try {
            containsAlias = keyStore.containsAlias(ALIASTEXT);
        } catch (KeyStoreException e) {
            LOGGING.LogMessage(TAG, Log.getStackTraceString(e));
        }
        // Also false when the keystore query throws.
        return containsAlias;
    }

    public void DeleteKey()
    {
        try {
            // Only the keystore entry is removed; the encrypted file stays on disk, but the key
            // that could decrypt it is gone.
            keyStore.deleteEntry(ALIASTEXT);
        } catch (KeyStoreException e) {
            LOGGING.LogMessage(TAG, Log.getStackTraceString(e));
        }
    }
}
