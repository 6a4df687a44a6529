/*
 * Keeps small secret records (Drive tokens, login flows, candidates, backup keys, the Google link)
 * encrypted at rest. Each file is a 12-byte IV followed by AES-GCM ciphertext and tag, under one
 * AES-256 key that the Android keystore makes and holds, so the key itself never leaves it. write
 * goes through a ".tmp" sibling, synced and renamed, so a crash leaves either the old or the new
 * file; callers that delete a record also delete that sibling.
 */
package com.bratalin.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class DriveStore {
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "bratalin-drive-store";
    /** Records are small; a larger file is not one of ours. */
    private static final int MAX = 1 << 20;
    private DriveStore() {}

    /** The keystore key, made on first use. */
    private static synchronized SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        Key k = ks.getKey(ALIAS, null);
        if (k instanceof SecretKey) return (SecretKey) k;
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        g.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return g.generateKey();
    }

    static byte[] read(File f) throws Exception {
        byte[] all = DriveUtil.readFile(f, MAX);
        if (all.length < 12 + 16) throw new IOException("short");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOf(all, 12)));
        return c.doFinal(all, 12, all.length - 12);
    }

    static void write(File f, byte[] data) throws Exception {
        // The keystore picks the IV, as it requires for encryption.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = c.getIV(), ct = c.doFinal(data);
        File t = new File(f.getPath() + ".tmp");
        try (FileOutputStream o = new FileOutputStream(t)) {
            o.write(iv);
            o.write(ct);
            o.getFD().sync();
        }
        if (!t.renameTo(f)) { t.delete(); throw new IOException("rename"); }
    }
}
