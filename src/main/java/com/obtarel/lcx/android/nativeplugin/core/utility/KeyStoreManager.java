/*
 * Encrypts byte values with an RSA pair held under one alias in the AndroidKeyStore and keeps the
 * result in private preferences, one entry per key name. createKeyPair must run before encrypt,
 * because encrypt reads the public key from the alias's certificate. A value longer than one RSA
 * block is cut into 245-byte pieces. Each piece is encrypted separately, and the pieces are stored
 * as Base64 text joined by commas. decrypt splits on the commas and decrypts each piece in order
 * to rebuild the bytes.
 */
package com.obtarel.lcx.android.nativeplugin.core.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * Encrypts small values with an RSA key pair kept in the AndroidKeyStore and keeps the cipher
 * text in the app's preferences, one entry per key name.
 */
public class KeyStoreManager {
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALIAS = "LCXNativePluginKey";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String PREFERENCES_NAME = "lcx_keystore";
    /**
     * PKCS#1 v1.5 padding takes 11 bytes of a 2048-bit block, so longer values are split.
     */
    private static final int KEY_SIZE = 2048;
    /**
     * 2048 / 8 = 256 bytes per block, minus 11 bytes of padding, leaves 245 plain bytes per block.
     */
    private static final int PLAIN_BLOCK_SIZE = KEY_SIZE / 8 - 11;
    private static final String BLOCK_SEPARATOR = ",";

    private static KeyStoreManager instance;

    private final Context applicationContext;
    private final SharedPreferences preferences;

    private KeyStoreManager(Context context) {
        applicationContext = context.getApplicationContext();
        preferences = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application.
     */
    public static synchronized KeyStoreManager getInstance(Context context) {
        // The context is compared by reference, so a different application context builds a new
        // instance with its own preferences.
        if (instance == null || instance.applicationContext != context.getApplicationContext()) {
            instance = new KeyStoreManager(context);
        }
        return instance;
    }

    /**
     * Makes the key pair unless the key store already holds it.
     */
    public void createKeyPair() throws GeneralSecurityException, IOException {
        // Key generation runs only when the alias is absent, so later calls keep the existing pair
        // and the stored values stay readable.
        if (getKeyStore().containsAlias(KEY_ALIAS)) {
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);
        generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(KEY_SIZE)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build());
        generator.generateKeyPair();
    }

    public void encrypt(byte[] data, String key) throws GeneralSecurityException, IOException {
        // getCertificate returns null for an absent alias, so createKeyPair has to have run before
        // this call.
        PublicKey publicKey = getKeyStore().getCertificate(KEY_ALIAS).getPublicKey();
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        StringBuilder blocks = new StringBuilder();
        // The offset == 0 test makes an empty array still produce one block. A 300-byte value
        // gives two blocks, bytes 0 to 244 and bytes 245 to 299.
        for (int offset = 0; offset == 0 || offset < data.length; offset += PLAIN_BLOCK_SIZE) {
            // The cipher is initialised again for every block, so each piece is a complete RSA
            // operation.
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] block = cipher.doFinal(data, offset, Math.min(PLAIN_BLOCK_SIZE, data.length - offset));
            if (blocks.length() > 0) {
                blocks.append(BLOCK_SEPARATOR);
            }
            blocks.append(Base64.encodeToString(block, Base64.NO_WRAP));
        }
        // Writing under the same key replaces any value stored there before.
        preferences.edit().putString(key, blocks.toString()).apply();
    }

    /**
     * The plain bytes kept under the key, or null when nothing is kept there.
     */
    public byte[] decrypt(String key) throws GeneralSecurityException, IOException {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return null;
        }
        PrivateKey privateKey = (PrivateKey) getKeyStore().getKey(KEY_ALIAS, null);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Base64 never contains commas, so splitting on the separator gives back exactly the
        // blocks that encrypt wrote, in their original order.
        for (String block : stored.split(BLOCK_SEPARATOR)) {
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            plain.write(cipher.doFinal(Base64.decode(block, Base64.NO_WRAP)));
        }
        return plain.toByteArray();
    }

    /**
     * A new KeyStore object is loaded on every call; the keys themselves live in the provider.
     */
    private KeyStore getKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        keyStore.load(null);
        return keyStore;
    }
}
