/*
 * Encrypts and decrypts backup files under random 256-bit data keys (DEKs), which can also be
 * wrapped under a password-derived key or sealed under another key's DEK. Key holds the current
 * DEK and its superseded DEKs: nextKey rotates it, wrap/unwrap protect it with a password, and
 * seal/openSealed make keyId-bound envelopes. encryptFile writes the header and then streams
 * through Gcm, which builds AES-GCM from platform AES-ECB and AES-CTR plus the local Ghash, so the
 * tag is built up chunk by chunk. decryptFile parses the header, takes a DEK from the password,
 * from the keys the Key knows or from an AcctKey callback, then streams, checks the tag and
 * deletes its output on any failure. wrap, unwrap and encryptFile first need ensureSelfTest to
 * pass once per process; decryptFile reaches it only through unwrap.
 */
package com.bratalin.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backup encryption.
 *
 * Every backup is encrypted with a random 256-bit DEK. Optionally the DEK is additionally
 * wrapped with a password via scrypt(N=131072,r=8,p=1)+AES-256-GCM.
 *
 * Backup file: 8-byte magic "RSHMENC1" + 4-byte little-endian header length + UTF-8 header
 * JSON, followed by one AES-GCM stream (ciphertext followed by a detached 16-byte tag).
 * Magic, length and header together are the GCM AAD, so any header edit is caught by the tag;
 * the plaintext is streamed through a bounded buffer. MD5 and SHA-256 are computed over the
 * written bytes.
 */
final class DriveCrypto {

    /**
     * wrap always writes these parameters into the kdf JSON. unwrap reads N, r and p back from
     * that JSON and accepts a range of values.
     */
    static final int KDF_N = 131072, KDF_R = 8, KDF_P = 1;
    /**
     * The first 8 bytes of every backup file; decryptFile rejects any file that doesn't start with
     * them.
     */
    static final byte[] MAGIC = "RSHMENC1".getBytes(StandardCharsets.US_ASCII);
    /**
     * AAD for the password wrap of a DEK. It differs from the sealAad prefix, so a blob made by
     * one path never verifies under the other.
     */
    private static final byte[] DEK_AAD = "bratalin-dek-v1".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RNG = new SecureRandom();
    /**
     * Volatile so the unlocked fast-path read in ensureSelfTest sees the write made inside the
     * lock.
     */
    private static volatile boolean selfOk = false;

    private DriveCrypto() {}

    /** The backup key and its JSON form. */
    static final class Key {
        String keyId;
        byte[] dek;
        JSONObject kdf;
        JSONObject wrap;
        /**
         * The value is kept as read; kwEff folds any value other than "pw" or "acct" into "legacy"
         * or "".
         */
        String kw;               // "pw", "acct", or another/absent value; see kwEff()
        String tag;
        /**
         * toJson writes this only when true, and fromJson's optBoolean reads a missing entry back
         * as false, so the round trip holds.
         */
        boolean acctPending;
        String createdAt, passwordSetAt;
        /** {keyId, dek} of superseded keys, newest first. */
        List<Object[]> old = new ArrayList<>();

        /**
         * Resolves the effective mode. Example: kw absent and wrap set gives "legacy"; kw absent
         * and wrap null gives "", which fromJson rejects.
         */
        String kwEff() {
            if ("pw".equals(kw) || "acct".equals(kw)) return kw;
            return wrap != null ? "legacy" : "";
        }

        /** Plaintext DEK by its keyId, current or superseded. Null when unknown. */
        byte[] known(String keyId) {
            // A null or empty id matches nothing, even if an entry of `old` happens to carry an
            // empty id.
            if (keyId == null || keyId.isEmpty()) return null;
            if (keyId.equals(this.keyId)) return dek;
            // Entries are searched in list order, so when a keyId appears twice the first one, the
            // newest, wins.
            for (Object[] o : old) if (keyId.equals(o[0])) return (byte[]) o[1];
            return null;
        }

        /**
         * Each old entry is written as {keyId, base64 dek}, the same shape fromJson reads back.
         */
        JSONObject toJson() throws Exception {
            JSONArray old = new JSONArray();
            for (Object[] o : this.old)
                old.put(new JSONObject().put("keyId", o[0]).put("dek", DriveUtil.b64((byte[]) o[1])));
            JSONObject j = new JSONObject().put("v", 1).put("keyId", keyId)
                    .put("dek", DriveUtil.b64(dek)).put("kdf", kdf).put("wrap", wrap)
                    .put("kw", kw).put("tag", tag).put("createdAt", createdAt)
                    .put("passwordSetAt", passwordSetAt).put("old", old);
            if (acctPending) j.put("acctPending", true);
            return j;
        }

        /**
         * Returns null for a version other than 1 or a missing dek; the checks near the end return
         * null for incomplete keys.
         */
        static Key fromJson(JSONObject j) {
            if (j == null || j.optInt("v") != 1 || j.optString("dek").isEmpty()) return null;
            Key k = new Key();
            k.keyId = j.optString("keyId");
            k.dek = DriveUtil.unb64(j.optString("dek"));
            k.kdf = j.optJSONObject("kdf");
            k.wrap = j.optJSONObject("wrap");
            // has() keeps an absent kw as null instead of "", though kwEff treats both the same
            // way.
            k.kw = j.has("kw") ? j.optString("kw") : null;
            k.tag = j.optString("tag", "");
            k.acctPending = j.optBoolean("acctPending");
            k.createdAt = j.optString("createdAt");
            k.passwordSetAt = j.optString("passwordSetAt");
            JSONArray old = j.optJSONArray("old");
            for (int i = 0; old != null && i < old.length(); i++) {
                JSONObject o = old.optJSONObject(i);
                // Old entries without a keyId or a dek are dropped quietly instead of failing the
                // whole key.
                if (o == null || o.optString("keyId").isEmpty() || o.optString("dek").isEmpty()) continue;
                k.old.add(new Object[] {o.optString("keyId"), DriveUtil.unb64(o.optString("dek"))});
            }
            // A key marked "pw" is useless without both its scrypt parameters and the wrapped DEK,
            // so it is rejected.
            if ("pw".equals(k.kw) && (k.kdf == null || k.wrap == null)) return null;
            // An AES-256 key must be exactly 32 bytes. A key with no effective mode (no kw and no
            // wrap) is also refused.
            if (k.dek.length != 32 || k.kwEff().isEmpty()) return null;
            return k;
        }
    }

    // ---- DEK lifecycle ---------------------------------------------------

    static byte[] random(int n) { byte[] b = new byte[n]; RNG.nextBytes(b); return b; }
    /**
     * A null password is treated as empty. NFC makes composed and decomposed forms of the same
     * text derive the same key.
     */
    static String nfc(String s) { return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFC); }

    /** A fresh backup key; the previous DEK and its old ones are kept in `old`. */
    static Key nextKey(Key prev) {
        // The new key has no kdf, wrap or kw, so kwEff is "" until wrap or a kw is set. Before
        // that, a toJson/fromJson round trip yields null.
        Key k = new Key();
        k.keyId = DriveUtil.hex(random(8));
        k.dek = random(32);
        k.createdAt = DriveUtil.iso(System.currentTimeMillis());
        // Deduplicates by keyId while keeping order, newest first. Example: prev B with old [A, B,
        // A] gives k.old = [B, A].
        Set<String> seen = new HashSet<>();
        if (prev != null) {
            seen.add(prev.keyId);
            k.old.add(new Object[] {prev.keyId, prev.dek});
            for (Object[] o : prev.old) if (seen.add((String) o[0])) k.old.add(o);
        }
        return k;
    }

    /** Wrap this backup DEK with a password via scrypt/AES-GCM. */
    static void wrap(Key k, String password) throws Exception {
        // Runs the self-test before any key material is made, so a faulty scrypt or GHASH never
        // produces a wrap.
        ensureSelfTest();
        byte[] salt = random(16);
        // Derives a 32-byte key-encryption key from the NFC password and a fresh 16-byte salt.
        // With r=8 and N=131072, scrypt's table alone is 128*r*N = 128 MiB.
        byte[] kek = scrypt(nfc(password).getBytes(StandardCharsets.UTF_8),
                salt, KDF_N, KDF_R, KDF_P, 32);
        byte[] iv = random(12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(DEK_AAD);
        // The platform returns the ciphertext with the 16-byte tag appended; for a 32-byte DEK
        // that is 48 bytes, split below into ct and tag.
        byte[] out = c.doFinal(k.dek);
        k.kdf = new JSONObject().put("alg", "scrypt").put("N", KDF_N).put("r", KDF_R)
                .put("p", KDF_P).put("salt", DriveUtil.b64(salt));
        // Only kdf and wrap are set here, so a key whose kw is unset becomes "legacy" by kwEff.
        k.wrap = new JSONObject().put("iv", DriveUtil.b64(iv))
                .put("ct", DriveUtil.b64(Arrays.copyOf(out, out.length - 16)))
                .put("tag", DriveUtil.b64(Arrays.copyOfRange(out, out.length - 16, out.length)));
    }

    /** Recover the backup DEK from a password. */
    static byte[] unwrap(JSONObject kdf, JSONObject w, String password) throws DriveUtil.DriveException {
        // Header fields are checked before any expensive work. A missing kdf/wrap or any algorithm
        // other than scrypt counts as a malformed backup.
        if (kdf == null || w == null || !"scrypt".equals(kdf.optString("alg")))
            throw new DriveUtil.DriveException("bad-backup");
        int n = kdf.optInt("N"), r = kdf.optInt("r"), p = kdf.optInt("p");
        // Bounds the work and memory a header can demand. N must be a power of two (131072 &
        // 131071 == 0) between 16384 and 1048576; the top value alone needs 1 GiB. r is fixed at 8
        // and p is 1..4.
        if (n < 16384 || n > 1048576 || (n & (n - 1)) != 0 || r != 8 || p < 1 || p > 4)
            throw new DriveUtil.DriveException("bad-backup");
        // The self-test failure keeps its own code, and running out of memory during scrypt
        // becomes "no-memory". Any other failure, such as a bad salt, counts as a bad backup.
        final byte[] kek;
        try {
            ensureSelfTest();
            kek = scrypt(nfc(password).getBytes(StandardCharsets.UTF_8),
                    DriveUtil.unb64(kdf.optString("salt")), n, r, p, 32);
        } catch (DriveUtil.DriveException e) { throw e; } // crypto-selftest
        catch (OutOfMemoryError e) { throw new DriveUtil.DriveException("no-memory"); }
        catch (Exception e) { throw new DriveUtil.DriveException("bad-backup"); }
        // Every decryption failure here, including a damaged iv or a corrupt ct, is reported as
        // "wrong-password". A damaged wrap can't be told apart from a wrong password.
        try {
            byte[] ct = DriveUtil.unb64(w.optString("ct")), tag = DriveUtil.unb64(w.optString("tag"));
            byte[] iv = DriveUtil.unb64(w.optString("iv"));
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kek, "AES"), new GCMParameterSpec(128, iv));
            c.updateAAD(DEK_AAD);
            // The platform GCM decrypt expects the tag after the ciphertext, so the two stored
            // pieces are joined back together.
            byte[] joined = Arrays.copyOf(ct, ct.length + tag.length);
            System.arraycopy(tag, 0, joined, ct.length, tag.length);
            return c.doFinal(joined);
        } catch (AEADBadTagException e) { throw new DriveUtil.DriveException("wrong-password"); }
        catch (Exception e) { throw new DriveUtil.DriveException("wrong-password"); }
    }

    // ---- Sealed keys -----------------------------------------------------

    private static byte[] sealAad(String keyId) { return ("bratalin-acct-key-v1:" + keyId).getBytes(StandardCharsets.UTF_8); }

    /** Seal a key under the DEK of the given backup key as a GCM envelope bound to its keyId. */
    static JSONObject seal(String keyId, byte[] key, Key acctKey) throws Exception {
        // A fresh 12-byte nonce per envelope, because the same acctKey DEK may seal many keys.
        byte[] iv = random(12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(acctKey.dek, "AES"), new GCMParameterSpec(128, iv));
        // The AAD binds the ciphertext to the string stored as the envelope's keyId. openSealed
        // rebuilds the AAD from that field, so editing it breaks the tag.
        c.updateAAD(sealAad(keyId));
        byte[] out = c.doFinal(key);
        // The "by" object records which key sealed the envelope, with that key's kdf and wrap,
        // alongside the nonce, ciphertext and tag.
        return new JSONObject().put("v", 1).put("app", "bratalin").put("kind", "backup-key").put("keyId", keyId)
                .put("by", new JSONObject().put("keyId", acctKey.keyId).put("kdf", acctKey.kdf)
                        .put("wrap", acctKey.wrap))
                .put("iv", DriveUtil.b64(iv))
                .put("ct", DriveUtil.b64(Arrays.copyOf(out, out.length - 16)))
                .put("tag", DriveUtil.b64(Arrays.copyOfRange(out, out.length - 16, out.length)));
    }

    /** Open a sealed key; null when the envelope can't be opened with this DEK, is damaged,
     *  or doesn't hold a 32-byte key. */
    static byte[] openSealed(JSONObject env, byte[] acctDek) {
        // Every failure, including a null env, a wrong DEK or a bad tag, is caught and becomes
        // null.
        try {
            byte[] ct = DriveUtil.unb64(env.optString("ct")), tag = DriveUtil.unb64(env.optString("tag"));
            byte[] iv = DriveUtil.unb64(env.optString("iv"));
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(acctDek, "AES"), new GCMParameterSpec(128, iv));
            c.updateAAD(sealAad(env.optString("keyId")));
            byte[] joined = Arrays.copyOf(ct, ct.length + tag.length);
            System.arraycopy(tag, 0, joined, ct.length, tag.length);
            byte[] out = c.doFinal(joined);
            // Content that opens but isn't 32 bytes is refused as well, so callers only ever get a
            // usable AES-256 key.
            return out.length == 32 ? out : null;
        } catch (Exception e) { return null; }
    }

    // ---- Streaming encrypt / decrypt ------------------------------------

    static final class EncResult { long size; String md5, sha256; }

    /** Streaming AES-GCM: AES/CTR keystream with the GHASH tag computed here, driven chunk by chunk. */
    static final class Gcm {
        /**
         * Picks the direction. Decryption hashes its input and encryption hashes its output,
         * because GHASH always covers ciphertext.
         */
        private final boolean enc;
        private final Cipher ctr;
        /**
         * E_K(J0), XORed into the final GHASH value to form the tag.
         */
        private final byte[] ek0;
        private final Ghash ghash;

        /**
         * Only the first 12 IV bytes are used, giving the 96-bit-IV form in which J0 = IV ||
         * 0x00000001.
         */
        Gcm(byte[] key, byte[] iv, byte[] aad, boolean enc) throws Exception {
            SecretKeySpec sk = new SecretKeySpec(key, "AES");
            // H = E_K(0) and E_K(J0) from single AES blocks; the keystream starts at counter 2.
            Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
            ecb.init(Cipher.ENCRYPT_MODE, sk);
            // Encrypting the all-zero block gives the hash subkey H.
            byte[] h = ecb.doFinal(new byte[16]);
            byte[] j0 = new byte[16];
            System.arraycopy(iv, 0, j0, 0, 12);
            j0[15] = 1;
            ek0 = ecb.doFinal(j0);
            byte[] ctr0 = j0.clone();
            // Encryption keystream starts one counter past J0, because J0 itself is reserved for
            // masking the tag.
            ctr0[15] = 2;
            ctr = Cipher.getInstance("AES/CTR/NoPadding");
            ctr.init(Cipher.ENCRYPT_MODE, sk, new IvParameterSpec(ctr0));
            ghash = new Ghash(h);
            // The AAD is absorbed and zero-padded here, before any ciphertext, which is the order
            // GHASH requires.
            ghash.aad(aad);
            this.enc = enc;
        }

        /**
         * Chunks may be any length; Ghash keeps a partial block across calls, so chunking never
         * changes the tag. The return value is never null.
         */
        byte[] update(byte[] in, int off, int len) {
            if (!enc) ghash.ct(in, off, len); // GHASH is over ciphertext
            byte[] out = ctr.update(in, off, len);
            if (out == null) out = new byte[0];
            if (enc) ghash.ct(out, 0, out.length);
            return out;
        }

        /**
         * Returns whatever the CTR cipher still holds, often nothing. In decrypt mode nothing is
         * hashed here, because the input was already hashed in update.
         */
        byte[] doFinal() throws Exception {
            byte[] out = ctr.doFinal();
            if (out == null) out = new byte[0];
            if (enc) ghash.ct(out, 0, out.length);
            return out;
        }

        /**
         * Call once, after doFinal. finish hashes the length block each time it runs, so a second
         * call returns a different value.
         */
        byte[] tag() {
            byte[] t = ghash.finish();
            for (int i = 0; i < 16; i++) t[i] ^= ek0[i];
            return t;
        }
    }

    /** Encrypt a file into the backup format; size and hashes cover every written byte. */
    static EncResult encryptFile(File src, File dst, Key k, String created, String device, long plainSize)
            throws Exception {
        // Header layout: magic (8) + little-endian JSON length (4) + JSON. The whole head becomes
        // the GCM AAD.
        ensureSelfTest();
        byte[] iv = random(12);
        String kw = k.kwEff();
        JSONObject h = new JSONObject().put("v", 1).put("app", "bratalin").put("kind", "full-zip")
                .put("alg", "AES-256-GCM").put("keyId", k.keyId);
        // Only explicit modes are recorded. A "legacy" key writes no kw, and decryptFile then
        // infers "legacy" from the wrap field.
        if ("pw".equals(kw) || "acct".equals(kw)) h.put("kw", kw);
        // "acct" backups carry no password wrap, so only a known or account-supplied DEK can open
        // them.
        if (!"acct".equals(kw)) h.put("kdf", k.kdf).put("wrap", k.wrap);
        h.put("iv", DriveUtil.b64(iv)).put("created", created).put("device", device).put("plainSize", plainSize);
        byte[] json = h.toString().getBytes(StandardCharsets.UTF_8);
        // Example: 300 bytes of JSON give a 312-byte head whose length field holds 300, the JSON
        // length alone.
        byte[] head = new byte[json.length + 12];
        System.arraycopy(MAGIC, 0, head, 0, 8);
        putLe(head, 8, json.length);
        System.arraycopy(json, 0, head, 12, json.length);
        // A fresh nonce per file is required, because a DEK can encrypt many backups.
        Gcm enc = new Gcm(k.dek, iv, head, true);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        EncResult res = new EncResult();
        try (InputStream in = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dst);
             OutputStream out = new BufferedOutputStream(fos, 1 << 20)) {
            // The head is written and hashed first, so size, MD5 and SHA-256 describe the whole
            // file as stored.
            res.size += write(out, sha, md5, head);
            byte[] buf = new byte[1 << 20];
            while (true) {
                int n = in.read(buf);
                if (n <= 0) break;
                // Each 1 MiB read is encrypted and written at once, so memory use stays bounded
                // whatever the file size.
                res.size += write(out, sha, md5, enc.update(buf, 0, n));
            }
            res.size += write(out, sha, md5, enc.doFinal());
            // The 16-byte tag goes last. decryptFile locates it as the final 16 bytes of the file.
            res.size += write(out, sha, md5, enc.tag());
            out.flush();
            // The buffer is flushed into fos, then fsync pushes the bytes to storage before the
            // hashes are reported.
            fos.getFD().sync();
        }
        res.sha256 = DriveUtil.hex(sha.digest());
        res.md5 = DriveUtil.hex(md5.digest());
        return res;
    }

    private static int write(OutputStream out, MessageDigest sha, MessageDigest md5, byte[] b) throws IOException {
        // Empty chunks, which are common from CTR doFinal, are skipped so no zero-length writes
        // happen.
        if (b.length == 0) return 0;
        out.write(b);
        sha.update(b);
        md5.update(b);
        return b.length;
    }

    /**
     * via is "password", "device" or "account", naming the source of the DEK. dek is returned so
     * callers can reuse it.
     */
    static final class DecResult { JSONObject header; long plainSize; String kw = "", via = ""; byte[] dek; boolean viaPassword; }

    /**
     * Supplies the DEK for a backup's keyId. A null return makes decryptFile fail with
     * "no-account-key".
     */
    interface AcctKey {
        byte[] get(String keyId) throws DriveUtil.DriveException;
    }

    /**
     * With no AcctKey, an "acct" backup opens only through a DEK the Key already knows.
     */
    static DecResult decryptFile(File cipher, File plain, String password, Key k) throws DriveUtil.DriveException {
        return decryptFile(cipher, plain, password, k, null);
    }

    /** Stream-decrypt a backup; the output file is deleted unless the GCM tag verifies.
     *  Key order: password-wrapped DEK when a password is given, then a DEK known to `k`,
     *  then the account key `acct` for "acct" backups. */
    static DecResult decryptFile(File cipher, File plain, String password, Key k, AcctKey acct)
            throws DriveUtil.DriveException {
        // The file length is taken once and fixes where the ciphertext ends and the tag begins.
        long before = cipher.length();
        DecResult res = new DecResult();
        // Stays false until every check passes; the finally block deletes the partly written
        // plaintext on any other path.
        boolean ok = false;
        try (InputStream in = new BufferedInputStream(new FileInputStream(cipher), 1 << 20)) {
            byte[] pre = new byte[12];
            // A file shorter than 28 bytes can't hold the 12-byte prefix plus the 16-byte tag.
            if (before < 12 + 16 || readFully(in, pre, 0, 12) != 12 || !Arrays.equals(Arrays.copyOf(pre, 8), MAGIC))
                throw new DriveUtil.DriveException("bad-backup");
            // Read as unsigned, so a negative stored int becomes a huge value and fails the bound
            // below instead of wrapping.
            long hl = readLe(pre, 8) & 0xffffffffL;
            // The header is capped at 64 KiB and must leave room for the tag. Example: a 40-byte
            // file claiming hl=20 needs 48 bytes and is rejected.
            if (hl > 65536 || 12 + hl + 16 > before) throw new DriveUtil.DriveException("bad-backup");
            byte[] head = Arrays.copyOf(pre, 12 + (int) hl);
            if (readFully(in, head, 12, (int) hl) != hl) throw new DriveUtil.DriveException("bad-backup");
            JSONObject h;
            try { h = new JSONObject(new String(head, 12, (int) hl, StandardCharsets.UTF_8)); }
            catch (Exception e) { throw new DriveUtil.DriveException("bad-backup"); }
            if (h.optInt("v") != 1 || !"bratalin".equals(h.optString("app"))
                    || !"AES-256-GCM".equals(h.optString("alg")))
                throw new DriveUtil.DriveException("bad-backup");
            // Same mode rule as kwEff, but applied to the header read from the file.
            String kw = h.optString("kw");
            if (!"pw".equals(kw) && !"acct".equals(kw))
                kw = h.optJSONObject("wrap") != null ? "legacy" : "";
            if (kw.isEmpty()) throw new DriveUtil.DriveException("bad-backup");
            res.kw = kw;
            // A DEK known to k is looked up first but is used only if no password path applies.
            byte[] dek = k != null ? k.known(h.optString("keyId")) : null;
            // A supplied password always wins when the header has a wrap. A wrong password then
            // throws "wrong-password" instead of falling back to a known DEK.
            if (password != null && !password.isEmpty() && h.optJSONObject("wrap") != null) {
                dek = unwrap(h.optJSONObject("kdf"), h.optJSONObject("wrap"), password);
                res.viaPassword = true;
                res.via = "password";
            } else if (dek != null) {
                res.via = "device";
            } else if ("acct".equals(kw) && acct != null) {
                dek = acct.get(h.optString("keyId"));
                res.via = "account";
            } else throw new DriveUtil.DriveException("legacy".equals(kw) ? "legacy-password-needed" : "password-needed");
            // Reached only when the account callback returned null; the other branches either set
            // a DEK or throw.
            if (dek == null) throw new DriveUtil.DriveException("no-account-key");
            byte[] iv = DriveUtil.unb64(h.optString("iv"));
            if (iv.length != 12 || dek.length != 32) throw new DriveUtil.DriveException("bad-backup");
            Gcm dec = new Gcm(dek, iv, head, false);
            // Example: a 1,000,328-byte file with hl=300 gives ctLen = 1,000,328 - 12 - 300 - 16 =
            // 1,000,000.
            long ctLen = before - 12 - hl - 16, done = 0, written = 0;
            byte[] buf = new byte[1 << 20];
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(plain), 1 << 20)) {
                while (done < ctLen) {
                    // Reads are capped at ctLen so the trailing tag is never fed to the cipher. An
                    // early end of file means the backup was truncated.
                    int n = in.read(buf, 0, (int) Math.min(buf.length, ctLen - done));
                    if (n <= 0) throw new DriveUtil.DriveException("backup-damaged");
                    done += n;
                    byte[] chunk = dec.update(buf, 0, n);
                    out.write(chunk);
                    written += chunk.length;
                }
                byte[] fin = dec.doFinal();
                out.write(fin);
                written += fin.length;
            }
            // The plaintext is already on disk at this point. A tag mismatch throws, and the
            // finally block then deletes it.
            byte[] tag = new byte[16];
            if (readFully(in, tag, 0, 16) != 16 || !MessageDigest.isEqual(tag, dec.tag()))
                throw new DriveUtil.DriveException("backup-damaged");
            // A plainSize of 0 or a missing one skips the length check. Otherwise the decrypted
            // byte count must match the header exactly.
            long ps = h.optLong("plainSize", 0);
            if (ps != 0 && written != ps) throw new DriveUtil.DriveException("backup-damaged");
            res.header = h;
            res.dek = dek;
            res.plainSize = written;
            ok = true;
            return res;
        }  catch (DriveUtil.DriveException e) { throw e; }
        catch (OutOfMemoryError e) { throw new DriveUtil.DriveException("no-memory"); }
        catch (Exception e) { throw new DriveUtil.DriveException("backup-damaged", 0, String.valueOf(e.getMessage())); }
        finally { if (!ok) plain.delete(); }
    }

    /**
     * Loops until len bytes arrive or the stream ends, and returns the count. Callers compare it
     * with len to spot a short file.
     */
    private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int r = in.read(b, off + n, len - n);
            if (r <= 0) break;
            n += r;
        }
        return n;
    }

    // ---- scrypt (RFC 7914) on the JVM's SHA-256 ---------------------------

    static synchronized byte[] scrypt(byte[] pwd, byte[] salt, int n, int r, int p, int dkLen) {
        // N must be a power of two, because smix masks indices with n-1.
        if (n < 2 || (n & (n - 1)) != 0 || r < 1 || p < 1)
            throw new IllegalArgumentException("scrypt params");
        int blockBytes = r * 128, blockWords = r * 32;
        // Expands the password into p blocks of 128*r bytes with one PBKDF2 round. Example: r=8,
        // p=1 gives 1024 bytes.
        byte[] b = pbkdf2(pwd, salt, p * blockBytes);
        // v holds N states of 32*r ints, which is 128*r*N bytes; this is where the memory cost
        // comes from. x, y and xy are scratch space reused for each p.
        int[] v = new int[blockWords * n], x = new int[blockWords], y = new int[blockWords], xy = new int[16];
        // Each of the p blocks is mixed in place inside b.
        for (int i = 0; i < p; i++) smix(b, i * blockBytes, r, n, v, x, y, xy);
        // The final key is a second single-round PBKDF2 that uses the mixed blocks as salt.
        return pbkdf2(pwd, b, dkLen);
    }

    /**
     * Loads one block as little-endian words, mixes it, and writes the result back to the same
     * place in b.
     */
    private static void smix(byte[] b, int off, int r, int n, int[] v, int[] x, int[] y, int[] xy) {
        // last is the first word of the final 64-byte sub-block; for r=8 it is word 240.
        int blockWords = r * 32, last = (r * 2 - 1) * 16;
        for (int i = 0; i < blockWords; i++) x[i] = readLe(b, off + i * 4);
        // cur and next swap after every blockMix, so no state is copied between steps.
        int[] cur = x, next = y;
        for (int i = 0; i < n; i++) {
            System.arraycopy(cur, 0, v, i * blockWords, blockWords);
            blockMix(cur, next, xy, r);
            int[] t = next; next = cur; cur = t;
        }
        for (int i = 0; i < n; i++) {
            // The next index comes from that word masked by n-1, which is why n must be a power of
            // two.
            int j = (cur[last] & (n - 1)) * blockWords;
            for (int k = 0; k < blockWords; k++) cur[k] ^= v[j + k];
            blockMix(cur, next, xy, r);
            int[] t = next; next = cur; cur = t;
        }
        // After both loops cur holds the result, whichever scratch array that is.
        for (int i = 0; i < blockWords; i++) putLe(b, off + i * 4, cur[i]);
    }

    /**
     * X starts as the last 16-word sub-block. Each sub-block is XORed into X, then X goes through
     * salsa8 and is stored.
     */
    private static void blockMix(int[] in, int[] out, int[] xy, int r) {
        System.arraycopy(in, (r * 2 - 1) * 16, xy, 0, 16);
        for (int i = 0; i < r * 2; i++) {
            for (int k = 0; k < 16; k++) xy[k] ^= in[i * 16 + k];
            salsa8(xy);
            // Even-indexed results fill the first half and odd-indexed ones the second half.
            // Example: r=8, i=3 lands at (1+8)*16 = word 144.
            System.arraycopy(xy, 0, out, ((i & 1) == 0 ? (i >> 1) : ((i >> 1) + r)) * 16, 16);
        }
    }

    /**
     * Works on 16 words in place, with the input added back at the end.
     */
    private static void salsa8(int[] b) {
        int x0 = b[0], x1 = b[1], x2 = b[2], x3 = b[3], x4 = b[4], x5 = b[5], x6 = b[6], x7 = b[7],
            x8 = b[8], x9 = b[9], x10 = b[10], x11 = b[11], x12 = b[12], x13 = b[13], x14 = b[14], x15 = b[15];
        // Four double rounds, first columns and then rows, make eight rounds in total.
        for (int i = 0; i < 4; i++) {
            x4 ^= Integer.rotateLeft(x0 + x12, 7); x8 ^= Integer.rotateLeft(x4 + x0, 9);
            x12 ^= Integer.rotateLeft(x8 + x4, 13); x0 ^= Integer.rotateLeft(x12 + x8, 18);
            x9 ^= Integer.rotateLeft(x5 + x1, 7); x13 ^= Integer.rotateLeft(x9 + x5, 9);
            x1 ^= Integer.rotateLeft(x13 + x9, 13); x5 ^= Integer.rotateLeft(x1 + x13, 18);
            x14 ^= Integer.rotateLeft(x10 + x6, 7); x2 ^= Integer.rotateLeft(x14 + x10, 9);
            x6 ^= Integer.rotateLeft(x2 + x14, 13); x10 ^= Integer.rotateLeft(x6 + x2, 18);
            x3 ^= Integer.rotateLeft(x15 + x11, 7); x7 ^= Integer.rotateLeft(x3 + x15, 9);
            x11 ^= Integer.rotateLeft(x7 + x3, 13); x15 ^= Integer.rotateLeft(x11 + x7, 18);
            x1 ^= Integer.rotateLeft(x0 + x3, 7); x2 ^= Integer.rotateLeft(x1 + x0, 9);
            x3 ^= Integer.rotateLeft(x2 + x1, 13); x0 ^= Integer.rotateLeft(x3 + x2, 18);
            x6 ^= Integer.rotateLeft(x5 + x4, 7); x7 ^= Integer.rotateLeft(x6 + x5, 9);
            x4 ^= Integer.rotateLeft(x7 + x6, 13); x5 ^= Integer.rotateLeft(x4 + x7, 18);
            x11 ^= Integer.rotateLeft(x10 + x9, 7); x8 ^= Integer.rotateLeft(x11 + x10, 9);
            x9 ^= Integer.rotateLeft(x8 + x11, 13); x10 ^= Integer.rotateLeft(x9 + x8, 18);
            x12 ^= Integer.rotateLeft(x15 + x14, 7); x13 ^= Integer.rotateLeft(x12 + x15, 9);
            x14 ^= Integer.rotateLeft(x13 + x12, 13); x15 ^= Integer.rotateLeft(x14 + x13, 18);
        }
        // Adds the mixed words to the original input, modulo 2^32.
        b[0] += x0; b[1] += x1; b[2] += x2; b[3] += x3; b[4] += x4; b[5] += x5; b[6] += x6; b[7] += x7;
        b[8] += x8; b[9] += x9; b[10] += x10; b[11] += x11; b[12] += x12; b[13] += x13; b[14] += x14; b[15] += x15;
    }

    /**
     * Each 32-byte block is HMAC(pwd, salt || big-endian block counter starting at 1), and the
     * last block is truncated. Example: dkLen=64 takes counters 1 and 2.
     */
    private static byte[] pbkdf2(byte[] pwd, byte[] salt, int dkLen) { // PBKDF2-HMAC-SHA256, c=1
        byte[] out = new byte[dkLen];
        int off = 0;
        for (int i = 1; off < dkLen; i++, off += 32) {
            byte[] t = hmac(pwd, salt, new byte[] {(byte) (i >>> 24), (byte) (i >>> 16),
                    (byte) (i >>> 8), (byte) i});
            System.arraycopy(t, 0, out, off, Math.min(32, dkLen - off));
        }
        return out;
    }

    /**
     * Computes HMAC-SHA256(key, a || b) without a Mac object, so salt and counter need not be
     * joined first.
     */
    private static byte[] hmac(byte[] key, byte[] a, byte[] b) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // A key longer than the 64-byte block is hashed first; any key is then zero-padded to
            // 64 bytes.
            byte[] k = Arrays.copyOf(key.length > 64 ? md.digest(key) : key, 64);
            byte[] ipad = new byte[64], opad = new byte[64];
            for (int i = 0; i < 64; i++) { ipad[i] = (byte) (k[i] ^ 0x36); opad[i] = (byte) (k[i] ^ 0x5c); }
            // Inner hash = H(ipad || a || b), outer hash = H(opad || inner). digest() resets md,
            // so the outer hash starts fresh.
            md.reset();
            md.update(ipad); md.update(a); md.update(b);
            byte[] inner = md.digest();
            md.update(opad); md.update(inner);
            return md.digest();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Little-endian 32-bit read, used for the header length and the scrypt words.
     */
    private static int readLe(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
    }

    /**
     * Little-endian 32-bit write, the inverse of readLe.
     */
    private static void putLe(byte[] b, int i, int v) {
        b[i] = (byte) v; b[i + 1] = (byte) (v >>> 8); b[i + 2] = (byte) (v >>> 16); b[i + 3] = (byte) (v >>> 24);
    }

    // ---- self-checks (run once per process once they pass) ----

    static void ensureSelfTest() throws DriveUtil.DriveException {
        // Unlocked fast path; once the test has passed, later calls cost one volatile read.
        if (selfOk) return;
        // Checked again under the lock, so concurrent first callers run the test only once.
        synchronized (DriveCrypto.class) {
            if (selfOk) return;
            try {
                if (!scryptVectorSmall() || !gcmMatchesPlatform())
                    throw new DriveUtil.DriveException("crypto-selftest");
            } catch (DriveUtil.DriveException e) { throw e; }
            catch (Exception e) { throw new DriveUtil.DriveException("crypto-selftest"); }
            // Set only on success; after a failure the next call runs the tests again.
            selfOk = true;
        }
    }

    /**
     * Runs scrypt with N=16, r=1, p=1, an empty password, an empty salt and 64 output bytes, and
     * compares the hex result with a fixed expected value.
     */
    static boolean scryptVectorSmall() {
        return ("77d6576238657b203b19ca42c18a0497f16b4844e3074ae8dfdffa3fede21442"
                + "fcd0069ded0948f8326a753a0fc81f17e8d3e0fb2e0d3628cf35e20c38d18906")
                .equals(DriveUtil.hex(scrypt(new byte[0], new byte[0], 16, 1, 1, 64)));
    }

    /**
     * A heavier scrypt check (N=1024, r=8, p=16) against a fixed expected value; its table alone
     * needs 128*8*1024 bytes = 1 MiB.
     */
    static boolean scryptVectorNaCl() {
        return ("fdbabe1c9d3472007856e7190d01e9fe7c6ad7cbc8237830e77376634b373162"
                + "2eaf30d92e22a3886ff109279d9830dac727afb94a83ee6d8360cbdfa2cc0640")
                .equals(DriveUtil.hex(scrypt("password".getBytes(StandardCharsets.US_ASCII),
                        "NaCl".getBytes(StandardCharsets.US_ASCII), 1024, 8, 16, 64)));
    }

    /** True when the streaming Gcm matches the platform AES/GCM byte for byte, and decrypting
     *  across chunk boundaries yields the plaintext and the same tag. */
    static boolean gcmMatchesPlatform() throws Exception {
        // Random key, nonce and AAD. The 77-byte AAD and 5003-byte plaintext aren't multiples of
        // 16, so padding and partial blocks get exercised.
        byte[] key = random(32), iv = random(12), aad = random(77), pt = random(5003);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(aad);
        byte[] want = c.doFinal(pt);
        Gcm enc = new Gcm(key, iv, aad, true);
        ByteArrayOutputStream ct = new ByteArrayOutputStream();
        // Chunk sizes cycle to straddle 16-byte boundaries. Example: 1+15+16+17+1000+33 = 1082, so
        // the last chunk is min(4000, 3921) = 3921.
        int[] chunks = {1, 15, 16, 17, 1000, 33, 4000};
        for (int i = 0, ci = 0; i < pt.length; ci++) {
            int len = Math.min(chunks[ci % chunks.length], pt.length - i);
            ct.write(enc.update(pt, i, len));
            i += len;
        }
        ct.write(enc.doFinal());
        ct.write(enc.tag());
        // The output must equal the platform's ciphertext-plus-tag byte for byte.
        if (!Arrays.equals(ct.toByteArray(), want)) return false;
        Gcm dec = new Gcm(key, iv, aad, false);
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        // A split at 2500, which is 156*16 + 4, leaves a partial GHASH block for the next call to
        // carry over.
        back.write(dec.update(want, 0, 2500));
        back.write(dec.update(want, 2500, pt.length - 2500));
        back.write(dec.doFinal());
        return Arrays.equals(back.toByteArray(), pt)
                && Arrays.equals(dec.tag(), Arrays.copyOfRange(want, pt.length, want.length));
    }

    // ---- big-endian 64-bit helpers --

    private static long be64(byte[] b, int off) {
        // Big-endian 64-bit read, the byte order GHASH uses.
        long v = 0;
        for (int i = 0; i < 8; i++) v = (v << 8) | (b[off + i] & 0xff);
        return v;
    }

    /**
     * Big-endian 64-bit write, the inverse of be64.
     */
    private static void put64(byte[] b, int off, long v) {
        for (int i = 7; i >= 0; i--) { b[off + i] = (byte) v; v >>>= 8; }
    }

    /** GHASH using 4-bit multiplication tables. */
    private static final class Ghash {
        /**
         * Reduction terms indexed by the four bits shifted out when Z moves right by a nibble.
         */
        private static final long[] LAST4 = {
            0x0000, 0x1c20, 0x3840, 0x2460, 0x7080, 0x6ca0, 0x48c0, 0x54e0,
            0xe100, 0xfd20, 0xd940, 0xc560, 0x9180, 0x8da0, 0xa9c0, 0xb5e0
        };
        /**
         * th/tl are the high and low 64-bit halves of H times each 4-bit value; entry 0 stays
         * zero.
         */
        private final long[] tl = new long[16], th = new long[16];
        private final byte[] part = new byte[16], x = new byte[16];
        /**
         * yh/yl hold the running hash Y. aadLen and ctLen count bytes for the final length block.
         */
        private long yh, yl, aadLen, ctLen;
        private int plen;

        /**
         * Fills entries 8, 4, 2 and 1 by shifting H one bit right with reduction, then fills every
         * other entry as the XOR of the ones whose bits it contains.
         */
        Ghash(byte[] h) {
            long vh = be64(h, 0), vl = be64(h, 8);
            tl[8] = vl; th[8] = vh;
            // Each step multiplies by x in GCM's bit-reflected order; a 1 bit shifted out adds the
            // reduction constant at the top.
            for (int i = 4; i > 0; i >>= 1) {
                long t = (vl & 1L) == 0 ? 0 : 0xe100000000000000L;
                vl = (vh << 63) | (vl >>> 1);
                vh = (vh >>> 1) ^ t;
                tl[i] = vl; th[i] = vh;
            }
            // Example: entry 5 = entry 4 XOR entry 1, and entry 13 = entry 8 XOR entry 5.
            for (int i = 2; i <= 8; i *= 2) {
                vh = th[i]; vl = tl[i];
                for (int j = 1; j < i; j++) { th[i + j] = vh ^ th[j]; tl[i + j] = vl ^ tl[j]; }
            }
        }

        /**
         * Computes x·H one nibble at a time, starting from the last byte's low nibble, and stores
         * the product as the new Y.
         */
        private void mult() {
            int w = x[15] & 15;
            long zh = th[w], zl = tl[w];
            for (int i = 15; i >= 0; i--) {
                w = x[i] & 15;
                // For every nibble after the first, Z shifts right 4 bits, the dropped bits are
                // folded back through LAST4, and the nibble's table entry is XORed in.
                if (i != 15) { int r = (int) (zl & 15); zl = (zh << 60) | (zl >>> 4); zh = (zh >>> 4) ^ (LAST4[r] << 48) ^ th[w]; zl ^= tl[w]; }
                w = (x[i] >> 4) & 15;
                int rem = (int) (zl & 15);
                zl = (zh << 60) | (zl >>> 4); zh = (zh >>> 4) ^ (LAST4[rem] << 48) ^ th[w]; zl ^= tl[w];
            }
            yh = zh; yl = zl;
        }

        /**
         * One GHASH step: Y = (Y XOR the 16 bytes at o)·H.
         */
        private void block(byte[] b, int o) { put64(x, 0, be64(b, o) ^ yh); put64(x, 8, be64(b, o + 8) ^ yl); mult(); }

        /**
         * Fills a pending partial block first, then hashes whole blocks directly and keeps any
         * tail in part for the next call.
         */
        private void update(byte[] b, int o, int l) {
            if (plen > 0) {
                int m = Math.min(16 - plen, l);
                System.arraycopy(b, o, part, plen, m);
                if ((plen += m) == 16) { block(part, 0); plen = 0; }
                o += m; l -= m;
            }
            while (l >= 16) { block(b, o); o += 16; l -= 16; }
            if (l > 0) { System.arraycopy(b, o, part, 0, l); plen = l; }
        }

        /**
         * Zero-fills and hashes a pending partial block; does nothing when the data ended on a
         * block boundary.
         */
        private void pad() { if (plen > 0) { Arrays.fill(part, plen, 16, (byte) 0); block(part, 0); plen = 0; } }

        /**
         * Padding right after the AAD makes the ciphertext start on a fresh block, so aad must be
         * called once, before any ct.
         */
        void aad(byte[] a) { update(a, 0, a.length); aadLen += a.length; pad(); }

        /**
         * Ciphertext isn't padded per call; only finish pads its end.
         */
        void ct(byte[] b, int o, int l) { update(b, o, l); ctLen += l; }

        /**
         * Pads the ciphertext, then hashes a block holding the AAD and ciphertext lengths in bits,
         * each as a 64-bit big-endian value.
         */
        byte[] finish() {
            pad();
            byte[] len = new byte[16];
            put64(len, 0, aadLen * 8);
            put64(len, 8, ctLen * 8);
            block(len, 0);
            byte[] tag = new byte[16];
            put64(tag, 0, yh);
            put64(tag, 8, yl);
            return tag;
        }
    }
}
