/*
 * Runs encrypted backups of the app's data to the signed-in account's Drive and restores them; the
 * assets call handle(op, body), which opens a drive session, checks the target connection and
 * dispatches through handleSession to ops such as arm, upload, fetch, pw-sync and key-acct, always
 * answering JSON text with ok or error. A backup flows arm → takeArmed → streamClosed → upload,
 * which encrypts, uploads, verifies, commits by setting state=ok and prunes. A restore flows fetch
 * → takeRestore, and restore-lock or mark-synced then accept only the fetched* fields. Per-account
 * key and state files are guarded by the auth monitor, then stLock.
 */
package com.bratalin.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The Drive backup engine: the encrypted backup store, the key manager, the backup state
 * and every drive op the assets forward through handle().
 *
 * The operations never throw out of handle(): every failure comes back as
 * `err(code)` data with a stable code.
 *
 * Debug builds may read a JSON seed (qa-drive.json in the private files dir) that overrides
 * some values and enables the "qa-*" ops.
 */
final class DriveBackup {

    // File name of the account-key file in the Drive folder.
    private static final String KEY_NAME = "רישומט - מפתח הגיבויים (לא למחוק).key";
    /**
     * Backup kinds accepted from the assets' body; backupUpload and the fail op record any other
     * value as "manual", and side-saves always use "side".
     */
    private static final Set<String> KINDS =
        new HashSet<>(Arrays.asList("auto", "manual", "close", "first", "password-change", "finish", "side"));

    /**
     * One instance per process, built from the application context so no Activity is held; every
     * caller then shares the same caches, locks and the running flag.
     */
    private static DriveBackup inst;
    /**
     * The static monitor keeps two first callers from building two instances with separate key
     * caches and state locks.
     */
    static synchronized DriveBackup get(Context ctx) {
        if (inst == null) inst = new DriveBackup(ctx.getApplicationContext());
        return inst;
    }

    private final Context ctx;
    /**
     * Shared with the rest of the app: its monitor is the outer lock for state and key writes,
     * accountKey() names the per-account directory, and connection() identifies which client
     * session an op, armed zip or staged restore belongs to.
     */
    final DriveAuth auth;
    /**
     * Copied from auth, so both parts agree on whether the seed file and the qa-* ops are
     * honoured.
     */
    private final boolean debug;
    // Seed-only values. Outside debug builds the JSON object is empty and every accessor
    // uses its normal fallback.
    private final JSONObject qa;
    /**
     * Stored in the folder's "bratalin" appProperty and spliced into the folder query; the
     * constructor accepts only 1-20 characters of lowercase letters, digits or hyphen, otherwise
     * the value is "backups".
     */
    private final String folderProp;         // backups | a debug folder tag
    private final String folderName;

    // State-file lock and live-operation counter.
    private final Object stLock = new Object();
    /**
     * Counts handle() calls in flight, incremented before the drive session opens and decremented
     * in its finally; wipeLocal refuses while it is above zero.
     */
    private int activeOperations;

    // Account-local key cache and folder cache.
    private String keyOwner = "";
    /**
     * Cached key of keyOwner's account; keyLoaded true with keyMem null means the key file was
     * checked and is absent, so loadKey does not touch the disk again.
     */
    private DriveCrypto.Key keyMem;
    private boolean keyLoaded;
    private final Object folderLock = new Object();
    /**
     * -1 before any lookup, so the first folderId() call never matches a real account session.
     */
    private long folderAccount = -1;
    private String folderCache;

    // The backup this device itself fetched last. restore-lock and mark-synced trust only
    // these values, never a file id echoed back by the assets.
    private String fetchedConnection = "", fetchedId = "", fetchedSha = "", fetchedMd5 = "";
    /**
     * -1 when the fetched file's metadata carried no size; mark-synced copies it into
     * restoredFrom.
     */
    private long fetchedSize;

    /**
     * Private: only get() constructs, so the seed is read and the temp directories are cleared
     * once per process.
     */
    private DriveBackup(Context c) {
        ctx = c;
        auth = new DriveAuth(c);
        debug = auth.debug;
        JSONObject q = new JSONObject();
        if (debug) {
            File f = new File(c.getFilesDir(), "qa-drive.json"); // staged seed in the private dir
            // The seed read is capped at 65536 bytes; a missing, oversized or malformed seed
            // leaves q empty, which behaves exactly like having no seed.
            try { if (f.exists()) q = new JSONObject(new String(DriveUtil.readFile(f, 65536), StandardCharsets.UTF_8)); }
            catch (Exception ignored) {}
        }
        qa = q;
        String fp = debug ? qa.optString("folderProp") : "";
        // Example: seed folderProp "t1" gives folder tag "t1"; "T1", "" or 21 characters all fall
        // back to "backups".
        folderProp = fp.matches("[a-z0-9-]{1,20}") ? fp : "backups";
        // A non-default tag also changes the visible folder name by appending the tag, so a debug
        // folder can be told apart in Drive as well as by its property.
        folderName = "רישומט - גיבויים" + ("backups".equals(folderProp) ? "" : " (ניסוי " + folderProp + ")");
        // Leftovers of an earlier run (zip/.rshm temp files, restore buffers) are dropped at start.
        clean(tmp());
        clean(restoreDir());
    }

    // The debug seed may override a few values; without a seed the caller's fallback is returned.
    private long qaNum(String k, long def) {
        // optLong falls back to def when the seeded value is not numeric; outside debug the seed
        // is ignored even if qa were populated.
        return debug && qa.has(k) ? qa.optLong(k, def) : def;
    }

    /**
     * Example without a seed: keep 5, chunk 8192 × 1024 = 8,388,608 bytes, minIntervalMs
     * 10,800,000, retryMs 900,000, checkMs 60,000, noAuto false. A debug seed keep of 1 yields
     * max(2, 1) = 2; outside debug a seed cannot go below 5. Any JSON failure returns an empty
     * object, so callers read defaults through optInt/optLong.
     */
    JSONObject cfg() {
        try {
            return new JSONObject()
                // The floor is 5; the debug seed may lower it to 2.
                .put("keep", Math.max(debug ? 2L : 5L, qaNum("keep", 5L)))
                // 8 MB chunks = a multiple of 256 KiB, as the resumable protocol requires.
                .put("chunk", qaNum("chunkKb", 8192) * 1024L)
                // Three hours between automatic backups; failures retry after 15 min.
                .put("minIntervalMs", qaNum("minIntervalS", 10800) * 1000L)
                .put("retryMs", qaNum("retryS", 15 * 60) * 1000L)
                .put("checkMs", qaNum("checkS", 60) * 1000L)
                .put("noAuto", debug && qa.optBoolean("noAuto"));
        } catch (Exception e) { return new JSONObject(); }
    }

    // ---------- local store files ----------
    private File tmp()        { return new File(ctx.getFilesDir(), "drive-tmp"); }
    /**
     * Holds downloaded .rshm copies and decrypted restore zips, keyed by a random token;
     * fetchBackup clears it before each new restore.
     */
    private File restoreDir() { return new File(ctx.getFilesDir(), "drive-restore"); }
    // Key and state live under a directory named by the account key, so another account
    // never inherits them.
    private File accountDir() { return new File(new File(ctx.getFilesDir(), "drive-accounts"), auth.accountKey()); }
    /**
     * Written through DriveStore rather than as a plain file; saveKey and loadKey are its only
     * writer and reader.
     */
    private File keyFile()    { return new File(accountDir(), "backup-key.bin"); }
    /**
     * Plain JSON written by patchState via a .tmp sibling and a rename.
     */
    private File stateFile()  { return new File(accountDir(), "backup-state.json"); }
    /**
     * listFiles() returns null for a missing directory, so cleaning a directory that was never
     * created is a no-op; subdirectories are not descended into.
     */
    private static void clean(File dir) { File[] fs = dir.listFiles(); if (fs != null) for (File f : fs) f.delete(); }

    // Every state read/write holds the auth monitor first, then stLock.
    JSONObject readState() {
        // Java monitors are reentrant, so patchState can call readState while already holding both
        // locks; any new code taking stLock must take the auth monitor first or risk a deadlock
        // with these paths.
        synchronized (auth) { synchronized (stLock) {
            // Without a verified account there is no directory to read, so the state is empty
            // rather than an error; the same holds for an account that has never saved state.
            if (auth.accountKey().isEmpty() || !stateFile().exists()) return new JSONObject();
            // Reads at most 1 MiB; the IllegalStateException surfaces to the assets as
            // err("state-unreadable") through handleSession's catch.
            try { return new JSONObject(new String(DriveUtil.readFile(stateFile(), 1 << 20), StandardCharsets.UTF_8)); }
            catch (Exception e) { throw new IllegalStateException("state-unreadable"); } // a damaged file is not an empty state
        }}
    }

    // Merges the patch into the account's state (JSONObject.NULL removes a key) and writes it.
    JSONObject patchState(JSONObject patch) throws Exception {
        synchronized (auth) { synchronized (stLock) {
            // The session is checked inside the auth monitor, so no write happens for a session
            // that ended while the op was running.
            auth.assertSession();
            // An empty patch is how status reads; it succeeds without an account and returns an
            // empty state, while any real change without a verified account fails.
            if (auth.accountKey().isEmpty()) {
                if (patch.length() > 0) throw new DriveUtil.DriveException("identity-unverified");
                return new JSONObject();
            }
            accountDir().mkdirs();
            JSONObject s = readState();
            Iterator<String> i = patch.keys();
            while (i.hasNext()) { String k = i.next(); Object v = patch.get(k); if (v == JSONObject.NULL) s.remove(k); else s.put(k, v); }
            // The device id is made once, as "and-" plus 6 hex digits from 3 random bytes, and
            // then persists; listBackups compares it with each backup's device property to set
            // thisDevice.
            if (s.optString("device").isEmpty()) s.put("device", "and-" + DriveUtil.hex(DriveCrypto.random(3)));
            // Defaults repaired on every write, including the empty patch from the status op:
            // automatic backups on, backups disabled until enable.
            if (!s.has("auto")) s.put("auto", true);
            if (!s.has("enabled")) s.put("enabled", false);
            // Write a temp file and rename it, so a crash never leaves a cut state file.
            File f = stateFile(), t = new File(f.getPath() + ".tmp");
            // Indentation 1 only affects readability; readState parses either form.
            try (FileOutputStream o = new FileOutputStream(t)) { o.write(s.toString(1).getBytes(StandardCharsets.UTF_8)); }
            // On a failed rename the old state file stays as it was and the op reports
            // state-write.
            if (!t.renameTo(f)) throw new DriveUtil.DriveException("state-write");
            return s;
        }}
    }

    /**
     * Synchronized on this, unlike readState; callers get null for no key, and an
     * IllegalStateException("key-unreadable") for a key file that exists but cannot be parsed.
     */
    synchronized DriveCrypto.Key loadKey() {
        // An account switch drops the cached key before anything else, so one account's key is
        // never returned under another account.
        if (!keyOwner.equals(auth.accountKey())) { keyLoaded = false; keyMem = null; keyOwner = auth.accountKey(); }
        if (auth.accountKey().isEmpty()) return null; // no verified account: no key
        if (keyLoaded) return keyMem;
        // Set before the read so a missing file is cached as "no key"; the failure paths below
        // reset it so the next call retries the disk.
        keyLoaded = true; keyMem = null;
        try {
            if (keyFile().exists()) keyMem = DriveCrypto.Key.fromJson(new JSONObject(
                new String(DriveStore.read(keyFile()), StandardCharsets.UTF_8)));
        } catch (Exception e) { keyLoaded = false; throw new IllegalStateException("key-unreadable"); }
        // Key.fromJson returning null for an existing file counts as damage, not as "no key", so
        // pw-sync never silently replaces a key it could not read.
        if (keyFile().exists() && keyMem == null) { keyLoaded = false; throw new IllegalStateException("key-unreadable"); }
        return keyMem;
    }
    /**
     * Lock order here is this, then auth; keep that order when adding code that holds both.
     */
    private synchronized void saveKey(DriveCrypto.Key k) throws DriveUtil.DriveException {
        synchronized (auth) {
            auth.assertSession();
            if (auth.accountKey().isEmpty()) throw new DriveUtil.DriveException("identity-unverified");
            accountDir().mkdirs();
            // A storage failure maps to no-secure-storage and leaves keyMem untouched, so the
            // in-memory key and the file never disagree.
            try { DriveStore.write(keyFile(), k.toJson().toString().getBytes(StandardCharsets.UTF_8)); }
            // No fallback: a key is never kept in plaintext.
            catch (Exception e) { throw new DriveUtil.DriveException("no-secure-storage"); }
            // Recording the owner keeps the next loadKey from treating the just-saved key as
            // another account's and discarding it.
            keyOwner = auth.accountKey();
        }
        // The cache is updated only after the write succeeded.
        keyMem = k; keyLoaded = true;
    }

    // The effective key factor, or "" without a key.
    private static String kwOf(DriveCrypto.Key k) { return k == null ? "" : k.kwEff(); }

    // ---------- why is this password unusable ----------
    static String pwProblem(String pw) {
        // Returns "" when usable; otherwise a reason that pwSync prefixes with "password-", e.g.
        // "password-too-short".
        if (pw == null) return "missing";
        // NFC first, so a composed and a decomposed spelling of the same text are judged and later
        // wrapped identically.
        String p = DriveCrypto.nfc(pw);
        // Counts code points, not UTF-16 units: "short1" has 6 and is too short, while "אבגדהוזח"
        // has 8 and passes.
        if (p.codePointCount(0, p.length()) < 8) return "too-short";
        // The upper bound counts UTF-16 units, after the 8-code-point minimum.
        if (p.length() > 200) return "too-long";
        boolean same = true;
        // Loop stops at the first differing character; "11111111" keeps same true and is too
        // simple.
        for (int i = 1; i < p.length() && same; i++) if (p.charAt(i) != p.charAt(0)) same = false;
        // A password found inside either digit run is too simple: "12345678" is inside the
        // ascending run, "87654321" inside the descending one, while "1234567a" passes.
        if (same || "0123456789012345678901234567890".contains(p) || "9876543210987654321098765432109".contains(p))
            return "too-simple";
        return "";
    }

    // ---------- password-sync ----------
    // Rewraps the current key only when the password is proven right by unwrapping the
    // current wrap; otherwise a fresh key is made.
    private JSONObject pwSync(JSONObject v) throws Exception {
        // Only a JSON string counts; a number, object or absent pw is treated as missing.
        String pw = v.has("pw") && v.get("pw") instanceof String ? v.getString("pw") : null;
        String tag = v.optString("tag");
        String p = pwProblem(pw);
        if (!p.isEmpty()) return DriveUtil.err("password-" + p);
        // The tag must be exactly 64 lowercase hex digits; it is stored on the key and shown as
        // pwTag by publicState.
        if (!tag.matches("[0-9a-f]{64}")) return DriveUtil.err("bad-tag");
        DriveCrypto.Key k = loadKey();
        String kw = kwOf(k);
        // Only keys sealed by a password (pw or legacy) and holding a wrap can be proven; an acct
        // key or no key always goes to rotation below.
        if (k != null && ("pw".equals(kw) || "legacy".equals(kw)) && k.wrap != null) {
            boolean proven = false;
            // Proof means unwrapping the stored wrap with this password yields exactly the key's
            // DEK.
            try { proven = Arrays.equals(
                DriveCrypto.unwrap(k.kdf, k.wrap, pw), k.dek); }
            catch (DriveUtil.DriveException e) { if (!"wrong-password".equals(e.code)) throw e; }
            if (proven) {
                // A legacy key is relabelled pw and given the new tag; the existing wrap already
                // opens with this password, so it is kept.
                k = DriveCrypto.Key.fromJson(k.toJson());
                k.kw = "pw"; k.tag = tag;
                saveKey(k); // a failed save keeps the old key
                return new JSONObject().put("ok", true).put("rotated", false);
            }
        }
        // Example: key kw "acct" and password "long-enough-pass" skip the proof and reach here,
        // producing a new pw key wrapped under that password, with rotated true and cleanupAcct
        // set.
        DriveCrypto.Key nk = DriveCrypto.nextKey(k);
        nk.kw = "pw"; nk.tag = tag; nk.passwordSetAt = DriveUtil.iso(System.currentTimeMillis());
        DriveCrypto.wrap(nk, pw);
        saveKey(nk);
        // Leaving the account factor: the account-key files are cleaned up after the next backup.
        if ("acct".equals(kw)) patchState(new JSONObject().put("cleanupAcct", true));
        return new JSONObject().put("ok", true).put("rotated", true);
    }

    // ---------- key-acct: enter the no-password policy ----------
    private JSONObject keyAcct() throws Exception {
        DriveCrypto.Key k = loadKey();
        if (!"acct".equals(kwOf(k))) {
            DriveCrypto.Key nk = DriveCrypto.nextKey(k);
            // acctPending stays true until ensureAcctKeyFile has confirmed a readable key file in
            // Drive.
            nk.kw = "acct"; nk.acctPending = true;
            saveKey(nk);
            // Entering acct means bare key files are wanted again, so a pending cleanup from an
            // earlier password switch is cancelled.
            patchState(new JSONObject().put("cleanupAcct", JSONObject.NULL));
        }
        boolean uploaded = false; String err = "";
        // Offline or a failed upload still answers ok: the local key is saved, and uploaded/error
        // tell the assets whether the key file exists yet.
        if (auth.connected()) try { ensureAcctKeyFile(); uploaded = true; }
            catch (DriveUtil.DriveException e) { err = e.code; }
        return new JSONObject().put("ok", true).put("uploaded", uploaded).put("error", err).put("state", publicState(null));
    }

    // ---------- Drive folder + listing ----------
    // The account's own backup folder: exists, carries our property, is a folder, is owned
    // by the account and is not shared.
    private String verifyFolder(String folderId) throws Exception {
        JSONObject f = auth.driveJson("GET", "/files/" + DriveUtil.enc(folderId)
            + "?fields=id,mimeType,ownedByMe,shared,trashed,appProperties", null);
        JSONObject p = f.optJSONObject("appProperties");
        // The id comparison rejects a response describing some other file than the one asked for.
        if (!folderId.equals(f.optString("id")) || f.optBoolean("trashed") || !"application/vnd.google-apps.folder".equals(f.optString("mimeType"))
            || p == null || !folderProp.equals(p.optString("bratalin"))) throw new DriveUtil.DriveException("bad-response");
        if (!f.optBoolean("ownedByMe")) throw new DriveUtil.DriveException("folder-not-owned");
        if (f.optBoolean("shared")) throw new DriveUtil.DriveException("folder-shared");
        return folderId;
    }
    /**
     * The cache hit requires the same accountSession() as when the folder was found; otherwise the
     * lookup runs again.
     */
    private String folderId() throws Exception {
        synchronized (folderLock) {
            // The cache is bound to the account session it was found under.
            long account = auth.accountSession();
            String cache = folderCache;
            if (cache != null && folderAccount == account) return cache;
            // Matches by the folderProp appProperty rather than the name, so renaming the folder
            // in Drive does not break lookups.
            String q = "mimeType = 'application/vnd.google-apps.folder' and trashed = false and appProperties has "
                + "{ key='bratalin' and value='" + folderProp + "' }";
            // allFiles walks every page of 100, so a later owned folder cannot hide behind the
            // first page.
            JSONArray fs = allFiles("/files?spaces=drive&pageSize=100&fields=" + DriveUtil.enc("nextPageToken,files(id,ownedByMe,shared)")
                + "&q=" + DriveUtil.enc(q));
            // A response for an earlier account session must not fill the cache.
            if (account != auth.accountSession()) throw new DriveUtil.DriveException("account-changed");
            if (fs != null && fs.length() > 0) {
                // chosen ends as the last owned, unshared folder; with none, it stays the first
                // result and verifyFolder rejects it as not owned or shared. Example: [A shared, B
                // owned] picks B with candidates 1.
                JSONObject chosen = fs.getJSONObject(0);
                int candidates = 0;
                for (int index = 0; index < fs.length(); index++) {
                    JSONObject candidate = fs.getJSONObject(index);
                    if (candidate.optBoolean("ownedByMe") && !candidate.optBoolean("shared")) { candidates++; chosen = candidate; }
                }
                // Two owned folders: fail closed instead of choosing one by page order.
                if (candidates > 1) throw new DriveUtil.DriveException("multiple-backup-folders");
                String folderId = chosen.getString("id");
                String verified = verifyFolder(folderId);
                if (account != auth.accountSession()) throw new DriveUtil.DriveException("account-changed");
                folderCache = verified;
                folderAccount = account;
                return folderCache;
            }
            // No matching folder: one is created carrying the property, so the next query finds
            // it; it still passes verifyFolder before it is cached.
            JSONObject c = auth.driveJson("POST", "/files?fields=id", new JSONObject()
                .put("name", folderName).put("mimeType", "application/vnd.google-apps.folder")
                .put("appProperties", new JSONObject().put("bratalin", folderProp)));
            // Re-checked after each network call, so a response obtained under an earlier account
            // session never reaches the cache.
            if (account != auth.accountSession()) throw new DriveUtil.DriveException("account-changed");
            String verified = verifyFolder(c.getString("id"));
            if (account != auth.accountSession()) throw new DriveUtil.DriveException("account-changed");
            folderCache = verified;
            folderAccount = account;
            return folderCache;
        }
    }

    // Walks every page of a listing. A page without a `files` array, a non-string
    // nextPageToken or a repeated token is a bad response, never the end of the list.
    private JSONArray allFiles(String urlNoPage) throws Exception {
        JSONArray all = new JSONArray();
        String token = "";
        final Set<String> seen = new HashSet<>();
        do {
            JSONObject r = auth.driveJson("GET", urlNoPage + (token.isEmpty() ? "" : "&pageToken=" + DriveUtil.enc(token)), null);
            JSONArray fs = r.optJSONArray("files");
            if (fs == null) throw new DriveUtil.DriveException("bad-response");
            for (int i = 0; i < fs.length(); i++) all.put(fs.get(i));
            Object nt = r.opt("nextPageToken");
            // A present nextPageToken must be a JSON string; null or a number means a bad response
            // rather than the last page.
            if (r.has("nextPageToken") && !(nt instanceof String)) throw new DriveUtil.DriveException("bad-response");
            token = r.optString("nextPageToken");
            // Example: tokens "a", "b", "a" make the third page throw instead of looping forever.
            if (!token.isEmpty() && !seen.add(token)) throw new DriveUtil.DriveException("bad-response");
        } while (!token.isEmpty());
        return all;
    }

    // Backup entries in the folder, newest first. `includeUnfinished` also returns entries
    // that are not in state 'ok'.
    private JSONArray listBackups(boolean includeUnfinished) throws Exception {
        // folderId() may create the backup folder when none exists yet.
        String q = "'" + folderId() + "' in parents and 'me' in owners and trashed = false and appProperties has "
            + "{ key='bratalin' and value='backup' }"
            + (includeUnfinished ? "" : " and appProperties has { key='state' and value='ok' }");
        // Sorted createdTime descending, so index 0 is the newest; latestOk, latest and prune rely
        // on that order.
        JSONArray fs = allFiles("/files?spaces=drive&pageSize=200&orderBy=" + DriveUtil.enc("createdTime desc")
            + "&fields=" + DriveUtil.enc("nextPageToken,files(id,name,size,createdTime,appProperties,ownedByMe)")
            + "&q=" + DriveUtil.enc(q));
        // Without a stored device id every entry gets thisDevice false.
        String device = readState().optString("device");
        JSONArray out = new JSONArray();
        for (int i = 0; fs != null && i < fs.length(); i++) {
            JSONObject f = fs.getJSONObject(i);
            JSONObject p = f.optJSONObject("appProperties");
            // A file owned by someone else fails the whole listing.
            if (!f.optBoolean("ownedByMe")) throw new DriveUtil.DriveException("bad-response");
            if (p == null) p = new JSONObject();
            String kw = p.optString("kw");
            JSONObject o = new JSONObject()
                .put("id", f.optString("id")).put("name", f.optString("name"))
                .put("size", f.optLong("size")).put("created", f.optString("createdTime"))
                .put("state", p.optString("state"))
                .put("device", p.optString("device"))
                .put("thisDevice", !device.isEmpty() && p.optString("device").equals(device))
                .put("plainSize", p.optLong("plainSize"))
                .put("files", p.optInt("files"))
                .put("keyId", p.optString("keyId"));
            // kw is only a hint on which factor sealed the file; anything but pw/acct lists as 'legacy'.
            out.put(o.put("kw", "pw".equals(kw) || "acct".equals(kw) ? kw : "legacy")
                .put("keep", "1".equals(p.optString("keep")))
                .put("side", "1".equals(p.optString("side"))));
        }
        return out;
    }

    private long freeBytes() throws Exception {
        // The debug seed may fake the free space to exercise the drive-full path.
        if (debug && qa.has("fakeFreeBytes")) return qa.optLong("fakeFreeBytes");
        JSONObject q = auth.driveJson("GET", "/about?fields=storageQuota(limit,usage)", null)
            .optJSONObject("storageQuota");
        // Drive reports quota numbers as decimal strings; usage must be present and digits only,
        // limit may be absent but must be digits if present.
        if (q == null || !(q.opt("usage") instanceof String) || !q.optString("usage").matches("[0-9]+")
            || (q.has("limit") && (!(q.opt("limit") instanceof String) || !q.optString("limit").matches("[0-9]+"))))
            throw new DriveUtil.DriveException("bad-response");
        try {
            long usage = Long.parseLong(q.getString("usage"));
            // No limit → unlimited storage
            return q.has("limit") ? Math.max(0, Long.parseLong(q.getString("limit")) - usage) : Long.MAX_VALUE;
        } catch (Exception e) { throw new DriveUtil.DriveException("bad-response"); }
    }

    // ---------- resumable upload ----------
    // Waits before each status query of an interrupted upload session.
    private static final long[] RETRY_MS = {2000, 5000, 10000};
    private static boolean temporary(DriveUtil.DriveException e) {
        // Offline, any 5xx or 429 counts as retryable; other HTTP errors end the upload at once.
        return "offline".equals(e.code) || e.status >= 500 || e.status == 429;
    }

    // Debug-only: once failAfterChunks is seeded, the upload is cut once at that chunk and
    // the network counts as offline for cutMs.
    private boolean qaCut = false;
    private void qaMaybeCut(int chunkIndex) throws DriveUtil.DriveException {
        // Fires at the first chunk whose index is at least failAfterChunks, before that chunk is
        // sent.
        if (!debug || !qa.has("failAfterChunks") || qaCut || chunkIndex < qa.optInt("failAfterChunks")) return;
        qaCut = true;
        // Sets the shared offline deadline on DriveUtil, so the following retries see "offline"
        // until cutMs has passed.
        DriveUtil.qaOfflineUntil = System.currentTimeMillis() + qa.optLong("cutMs", 0);
        throw new DriveUtil.DriveException("offline", 0, "qa-cut");
    }

    // The confirmed end of the uploaded bytes from a 308 Range header; 0 when the header is
    // absent (nothing confirmed). A malformed range or one reaching the total is a bad response.
    private static long rangeEnd(DriveUtil.Resp r, long total) throws DriveUtil.DriveException {
        // No header means nothing was confirmed and the upload resumes at 0.
        String rg = r.header("Range");
        if (rg == null) return 0;
        if (!rg.matches("bytes=0-[0-9]+")) throw new DriveUtil.DriveException("bad-response");
        try {
            // substring(8) drops "bytes=0-"; the range is inclusive, so "bytes=0-8388607" gives
            // 8388608.
            long e = Long.parseLong(rg.substring(8)) + 1;
            // e <= 0 catches the wrap-around of Long.MAX_VALUE + 1; a 308 claiming every byte is
            // contradictory because a completed upload answers with a non-308 status.
            if (e <= 0 || e >= total) throw new DriveUtil.DriveException("bad-response");
            return e;
        } catch (NumberFormatException x) { throw new DriveUtil.DriveException("bad-response"); }
    }

    /**
     * Exactly one of the two is set: pos for a 308, done for the final answer.
     */
    private static final class Range { long pos = -1; JSONObject done; }
    // Asks the session where to continue, up to three times after 2, 5 and 10 s. A non-308
    // answer means the upload already completed; its body is returned in `done`.
    private Range resumePoint(String session, long total) throws Exception {
        DriveUtil.DriveException last = null;
        for (int a = 0; a < 3; a++) {
            // The wait comes before the probe, giving the connection time to recover first.
            Thread.sleep(RETRY_MS[a]);
            try {
                DriveUtil.Resp r = auth.drive("PUT", session, DriveUtil.map("Content-Range", "bytes */" + total), new byte[0], 0, 0, null, 308);
                Range out = new Range();
                if (r.code == 308) out.pos = rangeEnd(r, total); else out.done = r.json();
                return out;
            } catch (DriveUtil.DriveException e) {
                if (!temporary(e)) throw e;
                last = e;
            }
        }
        // After three temporary failures the last one propagates and upload()'s caller records it.
        throw last;
    }

    // Resumable upload in chunks; returns Drive's file metadata plus chunk/resume counts.
    // The answer is not proof of the upload — the caller reads the file back.
    private JSONObject upload(File f, long total, JSONObject meta) throws Exception {
        final String UP = "https://www.googleapis.com/upload/drive/v3/files";
        byte[] m = meta.toString().getBytes(StandardCharsets.UTF_8);
        // The metadata POST opens a resumable session; its Location header is the URL every chunk
        // and status query goes to.
        String session = auth.drive("POST", UP + "?uploadType=resumable&fields="
            + "id,name,size,sha256Checksum,md5Checksum,createdTime,parents,trashed,appProperties,ownedByMe", DriveUtil.map(
            "X-Upload-Content-Type", "application/octet-stream",
            "X-Upload-Content-Length", String.valueOf(total),
            "Content-Type", "application/json; charset=UTF-8"), m, 0, m.length, null).header("Location");
        // A session outside the upload endpoint is not used.
        if (session == null || !session.startsWith(UP)) throw new DriveUtil.DriveException("no-upload-session");
        long chunk = cfg().optLong("chunk");
        // The buffer never exceeds the file: a 3 MB file with 8 MB chunks allocates 3 MB.
        byte[] buf = new byte[(int) Math.min(chunk, total)];
        long pos = 0;
        int retries = 0, stall = 0, chunks = 0;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
        while (pos < total) {
            int len = (int) Math.min(chunk, total - pos);
            // Seeking to pos each time lets a resume restart from any confirmed offset, not only
            // chunk boundaries.
            raf.seek(pos); raf.readFully(buf, 0, len); // one chunk in RAM, never the whole file
            DriveUtil.Resp r;
            try {
                qaMaybeCut(chunks);
                // Example: pos 8388608, len 8388608, total 20000000 sends "bytes
                // 8388608-16777215/20000000".
                r = auth.drive("PUT", session, DriveUtil.map(
                    "Content-Type", "application/octet-stream",
                    "Content-Range", "bytes " + pos + "-" + (pos + len - 1) + "/" + total),
                    buf, 0, len, null, 308);
            } catch (DriveUtil.DriveException e) {
                // retries counts temporary failures over the whole upload; the sixth one is
                // thrown.
                if (!temporary(e) || ++retries > 5) throw e;
                // Only the session's answer decides: 308 → continue at the confirmed offset,
                // anything else → the upload completed under the lost connection.
                Range rp = resumePoint(session, total);
                if (rp.done != null) return rp.done.put("chunks", chunks).put("resumes", retries);
                // rp.pos is 0 when the session confirmed nothing, so the whole file is resent in
                // that case.
                pos = rp.pos; continue;
            }
            // Counts chunks acknowledged by Drive, not chunks sent.
            chunks++;
            // A non-308 after a PUT is the final answer with the file's metadata; backupUpload
            // still reads the file back before trusting it.
            if (r.code != 308) return r.json().put("chunks", chunks).put("resumes", retries);
            long e = rangeEnd(r, total);
            // stall is cumulative: the third 308 that does not move past pos ends the upload.
            if (e <= pos) { if (++stall > 2) throw new DriveUtil.DriveException("bad-response"); } // no endless loop on a non-advancing 308
            pos = e;
        }
        }
        // pos only takes values below total from rangeEnd or resumePoint, so the loop ends
        // normally only when total is 0.
        throw new DriveUtil.DriveException("upload-range");
    }

    // ---------- store ops ----------
    private void trash(String fileId) throws Exception {
        // Trashed, not deleted, so a pruned backup can still be recovered from Drive's trash.
        auth.driveJson("PATCH", "/files/" + DriveUtil.enc(fileId) + "?fields=id", new JSONObject().put("trashed", true));
    }
    private void setProps(String fileId, JSONObject props) throws Exception {
        // Drive merges the given keys into the file's existing appProperties, so setting state or
        // keep leaves bratalin, keyId and the others in place.
        auth.driveJson("PATCH", "/files/" + DriveUtil.enc(fileId) + "?fields=id", new JSONObject().put("appProperties", props));
    }
    /**
     * Returns the trashed names, the count of stale uploads trashed and the number kept within the
     * window.
     */
    private JSONObject prune(String newId) throws Exception {
        int keep = cfg().optInt("keep", 5);
        JSONArray all = listBackups(false);
        JSONArray everything = listBackups(true);
        JSONArray trashed = new JSONArray(); int kept = 0, n = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            // Keep-marked backups and side-saves neither count against the keep window nor get trashed.
            if (o.optBoolean("keep") || o.optBoolean("side")) continue;
            kept++;
            // newId is never trashed nor counted in n. Example, keep 5 and newest-first [new, a,
            // b, c, d, e, f]: a-d get n 1-4, e reaches 5 and is trashed, f too, leaving new plus
            // four.
            if (!o.optString("id").equals(newId) && ++n >= keep) {
                trash(o.optString("id")); trashed.put(o.optString("name"));
            }
        }
        // Unfinished uploads older than a day are trashed.
        int stale = 0;
        long now = System.currentTimeMillis();
        for (int i = 0; i < everything.length(); i++) {
            JSONObject o = everything.getJSONObject(i);
            long created = DriveUtil.parseIso(o.optString("created"));
            // Only entries not in state ok, with a parseable creation time, older than 86,400,000
            // ms; an unparseable time (0) is left alone.
            if (!"ok".equals(o.optString("state")) && created > 0 && now - created > 24L * 3600 * 1000) {
                trash(o.optString("id")); stale++;
            }
        }
        // kept also counts entries trashed in this pass, so it is capped at keep.
        return new JSONObject().put("trashed", trashed).put("staleTrashed", stale)
            .put("kept", Math.min(kept, keep));
    }

    // ---------- the account-key files in the Drive folder ----------
    // appProperties { bratalin:"key", keyId } → a device without a password can read the
    // data key from the folder.
    private JSONArray keyFiles(String keyId) throws Exception {
        String q = "'" + folderId() + "' in parents and 'me' in owners and trashed = false and appProperties has "
            + "{ key='bratalin' and value='key' }"
            + (keyId == null || keyId.isEmpty() ? "" : " and appProperties has { key='keyId' and value='" + keyId.replaceAll("[^0-9a-f]", "") + "' }");
        JSONArray fs = allFiles("/files?spaces=drive&pageSize=100&fields="
            + DriveUtil.enc("nextPageToken,files(id,appProperties)") + "&q=" + DriveUtil.enc(q));
        return fs == null ? new JSONArray() : fs;
    }
    // One key file judged by its metadata and content; null when the content is not a usable
    // key document. With `by` the DEK is sealed under another key, else it is stored bare.
    private JSONObject keyDoc(String fileId, String keyId) throws Exception {
        JSONObject meta = auth.driveJson("GET", "/files/" + DriveUtil.enc(fileId)
            + "?fields=id,parents,trashed,appProperties,ownedByMe", null);
        JSONObject mp = meta.optJSONObject("appProperties");
        // The file must be ours, untrashed, inside the backup folder, and carry bratalin=key with
        // the same keyId.
        if (!fileId.equals(meta.optString("id")) || !meta.optBoolean("ownedByMe") || meta.optBoolean("trashed")
            || !hasParent(meta, folderId()) || mp == null
            || !"key".equals(mp.optString("bratalin")) || !keyId.equals(mp.optString("keyId")))
            throw new DriveUtil.DriveException("bad-account-key");
        verifyFolder(folderId());
        JSONObject o;
        DriveUtil.Resp r = auth.drive("GET", "/files/" + DriveUtil.enc(fileId) + "?alt=media", null, null, 0, 0, null);
        // Content that is not a JSON object is skipped, not fatal.
        try { o = new JSONObject(r.text()); } catch (Exception e) { return null; }
        if (!"bratalin".equals(o.optString("app")) || !"backup-key".equals(o.optString("kind")) ||
            !keyId.equals(o.optString("keyId"))) return null;
        JSONObject by = o.optJSONObject("by");
        // A bare document is usable only if its dek decodes to exactly 32 bytes.
        if (by == null) return DriveUtil.unb64(o.optString("dek")).length == 32 ? o : null;
        // A sealed document must be complete.
        if (!by.optString("keyId").matches("[0-9a-f]{16}") || o.optString("iv").isEmpty() ||
            o.optString("ct").isEmpty() || o.optString("tag").isEmpty()) return null;
        return o;
    }
    // The DEK of a key id, or a typed reason: no-account-key / password-needed / wrong-password.
    private byte[] readAcctKey(String keyId) throws DriveUtil.DriveException {
        // Without a password: sealed files open only with a locally known key, otherwise
        // password-needed.
        return readAcctKey(keyId, null);
    }
    // A bare key file wins at once; sealed ones are opened with a known local key first,
    // then with `leadPw`.
    private byte[] readAcctKey(String keyId, String leadPw) throws DriveUtil.DriveException {
        // Ids that are not 16 lowercase hex digits are reported as no-account-key rather than
        // queried.
        if (keyId == null || !keyId.matches("[0-9a-f]{16}")) throw new DriveUtil.DriveException("no-account-key");
        List<JSONObject> sealed = new ArrayList<>();
        try {
            JSONArray fs = keyFiles(keyId);
            for (int i = 0; i < fs.length(); i++) {
                JSONObject o = keyDoc(fs.getJSONObject(i).optString("id"), keyId);
                if (o == null) continue; // unusable document: scan past it
                // A bare file returns at once, even if sealed files were seen before it.
                if (o.optJSONObject("by") == null) return DriveUtil.unb64(o.optString("dek"));
                sealed.add(o);
            }
        } catch (DriveUtil.DriveException e) { throw e; }
        catch (Exception e) { throw new DriveUtil.DriveException("exception", 0, String.valueOf(e)); }
        if (sealed.isEmpty()) throw new DriveUtil.DriveException("no-account-key");
        String firstError = "password-needed";
        // Local keys (active plus the old global key file) are tried before any password work.
        DriveCrypto.Key recovery = restoreKeys();
        for (JSONObject o : sealed) {
            JSONObject by = o.optJSONObject("by");
            byte[] via = recovery == null ? null : recovery.known(by.optString("keyId"));
            // The password is tried only when no local key opens the sealing key; scrypt-style
            // unwrapping is costly, so it is skipped when unnecessary.
            if (via == null && leadPw != null && !leadPw.isEmpty()) {
                try { via = DriveCrypto.unwrap(by.optJSONObject("kdf"), by.optJSONObject("wrap"), leadPw); }
                catch (DriveUtil.DriveException e) { if (!"wrong-password".equals(e.code)) throw e; firstError = "wrong-password"; }
            }
            byte[] dek = via == null ? null : DriveCrypto.openSealed(o, via);
            if (dek != null) return dek;
        }
        // Example: two sealed files and neither a local key nor a password end in password-needed;
        // with a wrong password, wrong-password.
        throw new DriveUtil.DriveException(firstError);
    }
    // Uploads one key file (multipart) and returns it only after reading it back through
    // keyDoc(); null if no file id came back.
    private JSONObject putKeyFile(String keyId, JSONObject body, boolean sealed) throws Exception {
        final String UP = "https://www.googleapis.com/upload/drive/v3/files";
        // 12 random bytes give a 24-hex-digit boundary, which cannot occur in the JSON parts.
        String boundary = "rshm" + DriveUtil.hex(DriveCrypto.random(12));
        JSONObject props = new JSONObject().put("bratalin", "key").put("keyId", keyId).put("v", "1");
        if (sealed) props.put("sealed", "1");

        JSONObject meta = new JSONObject()
            .put("name", KEY_NAME)
            .put("parents", new JSONArray().put(verifyFolder(folderId())))
            .put("mimeType", "application/octet-stream")
            .put("appProperties", props);
        // multipart/related layout: JSON metadata part, then the octet-stream body part, then the
        // closing boundary.
        byte[] payload = ("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + meta
            + "\r\n--" + boundary + "\r\nContent-Type: application/octet-stream\r\n\r\n" + body
            + "\r\n--" + boundary + "--").getBytes(StandardCharsets.UTF_8);

        JSONObject r = auth.drive("POST", UP + "?uploadType=multipart&fields=id",
            DriveUtil.map("Content-Type", "multipart/related; boundary=" + boundary),
            payload, 0, payload.length, null).json();
        String id = r.optString("id");
        // No id means Drive did not create a file; callers treat null as a failed upload.
        return id.isEmpty() ? null : keyDoc(id, keyId);
    }
    private void ensureAcctKeyFile() throws Exception {
        DriveCrypto.Key k = loadKey();
        // Only the account-key policy keeps a bare key file in Drive.
        if (!"acct".equals(kwOf(k))) return;
        // Upload only when no readable key file already carries this DEK.
        boolean covered = false;
        // Any readable bare file with the same DEK counts as coverage, so no duplicate is
        // uploaded.
        try { covered = Arrays.equals(readAcctKey(k.keyId), k.dek); }
        catch (DriveUtil.DriveException e) {
            // These three codes mean no bare copy exists; network or metadata errors propagate so
            // a flaky read never triggers a blind upload.
            if (!"no-account-key".equals(e.code) && !"password-needed".equals(e.code)
                && !"wrong-password".equals(e.code)) throw e;
        }
        if (!covered) {
            JSONObject doc = putKeyFile(k.keyId, new JSONObject().put("v", 1).put("app", "bratalin")
                .put("kind", "backup-key").put("keyId", k.keyId).put("dek", DriveUtil.b64(k.dek)), false);
            // Read back and byte-equal.
            if (doc == null || doc.optJSONObject("by") != null
                || !Arrays.equals(DriveUtil.unb64(doc.optString("dek")), k.dek)) throw new DriveUtil.DriveException("key-upload");
        }
        // Cleared only after coverage is confirmed, so a failed upload leaves acctPending true for
        // the next attempt.
        if (k.acctPending) { k = DriveCrypto.Key.fromJson(k.toJson()); k.acctPending = false; saveKey(k); }
    }

    // ---------- cleanupAcct: bare account-key files after switching to a password ----------
    // Each bare key file is first re-uploaded sealed under the current password key and read
    // back; only then is the bare file deleted.
    private int cleanupAcctKeys() throws Exception {
        DriveCrypto.Key k = loadKey();
        // Needs a current password key with KDF parameters and a wrap, because it seals under that
        // key.
        if (!"pw".equals(kwOf(k)) || k.kdf == null || k.wrap == null)
            throw new DriveUtil.DriveException("no-key");
        JSONArray fs = keyFiles("");
        List<Object[]> bare = new ArrayList<>();   // {id, keyId, dek}
        Map<String, byte[]> live = new HashMap<>(); // keyIds already sealed under the current key
        for (int i = 0; i < fs.length(); i++) {
            JSONObject f = fs.getJSONObject(i);
            JSONObject p = f.optJSONObject("appProperties");
            String kid = p == null ? "" : p.optString("keyId");
            // Files whose keyId property is not 16 hex digits are left untouched.
            if (!kid.matches("[0-9a-f]{16}")) continue;
            JSONObject o = keyDoc(f.optString("id"), kid);
            // An unreadable key file stops the whole cleanup before anything is deleted.
            if (o == null) throw new DriveUtil.DriveException("bad-account-key");
            JSONObject by = o.optJSONObject("by");
            if (by == null) { bare.add(new Object[]{f.optString("id"), kid, DriveUtil.unb64(o.optString("dek"))}); continue; }
            // Files sealed under another key are neither opened nor deleted.
            if (!k.keyId.equals(by.optString("keyId"))) continue; // sealed under another key — untouched
            // live maps keyId to the DEK already recoverable through a sealed copy under the
            // current key.
            live.put(kid, DriveCrypto.openSealed(o, k.dek));
        }
        for (Object[] t : bare) {
            String kid = (String) t[1]; byte[] dek = (byte[]) t[2];
            // A bare file whose DEK already has a sealed copy under the current key is deleted
            // without another upload.
            if (!Arrays.equals(live.get(kid), dek)) {
                byte[] resealed = null;
                JSONObject doc = putKeyFile(kid, DriveCrypto.seal(kid, dek, k), true);
                if (doc != null && doc.optJSONObject("by") != null) resealed = DriveCrypto.openSealed(doc, k.dek);
                // The new sealed copy must open with the current DEK and give the same bytes
                // before the bare file goes.
                if (resealed == null || !Arrays.equals(resealed, dek)) throw new DriveUtil.DriveException("key-upload");
                live.put(kid, resealed);
            }
            // HTTP 404 = already gone, accepted.
            auth.drive("DELETE", "/files/" + DriveUtil.enc((String) t[0]), null, null, 0, 0, null, 404);
        }
        return bare.size();
    }

    // ---------- arm: single-use path for the next backup zip ----------
    private File armed; private long armedAt;
    private String armedConnection = "";
    private String zipConnection = "";
    /**
     * Synchronized on this, like takeArmed and backupUpload's entry, so running and pendingZip are
     * read consistently.
     */
    private synchronized JSONObject arm() throws Exception {
        if (auth.restoreActive()) throw new DriveUtil.DriveException("restore-in-progress");
        if (running) throw new DriveUtil.DriveException("busy");
        // Clearing tmp also removes a previously armed but unused zip.
        File d = tmp(); d.mkdirs(); clean(d);
        // 8 random bytes give a 16-hex-digit name, so each arm uses a fresh path.
        armed = new File(d, DriveUtil.hex(DriveCrypto.random(8)) + ".zip");
        armedAt = System.currentTimeMillis();
        armedConnection = auth.connection();
        pendingZip = null; // a re-arm abandons the previous stream
        return new JSONObject().put("ok", true);
    }
    // Hands the armed path to the zip writer, once, within 30 s and only for the connection
    // that armed it.
    synchronized File takeArmed(String movePath) {
        if (armed == null || System.currentTimeMillis() - armedAt > 30_000
            || movePath == null || !movePath.toLowerCase(Locale.ROOT).endsWith(".zip")) return null;
        if (!armedConnection.equals(auth.connection())) return null;
        // Clearing armed makes the path single-use; zipConnection lets backupUpload refuse a zip
        // once the connection has changed.
        File out = armed; zipConnection = armedConnection; armed = null;
        pendingZip = new PendingZip(out);
        return out;
    }
    /**
     * Called by the zip writer when its stream ends; a call for a file other than the pending one,
     * e.g. after a re-arm, is ignored.
     */
    synchronized void streamClosed(File file, boolean ok) {
        PendingZip pending = pendingZip;
        if (pending == null || !pending.file.equals(file)) return;
        pending.closed = true; pending.ok = ok;
    }

    // ---------- upload ----------
    private boolean running;

    // The zip stream handed out by takeArmed() and its close result.
    private static final class PendingZip {
        final File file; boolean closed, ok;
        PendingZip(File f) { file = f; }
    }
    /**
     * Set by takeArmed and taken once by backupUpload; cleared by arm, the fail op and wipeLocal.
     */
    private PendingZip pendingZip;

    // Records a failure in the state: last + failures counter.
    private JSONObject recordFail(String code, String kind, String detail) throws Exception {
        JSONObject s = readState();
        JSONObject last = new JSONObject()
            .put("accountKey", auth.accountKey()).put("email", auth.email())
            .put("at", System.currentTimeMillis()).put("ok", false).put("error", code)
            .put("kind", kind);
        if (detail != null && !detail.isEmpty()) last.put("detail", detail.length() > 160 ? detail.substring(0, 160) : detail);
        return patchState(new JSONObject()
            .put("last", last).put("failures", s.optInt("failures") + 1));
    }
    // A failure answer; outside side-saves it is also recorded and carries the state.
    private JSONObject fail(String code, String kind, String detail, JSONObject extra, boolean sideOp) throws Exception {
        JSONObject o = new JSONObject().put("ok", false).put("error", code);
        // Side-saves and calls without a verified account return the error without touching state.
        if (!sideOp && !auth.accountKey().isEmpty()) o.put("state", publicState(recordFail(code, kind, detail)));
        // extra fields are added last and can override ok, error or state.
        if (extra != null) for (Iterator<String> k = extra.keys(); k.hasNext(); ) { String key = k.next(); o.put(key, extra.get(key)); }
        return o;
    }

    // The newest finished backup that is not a side-save.
    private JSONObject latestOk() throws Exception {
        JSONArray files = listBackups(false);
        for (int i = 0; i < files.length(); i++) if (!files.getJSONObject(i).optBoolean("side")) return files.getJSONObject(i);
        return null;
    }
    // Whether `file` is a remote backup this installation has not seen: newer than the
    // expected base, or — without a base — made by another device.
    private static boolean unseen(JSONObject file, JSONObject expect) {
        if (file == null) return false;
        // Without a base, only backups from other devices count as unseen.
        if (expect == null || expect.optString("id").isEmpty()) return !file.optBoolean("thisDevice");
        if (file.optString("id").equals(expect.optString("id"))) return false;
        long fileAt = DriveUtil.parseIso(file.optString("created")), baseAt = DriveUtil.parseIso(expect.optString("created"));
        // Example: base created 10:00, file 10:05 is unseen, file 09:00 is not; a missing or
        // unparseable time counts as unseen, which stops the upload rather than overwriting.
        return fileAt == 0 || baseAt == 0 || fileAt > baseAt;
    }
    // The expected base sent by the assets, reduced to a checked id and a cut creation time.
    private static JSONObject cleanExpect(JSONObject e) throws Exception {
        // An id outside 10-200 characters of [A-Za-z0-9_-] drops the base entirely.
        if (e == null || !e.optString("id").matches("[A-Za-z0-9_-]{10,200}")) return null;
        return new JSONObject().put("id", e.optString("id")).put("created", cut(e.optString("created"), 40));
    }

    /**
     * Returns ok with sizes, checksums, pruning and state, or an error; newer-remote is never
     * recorded as a failure.
     */
    private JSONObject backupUpload(JSONObject body) throws Exception {
        PendingZip pending; File out = null;
        // running and the pending zip are taken in one locked step, so two uploads can never use
        // the same stream.
        synchronized (this) {
            if (running) return DriveUtil.err("busy");
            running = true;
            pending = pendingZip;
            pendingZip = null; // single-use; a retry arms a fresh stream
        }
        long t0 = System.currentTimeMillis();
        boolean sideOp = body.optBoolean("side"); // a save-as — its own file
        String kind = sideOp ? "side"
            : KINDS.contains(body.optString("kind")) ? body.optString("kind") : "manual";
        try {
        if (auth.restoreActive()) throw new DriveUtil.DriveException("restore-in-progress");
        // The zip must belong to the connection that armed it.
        if (pending != null && !zipConnection.equals(auth.connection())) throw new DriveUtil.DriveException("account-changed");
        JSONObject s = readState();
        // A disabled backup returns without recording a failure or counting one.
        if (!s.optBoolean("enabled")) return DriveUtil.err("disabled");
        // Only a completely written, successfully closed zip is uploaded.
        if (pending == null || !pending.closed || !pending.ok || !pending.file.exists()) return fail("zip-missing", kind, null, null, sideOp);
        if (!auth.connected()) return fail("not-connected", kind, null, null, sideOp);
        auth.verifyAccount();
        DriveCrypto.Key key = loadKey();
        String kw = kwOf(key);
        // No key means nothing to encrypt with; fail records no-key in state.
        if (kw.isEmpty()) return fail("no-key", kind, null, null, sideOp);
        // A newer remote backup than this device's base stops the upload before anything is sent.
        boolean checkNewer = !sideOp && !body.optBoolean("force");
        JSONObject expect = cleanExpect(body.optJSONObject("expect"));
        // Checked before encrypting so nothing is uploaded when another device has a newer backup;
        // force and side-saves skip it.
        if (checkNewer && unseen(latestOk(), expect)) return new JSONObject().put("ok", false)
            .put("error", "newer-remote").put("stage", "before");
        // An acct backup is uploaded only after its key file exists in Drive, so another device
        // can open it.
        if ("acct".equals(kw)) ensureAcctKeyFile();
        // The empty patch makes sure a device id exists and returns the current state.
        JSONObject patch = patchState(new JSONObject());
        // Example: "3fa1….zip" becomes "3fa1….rshm" next to it.
        File zip = pending.file, rshm = new File(zip.getPath().replaceAll("(?i)\\.zip$", "") + ".rshm");
        out = rshm;
        long plainSize = zip.length();
        String createdIso = DriveUtil.iso(System.currentTimeMillis());
        DriveCrypto.EncResult enc = DriveCrypto.encryptFile(pending.file, rshm, key, createdIso,
            patch.optString("device"), plainSize);
        // The plaintext zip is deleted as soon as the encrypted copy exists; finally deletes both
        // again.
        pending.file.delete(); // the plaintext zip leaves the phone
        long free = freeBytes();
        // enc.size is the encrypted size, which is what Drive stores.
        if (free < enc.size) return fail("drive-full", kind, null,
            new JSONObject().put("needBytes", enc.size).put("freeBytes", free), sideOp);

        // The timestamp uses the device's default time zone; the date order sorts names
        // chronologically.
        String name = "רישומט-" + (sideOp ? "עותק-צד-" : "גיבוי-")
            + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date()) + ".rshm";
        int files = body.optInt("files");
        // state "uploading" keeps the file out of listBackups(false) until the commit below.
        JSONObject props = new JSONObject()
            .put("bratalin", "backup").put("v", "1").put("state", "uploading")
            .put("device", patch.optString("device")).put("keyId", key.keyId)
            .put("plainSize", String.valueOf(plainSize)).put("files", String.valueOf(files))
            .put("created", createdIso);
        // A legacy key leaves kw out, which listBackups reports as legacy.
        if (!"legacy".equals(kw)) props.put("kw", kw);
        // Side-saves are kept and excluded from the keep window, so pruning never removes them.
        if (sideOp) props.put("side", "1").put("keep", "1"); // kept, outside the keep window

        String folderId = folderId();
        verifyFolder(folderId);
        JSONObject up = upload(out, enc.size, new JSONObject()
            .put("name", name).put("parents", new JSONArray().put(folderId))
            .put("mimeType", "application/octet-stream").put("appProperties", props));
        String fileId = up.optString("id");
        // Size and checksum in the upload answer must match the encrypted file.
        boolean shaOk = !up.optString("sha256Checksum").isEmpty() && up.optString("sha256Checksum").equals(enc.sha256);
        boolean md5Ok = !up.optString("md5Checksum").isEmpty() && up.optString("md5Checksum").equals(enc.md5);
        // Example: sha256 present and equal passes; sha256 absent with equal md5 passes; any size
        // difference fails.
        if (up.optLong("size", -1) != enc.size || (up.optString("sha256Checksum").isEmpty() ? !md5Ok : !shaOk))
            return fail("verify-failed", kind, null, null, sideOp);
        // The metadata answer from the upload is not trusted alone; the file is read back and
        // checked in state uploading.
        verifyUploaded(fileId, enc, folderId, "uploading");
        long holdS = qaNum("commitDelayS", 0);
        if (holdS > 0) Thread.sleep(holdS * 1000); // debug-only delay before the commit
        if (checkNewer) {
            JSONObject afterUpload = latestOk();
            // Another device committed during the upload: the file is committed as a side-save so
            // it is neither the latest nor pruned.
            if (unseen(afterUpload, expect)) {
                setProps(fileId, new JSONObject().put("state", "ok").put("side", "1").put("keep", "1")); // saved aside
                return new JSONObject().put("ok", false).put("error", "newer-remote").put("stage", "commit")
                    .put("savedAside", true).put("id", fileId).put("name", name);
            }
        }
        // The commit: from now on listBackups(false) and latestOk see the file.
        setProps(fileId, new JSONObject().put("state", "ok"));
        // Read back again to confirm the commit landed.
        verifyUploaded(fileId, enc, folderId, "ok");
        String rev = up.optString("createdTime", createdIso);

        if (sideOp) return new JSONObject().put("ok", true).put("side", true)
            .put("id", fileId).put("name", name).put("created", rev).put("ms", System.currentTimeMillis() - t0);

        // After the commit: other devices' backups that appeared meanwhile are kept, together
        // with this one, so pruning does not remove either side.
        boolean concurrent = false;
        // Only meaningful when the base was checked; force uploads skip this.
        if (checkNewer) {
            JSONArray after = listBackups(false);
            List<String> newer = new ArrayList<>();
            for (int i = 0; i < after.length(); i++) {
                JSONObject o = after.getJSONObject(i);
                // Candidates are other devices' committed backups that are also unseen relative to
                // the expected base.
                if (o.optBoolean("side") || o.optString("id").equals(fileId) || o.optBoolean("thisDevice")
                    || !unseen(o, expect)) continue;
                newer.add(o.optString("id"));
            }
            if (!newer.isEmpty()) {
                newer.add(fileId);
                // keep marking is best-effort; a failed PATCH does not undo the already committed
                // backup.
                for (String id : newer) try { setProps(id, new JSONObject().put("keep", "1")); } catch (Exception ignored) {}
                concurrent = true;
            }
        }

        // Runs after the commit, so the new backup is counted and never trashed.
        JSONObject pruned = prune(fileId);
        Object cleaned = JSONObject.NULL;
        // A password backup is what makes bare account-key files removable.
        if ("pw".equals(kw) && readState().optBoolean("cleanupAcct")) {
            cleaned = cleanupAcctKeys();
            patchState(new JSONObject().put("cleanupAcct", JSONObject.NULL));
        }

        // The number of change-backups now in Drive; unknown if the listing fails.
        Object versions = JSONObject.NULL;
        try { JSONArray after = listBackups(false);
            int v = 0; for (int i = 0; i < after.length(); i++) if (!after.getJSONObject(i).optBoolean("side")) v++;
            // Any listing failure leaves versions null instead of failing the backup.
            versions = v; } catch (Exception ignored) {}

        long now = System.currentTimeMillis();
        // okHash is cleared after a concurrent save, so the next backup stays due.
        Object dataHash = body.opt("dataHash");
        JSONObject newState = patchState(new JSONObject()
            .put("lastOk", new JSONObject().put("sha256", enc.sha256).put("md5", enc.md5)
                .put("accountKey", auth.accountKey()).put("email", auth.email())
                .put("at", now).put("name", name).put("id", fileId)
                .put("size", enc.size).put("plainSize", plainSize).put("files", files)
                .put("kind", kind))
            .put("last", new JSONObject().put("at", now).put("ok", true).put("kind", kind))
            .put("failures", 0)
            .put("okHash", concurrent ? "" : dataHash instanceof String ? dataHash : "")
            .put("versions", versions)
            // After a concurrent save the base stays the expected one.
            .put("base", concurrent ? expect == null ? JSONObject.NULL : expect
                : new JSONObject().put("id", fileId).put("created", rev)));
        return new JSONObject().put("ok", true).put("concurrent", concurrent)
            .put("name", name).put("size", enc.size).put("plainSize", plainSize)
            .put("sha256", enc.sha256)
            .put("googleSha256Equal", shaOk).put("googleMd5Equal", md5Ok)
            .put("chunks", up.optInt("chunks")).put("resumes", up.optInt("resumes"))
            .put("pruned", pruned).put("cleaned", cleaned)
            .put("versions", versions).put("ms", now - t0)
            .put("state", publicState(newState));
        } catch (DriveUtil.DriveException e) {
            // These two end without a state record, since the state belongs to an account that is
            // no longer current.
            if ("account-changed".equals(e.code) || "revoked".equals(e.code)) return DriveUtil.err(e.code);
            return fail(e.code, kind, e.detail, null, sideOp);
        } catch (Throwable t) {
            return fail("exception", kind, String.valueOf(t), null, sideOp);
        } finally {
            // Always runs: clears running and deletes the zip and the .rshm whatever the outcome.
            synchronized (this) { running = false; }
            if (pending != null) { pending.file.delete(); }
            if (out != null) { out.delete(); }
        }
    }

    // Reads the uploaded file back from Drive: owner, parent, size, checksum and state must match.
    private void verifyUploaded(String fileId, DriveCrypto.EncResult enc, String folderId, String wantState) throws Exception {
        // The id is checked before it is spliced into the URL unencoded.
        if (!fileId.matches("[A-Za-z0-9_-]{10,200}")) throw new DriveUtil.DriveException("verify-failed");
        JSONObject f = auth.driveJson("GET", "/files/" + fileId
            + "?fields=id,name,size,sha256Checksum,md5Checksum,createdTime,parents,trashed,appProperties,ownedByMe", null);
        JSONObject ap = f.optJSONObject("appProperties");
        if (!fileId.equals(f.optString("id")) || !f.optBoolean("ownedByMe") || f.optBoolean("trashed") || !hasParent(f, folderId)
            || f.optLong("size", -1) != enc.size
            || (f.optString("sha256Checksum").isEmpty() ? !enc.md5.equals(f.optString("md5Checksum")) : !enc.sha256.equals(f.optString("sha256Checksum")))
            || ap == null || !"backup".equals(ap.optString("bratalin")) || !wantState.equals(ap.optString("state")))
            throw new DriveUtil.DriveException("verify-failed");
        verifyFolder(folderId);
        // The session is checked last, so verification under a changed session does not count.
        auth.assertSession();
    }
    /**
     * False when parents is absent.
     */
    private static boolean hasParent(JSONObject f, String parent) {
        JSONArray ps = f.optJSONArray("parents");
        for (int i = 0; ps != null && i < ps.length(); i++) if (parent.equals(ps.optString(i))) return true;
        return false;
    }

    // ---------- backup metadata ----------
    private JSONObject backupMeta(String fileId) throws Exception {
        JSONObject f = auth.driveJson("GET", "/files/" + fileId
            + "?fields=id,name,size,sha256Checksum,md5Checksum,createdTime,parents,trashed,appProperties,ownedByMe", null);
        JSONObject p = f.optJSONObject("appProperties");
        if (!fileId.equals(f.optString("id")) || !f.optBoolean("ownedByMe") || f.optBoolean("trashed") || !hasParent(f, folderId())
            || p == null || !"backup".equals(p.optString("bratalin")) || !"ok".equals(p.optString("state")))
            throw new DriveUtil.DriveException("not-a-backup");
        verifyFolder(folderId());
        return f;
    }

    // ---------- latest ----------
    // The newest change-backup (side-saves excluded) and what a restore of it will need.
    private JSONObject latest() throws Exception {
        if (!auth.connected()) return DriveUtil.err("not-connected");
        JSONArray files = listBackups(false);
        JSONObject newest = null; int count = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            if (f.optBoolean("side")) continue;
            count++;
            // The first non-side entry is the newest because of the descending order.
            if (newest == null) newest = f;
        }
        JSONObject out = new JSONObject().put("ok", true).put("count", count)
            .put("email", auth.email());
        if (newest == null) return out.put("backup", JSONObject.NULL);

        // A locally known key needs nothing; pw/legacy files need their password; otherwise
        // the account-key files decide.
        String need = "none";
        DriveCrypto.Key rk = restoreKeys();
        String kw = newest.optString("kw");
        String local;
        // Example: newest kw "acct" and no local key go to readAcctKey: a bare file gives none,
        // only sealed files give password, no file gives no-key.
        if (rk != null && rk.known(newest.optString("keyId")) != null) local = "none";
        else if ("pw".equals(kw)) local = "password";
        else if ("legacy".equals(kw)) local = "legacy-password";
        else local = "";
        if (local.isEmpty()) {
            try {
                readAcctKey(newest.optString("keyId"));
            } catch (DriveUtil.DriveException e) {
                if ("password-needed".equals(e.code)) need = "password";
                else if ("no-account-key".equals(e.code)) need = "no-key";
                else throw e;
            }
        } else {
            need = local;
        }
        return out.put("backup", newest).put("need", need);
    }

    // The active key plus, when present, the key in the old global key file as an extra
    // old key. Used only for reading.
    private DriveCrypto.Key restoreKeys() {
        DriveCrypto.Key active = loadKey();
        try {
            // The global key file outside the per-account directories.
            File shadow = new File(ctx.getFilesDir(), "drive-backup-key.bin");
            if (!shadow.exists()) return active;
            DriveCrypto.Key shadowKey = DriveCrypto.Key.fromJson(new JSONObject(
                new String(DriveStore.read(shadow), StandardCharsets.UTF_8)));
            if (shadowKey == null) return active;
            if (active == null) return shadowKey;
            // A JSON round-trip copy, so adding the old key does not change the cached active key.
            DriveCrypto.Key merged = DriveCrypto.Key.fromJson(active.toJson());
            // old entries are {keyId, dek} pairs; the global key and its own old keys become extra
            // old keys.
            merged.old.add(new Object[] { shadowKey.keyId, shadowKey.dek });
            merged.old.addAll(shadowKey.old);
            return merged;
        } catch (Exception e) { return active; }
    }

    // ---------- fetch ----------
    // Download → decrypt on the device → stage the zip for the assets' restore flow.
    private static final class Restore { final File file; final long at; final String connection; Restore(File f, long t, String c) { file = f; at = t; connection = c; } }
    private final Map<String, Restore> restores = new HashMap<>();

    /**
     * Downloads, decrypts, maybe adopts the key, then registers a single-use restore URL.
     */
    private JSONObject fetchBackup(JSONObject body) throws Exception {
        if (!auth.connected()) return DriveUtil.err("not-connected");
        String fileId = body.optString("id");
        if (!fileId.matches("[A-Za-z0-9_-]{10,200}")) return DriveUtil.err("bad-id");
        JSONObject meta = backupMeta(fileId);
        JSONObject p = meta.optJSONObject("appProperties");
        if (meta.optBoolean("trashed") || p == null
            || !"backup".equals(p.optString("bratalin")) || !"ok".equals(p.optString("state")))
            return DriveUtil.err("not-a-backup");

        File dir = restoreDir(); dir.mkdirs();
        // Clearing both map and directory keeps only one staged restore at a time.
        synchronized (restores) { restores.clear(); clean(dir); } // one restore at a time
        // 16 random bytes give the 32-hex-digit token that takeRestore expects.
        String token = DriveUtil.hex(DriveCrypto.random(16));
        File rshm = new File(dir, token + ".rshm"), zip = new File(dir, token + ".zip");
        DriveCrypto.DecResult res;
        try {
            auth.drive("GET", "/files/" + fileId + "?alt=media", null, null, 0, 0, rshm);
            String pwLead = body.opt("password") instanceof String ? (String) body.opt("password") : "";
            // The same password serves the backup's own wrap and any sealed account-key file.
            res = DriveCrypto.decryptFile(rshm, zip, pwLead, restoreKeys(),
                kid -> readAcctKey(kid, pwLead));
        } catch (Throwable t) { rshm.delete(); throw t; }
        rshm.delete(); // the encrypted copy is not needed after decrypting

        auth.assertSession();

        // The backup's key is adopted when there is no local key, or when asked to and it
        // differs from the local key or factor.
        DriveCrypto.Key active = loadKey();
        String keyId = res.header.optString("keyId");
        boolean adopted;
        // No adoption when there is a local key and adopt was not asked, or when key id and factor
        // already match. With no local key the backup's key is always adopted.
        if (active != null && !body.optBoolean("adopt")
            || active != null && active.keyId.equals(keyId) && kwOf(active).equals(res.kw)) {
            adopted = false;
        } else {
            // A different local key is passed to nextKey; the same key id starts from null.
            DriveCrypto.Key k = DriveCrypto.nextKey(active != null && !active.keyId.equals(keyId) ? active : null);
            if (active != null && active.keyId.equals(keyId)) {
                // Same key id but another factor keeps the existing old-key list.
                k.old = active.old;
            }
            k.keyId = keyId;
            k.dek = res.dek;
            k.createdAt = res.header.optString("created", DriveUtil.iso(System.currentTimeMillis()));
            // Only pw and acct are set explicitly; anything else keeps what nextKey produced.
            if ("pw".equals(res.kw) || "acct".equals(res.kw)) {
                k.kw = res.kw;
            }
            // Password backups carry the kdf and wrap in their header, so they become the local
            // wrap.
            if (!"acct".equals(res.kw)) { k.kdf = res.header.optJSONObject("kdf"); k.wrap = res.header.optJSONObject("wrap"); }
            saveKey(k);
            patchState(new JSONObject().put("cleanupAcct", JSONObject.NULL)); // adopted from the cloud: nothing to clean
            adopted = true;
        }
        auth.assertSession();
        // Set only after a successful decrypt; restore-lock and mark-synced accept nothing else.
        fetchedId = fileId; fetchedConnection = auth.connection(); // what restore-lock/mark-synced trust
        fetchedSha = meta.optString("sha256Checksum"); fetchedMd5 = meta.optString("md5Checksum"); fetchedSize = meta.optLong("size", -1);
        synchronized (restores) { restores.put(token, new Restore(zip, System.currentTimeMillis(), auth.connection())); }
        return new JSONObject().put("ok", true)
            .put("name", meta.optString("name").replaceAll("(?i)\\.rshm$", ".zip"))
            .put("created", meta.optString("createdTime"))
            .put("url", "/__drive/restore/" + token + ".zip")
            .put("plainSize", res.plainSize).put("via", res.via)
            .put("viaPassword", res.viaPassword)
            .put("kw", res.kw)
            .put("adoptedKey", adopted);
    }

    // Single-use read of a staged restore zip, bound to the issuing connection and valid for 2 min.
    File takeRestore(String name) {
        // Exactly 32 lowercase hex digits plus ".zip".
        if (name == null || !name.matches("[0-9a-f]{32}\\.zip")) return null;
        synchronized (restores) {
            // Removed before the checks, so even a rejected attempt consumes the token.
            Restore r = restores.remove(name.substring(0, 32)); // single-use
            if (r == null) return null;
            // A wrong connection or a staging older than 120,000 ms deletes the zip.
            if (!r.connection.equals(auth.connection()) || System.currentTimeMillis() - r.at > 120_000) { r.file.delete(); return null; }
            return r.file;
        }
    }

    /**
     * Depth-first; stops and returns false at the first child that cannot be removed.
     */
    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) if (!deleteTree(child)) return false;
        return !file.exists() || file.delete();
    }

    /** Deletes every local key, state and temp file; false while an operation runs or if anything is left. */
    synchronized boolean wipeLocal() {
        if (running || activeOperations > 0) return false;
        // The current account's key and state files plus their .tmp siblings first, then every
        // account's tree.
        for (File file : new File[] { keyFile(), new File(keyFile().getPath() + ".tmp"),
            stateFile(), new File(stateFile().getPath() + ".tmp") }) file.delete();
        deleteTree(new File(ctx.getFilesDir(), "drive-accounts"));
        // The old global key and state files and their .tmp siblings.
        for (String name : new String[] { "drive-backup-key.bin", "drive-backup-key.bin.tmp",
            "drive-backup-state.json", "drive-backup-state.json.tmp" })
            new File(ctx.getFilesDir(), name).delete();
        clean(tmp()); clean(restoreDir());
        // Clears the caches so nothing deleted survives in memory.
        keyMem = null; keyLoaded = false; folderCache = null; pendingZip = null;
        armed = null; synchronized (restores) { restores.clear(); }
        File container = new File(ctx.getFilesDir(), "drive-accounts");
        boolean tmpEmpty = tmp().list() == null || tmp().list().length == 0;
        boolean restoreEmpty = restoreDir().list() == null || restoreDir().list().length == 0;
        // True only if every file and directory above is gone and both temp directories are empty.
        return !container.exists() && !new File(ctx.getFilesDir(), "drive-backup-key.bin").exists()
            && !new File(ctx.getFilesDir(), "drive-backup-state.json").exists() && !keyFile().exists()
            && !stateFile().exists() && !new File(keyFile().getPath() + ".tmp").exists()
            && !new File(stateFile().getPath() + ".tmp").exists() && tmpEmpty && restoreEmpty;
    }

    // ---------- public views ----------
    JSONObject publicState(JSONObject hint) throws Exception {
        JSONObject s = hint != null ? hint : readState();
        DriveCrypto.Key k = loadKey();
        // No secret is returned here.
        boolean running; synchronized (this) { running = this.running; }
        JSONObject hintOk = s.optJSONObject("lastOk");
        // Without a stored base, the last successful backup serves as the base.
        JSONObject base = s.optJSONObject("base");
        // Without a stored base, the last successful backup stands in, with its epoch-ms time
        // turned into ISO text.
        if ((base == null || base.optString("id").isEmpty()) && hintOk != null && !hintOk.optString("id").isEmpty())
            base = new JSONObject().put("id", hintOk.optString("id")).put("created", DriveUtil.iso(hintOk.optLong("at")));
        return new JSONObject()
            .put("enabled", s.optBoolean("enabled"))
            .put("enabledAt", s.optLong("enabledAt"))
            .put("connected", auth.connected()).put("email", auth.email())
            .put("keySet", k != null)
            .put("keyId", k == null ? "" : k.keyId.substring(0, Math.min(6, k.keyId.length())))
            .put("passwordSetAt", k == null || k.passwordSetAt == null ? "" : k.passwordSetAt)
            .put("kw", kwOf(k)).put("pwTag", k == null || k.tag == null ? "" : k.tag)
            .put("acctPending", k != null && k.acctPending)
            .put("cleanupAcct", s.optBoolean("cleanupAcct"))
            .put("connection", auth.connection())
            .put("accountKey", auth.accountKey())
            .put("candidate", auth.candidateInfo() == null ? JSONObject.NULL : auth.candidateInfo())
            .put("legacyUnassigned", new File(ctx.getFilesDir(), "drive-backup-state.json").exists())
            .put("device", s.optString("device")).put("auto", s.optBoolean("auto", true))
            .put("running", running)
            .put("restoredFrom", s.has("restoredFrom") ? s.get("restoredFrom") : JSONObject.NULL)
            .put("lastOk", hintOk == null ? JSONObject.NULL : hintOk)
            .put("last", s.has("last") ? s.get("last") : JSONObject.NULL)
            .put("failures", s.optInt("failures"))
            .put("okHash", s.optString("okHash"))
            .put("versions", s.has("versions") ? s.get("versions") : JSONObject.NULL)
            .put("base", base == null ? JSONObject.NULL : base)
            .put("temp", s.optBoolean("temp"))
            .put("cfg", cfg());
    }

    private static JSONObject withOk(JSONObject o) throws Exception { return o.put("ok", true); }

    // ---------- op dispatcher ----------
    private static boolean truthy(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        if (v instanceof String) return !((String) v).isEmpty();
        return v != null && v != JSONObject.NULL;
    }
    private static String cut(String s, int n) { return s.length() > n ? s.substring(0, n) : s; }

    // Runs one op inside a drive session. Answers of non-status ops (and failed status ops)
    // carry the connection and the account the op started under.
    String handle(String op, String rawBody) {
        // Counted before the session opens and decremented in finally, so wipeLocal sees every
        // running op.
        synchronized (this) { activeOperations++; }
        auth.beginDriveSession();
        // Captured at start, so the answer names the account the op began under even if it
        // changed.
        String attemptEmail = auth.email();
        String attemptAccount = auth.accountKey();
        try {
            // handleSession returns JSON text; it is parsed again to add fields.
            JSONObject answer = new JSONObject(handleSession(op, rawBody));
            synchronized (auth) {
                // A success answer is only returned while the session is still valid.
                if (!"status".equals(op) && answer.optBoolean("ok")) auth.assertSession();
                // Status answers are left as they are unless they carry an error.
                if (!"status".equals(op) || !answer.optString("error").isEmpty())
                    answer.put("connection", auth.connection())
                        .put("account", new JSONObject().put("accountKey", attemptAccount).put("email", attemptEmail));
                return answer.toString();
            }
        } catch (DriveUtil.DriveException e) {
            try { return DriveUtil.err(e).put("account", new JSONObject().put("accountKey", attemptAccount).put("email", attemptEmail)).toString(); }
            catch (Exception ignored) { return DriveUtil.err(e).toString(); }
        } catch (Exception e) {
            return DriveUtil.err("exception").toString();
        } finally {
            // Always closes the session and lowers the counter, even after a failure.
            auth.endDriveSession();
            synchronized (this) { activeOperations--; }
        }
    }

    private String handleSession(String op, String rawBody) {
        Object value = null;
        // Any JSON value is accepted; unparseable text leaves value null.
        try { value = new JSONTokener(rawBody == null ? "null" : rawBody).nextValue(); } catch (Exception ignored) {}
        if (value == JSONObject.NULL) value = null;
        JSONObject body = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
        try {
            // restore-unlock runs before the target check and needs no verified account.
            if ("restore-unlock".equals(op)) {
                auth.unlockRestore(body.optString("target"));
                return new JSONObject().put("ok", true).toString();
            }
            // Every op except status and the qa ops must target the current connection;
            // its argument is then the `value` field.
            if (!"status".equals(op) && !String.valueOf(op).startsWith("qa-")) {
                // Other ops arrive as {target, value}; the target must equal the current
                // connection.
                if (!auth.connection().equals(body.optString("target"))) throw new DriveUtil.DriveException("account-changed");
                value = body.opt("value");
                if (value == JSONObject.NULL) value = null;
                body = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
            }
            // These ops need a verified account before they run.
            if (("pw-sync".equals(op) && auth.accountKey().isEmpty())
                || Arrays.asList("list", "latest", "fetch", "key-acct", "enable", "mark-keep", "verify-current").contains(op))
                auth.verifyAccount();
            auth.assertSession();
            switch (op == null ? "" : op) {
                // The empty patch also repairs missing defaults when an account is known.
                case "status":        patchState(new JSONObject()); // also repairs missing defaults
                                      return publicState(null).toString();
                case "restore-lock":
                    // Only the backup this device fetched under this connection may be locked.
                    if (!fetchedConnection.equals(auth.connection()) || !fetchedId.equals(body.optString("id")))
                        throw new DriveUtil.DriveException("account-changed");
                    auth.lockRestore();
                    return new JSONObject().put("ok", true).toString();
                case "arm":           return arm().toString();
                case "pw-sync":       return pwSync(body).toString();
                case "key-acct":      return keyAcct().toString();

                case "set-auto":      return withOk(publicState(patchState(new JSONObject().put("auto", truthy(value))))).toString();
                // Only a literal true sets temp; any other value removes it.
                case "set-temp":      return withOk(publicState(patchState(new JSONObject().put("temp",
                                        Boolean.TRUE.equals(value) ? Boolean.TRUE : JSONObject.NULL)))).toString();

                case "enable":
                    // Enabling needs a connection and a key, and turns automatic backups on.
                    if (!auth.connected() || loadKey() == null) return DriveUtil.err(!auth.connected() ? "not-connected" : "no-key").toString();
                    return withOk(publicState(patchState(new JSONObject().put("enabled", true).put("auto", true)
                        .put("enabledAt", System.currentTimeMillis())))).toString();
                case "disable":       return withOk(publicState(patchState(new JSONObject().put("enabled", false)))).toString();

                case "mark-synced":
                    // Marks restored data as synced; only the backup this device fetched under
                    // this connection is accepted.
                    if (!(body.opt("dataHash") instanceof String)) return new JSONObject().put("ok", false).toString();
                    JSONObject from = body.optJSONObject("from");
                    if (from == null) from = new JSONObject();
                    String expectedId = from.optString("id").matches("[A-Za-z0-9_-]{10,200}") ? from.optString("id") : "";
                    // The given id must be the fetched one and the connection unchanged.
                    if (!fetchedConnection.equals(auth.connection()) || !fetchedId.equals(expectedId)) throw new DriveUtil.DriveException("account-changed");
                    JSONObject patch = new JSONObject().put("okHash", body.getString("dataHash"))
                        .put("restoredFrom", new JSONObject().put("sha256", fetchedSha).put("md5", fetchedMd5).put("size", fetchedSize)
                            .put("id", expectedId).put("name", cut(from.optString("name"), 120))
                            .put("created", cut(from.optString("created"), 40)).put("at", System.currentTimeMillis()));
                    if (!expectedId.isEmpty()) patch.put("base", new JSONObject().put("id", expectedId)
                        .put("created", cut(from.optString("created"), 40)));
                    // An explicit base from the assets overrides the restored one.
                    JSONObject b = body.optJSONObject("base");
                    if (b != null && b.optString("id").matches("[A-Za-z0-9_-]{10,200}"))
                        patch.put("base", new JSONObject().put("id", b.optString("id"))
                            .put("created", cut(b.optString("created"), 40)));
                    return withOk(publicState(patchState(patch))).toString();

                case "mark-keep":
                    {
                    String keepId = body.optString("id");
                    if (!keepId.matches("[A-Za-z0-9_-]{10,200}")) return DriveUtil.err("bad-id").toString();
                    // Only committed backups in our folder can be marked keep.
                    backupMeta(keepId);
                    setProps(keepId, new JSONObject().put("keep", "1"));
                    return new JSONObject().put("ok", true).toString();
                    }
                case "upload":        return backupUpload(body).toString();
                // The writer's stream failed; the pending zip is dropped so no upload can use it.
                case "fail":          // the zip writer reported a failure
                    synchronized (this) { pendingZip = null; }
                    if (body.optBoolean("side")) return new JSONObject().put("ok", true).toString(); // a failed save-as touches no state
                    // An empty error becomes zip-failed; others are cut to 40 characters.
                    String why = body.optString("error", "zip-failed");
                    return new JSONObject().put("ok", true).put("state", publicState(
                        recordFail(why.isEmpty() ? "zip-failed" : cut(why, 40),
                            KINDS.contains(body.optString("kind")) ? body.optString("kind") : "manual", null))).toString();
                case "list":
                    // Debug seed returning a null backup list.
                    if (debug && qa.optBoolean("badList")) return new JSONObject().put("ok", true).put("backups", JSONObject.NULL).toString();
                    return new JSONObject().put("ok", true).put("backups", listBackups(false)).toString();
                // verify-current: the last backup (or the restored one) must still be in Drive unchanged.
                case "verify-current": {
                    JSONObject s = readState();
                    JSONObject basis = s.optJSONObject("lastOk");
                    if (basis == null) basis = s.optJSONObject("restoredFrom");
                    if (basis == null || basis.optString("id").isEmpty()) throw new DriveUtil.DriveException("not-a-backup");
                    JSONObject file = backupMeta(basis.getString("id"));
                    // sha256 is compared when Drive has one; otherwise md5, which must be stored
                    // and equal.
                    boolean same = file.optString("sha256Checksum").isEmpty() ? (!basis.optString("md5").isEmpty()
                        && basis.optString("md5").equals(file.optString("md5Checksum"))) : basis.optString("sha256").equals(file.optString("sha256Checksum"));
                    // Defaults -1 and -2 differ, so a missing size on both sides never matches.
                    if (!same || basis.optLong("size", -1) != file.optLong("size", -2))
                        throw new DriveUtil.DriveException("verify-failed");
                    return new JSONObject().put("ok", true).toString();
                }
                case "latest":        return latest().toString();
                case "fetch":         return fetchBackup(body).toString();

                // Debug-only ops.
                case "qa-scan":
                    if (debug) return qaScan().toString();
                    break;
                case "qa-selftest":
                    if (debug) return qaSelfTest().toString();
                    break;
                case "qa-keyfiles":
                    if (debug) {
                        JSONArray fs = keyFiles("");
                        JSONArray ids = new JSONArray();
                        for (int i = 0; i < fs.length(); i++) {
                            JSONObject p = fs.getJSONObject(i).optJSONObject("appProperties");
                            ids.put(p == null ? "" : p.optString("keyId"));
                        }
                        return new JSONObject().put("ok", true).put("files", ids).toString();
                    }
                    break;
                default:
                    break;
            }
            // Unknown ops and qa ops outside debug builds end here.
            return DriveUtil.err("unknown-op").toString();
        } catch (DriveUtil.DriveException e) {
            return DriveUtil.err(e).toString();
        } catch (IllegalStateException e) {
            return DriveUtil.err(e.getMessage()).toString();
        } catch (Throwable t) {
            return DriveUtil.err("exception").toString();
        }
    }

    // ---------- debug QA hooks ----------

    // Leak scan: the data keys (raw, base64, hex), the auth secrets and the seeded test
    // passwords (UTF-8 and UTF-16LE) are searched in every file under the app's data dir.
    private JSONObject qaScan() throws Exception {
        List<Object[]> needles = new ArrayList<>(); // {what, bytes}
        DriveCrypto.Key k = loadKey();
        if (k != null) {
            List<byte[]> deks = new ArrayList<>(); deks.add(k.dek);
            // Old keys are searched too.
            for (Object[] old : k.old) deks.add((byte[]) old[1]);
            for (byte[] dek : deks) {
                needles.add(new Object[]{"data-key(raw)", dek});
                needles.add(new Object[]{"data-key(base64)", DriveUtil.b64(dek).getBytes(StandardCharsets.US_ASCII)});
                needles.add(new Object[]{"data-key(hex)", DriveUtil.hex(dek).getBytes(StandardCharsets.US_ASCII)});
            }
        }
        List<String[]> secrets = auth.secretsForScan();
        secrets.add(new String[]{"password", qa.optString("testPw")});
        secrets.add(new String[]{"password-2", qa.optString("testPw2")});
        secrets.add(new String[]{"lock-password", qa.optString("lockPw")});
        // Secrets shorter than 8 characters are skipped.
        for (String[] s : secrets) {
            if (s[1] == null || s[1].length() <= 7) continue;
            needles.add(new Object[]{s[0], s[1].getBytes(StandardCharsets.UTF_8)});
            needles.add(new Object[]{s[0] + "(utf16)", s[1].getBytes(StandardCharsets.UTF_16LE)});
        }
        File root = ctx.getDataDir();
        JSONArray hits = new JSONArray();
        JSONArray checked = new JSONArray();
        for (Object[] nd : needles) checked.put(nd[0]);
        // A one-element array lets the recursion count files.
        int[] files = {0};
        qaScanDir(root, root, needles, hits, files);
        String[] leftover = tmp().list();
        return new JSONObject().put("ok", true).put("filesScanned", files[0])
            .put("checked", checked).put("hits", hits)
            .put("tmpLeft", leftover == null ? 0 : leftover.length);
    }
    private void qaScanDir(File root, File dir, List<Object[]> needles, JSONArray hits, int[] files) throws Exception {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File f : kids) {
            if (f.isDirectory()) { qaScanDir(root, f, needles, hits, files); continue; }
            // The staged seed itself contains the test passwords.
            if (f.getParentFile() != null && f.getParentFile().equals(ctx.getFilesDir()) && f.getName().startsWith("qa-")) continue;
            // 200L << 20 is 209,715,200 bytes; larger files are skipped.
            if (f.length() > 200L << 20) continue;
            byte[] data = null;
            // Unreadable files are skipped and not counted.
            try { data = DriveUtil.readFile(f, Integer.MAX_VALUE); } catch (Exception e) { continue; }
            files[0]++;
            for (Object[] nd : needles) {
                if (indexOf(data, (byte[]) nd[1]) >= 0)
                    hits.put(new JSONObject().put("file", f.getPath().substring(root.getPath().length()))
                        .put("which", nd[0]));
            }
        }
    }
    private static int indexOf(byte[] hay, byte[] needle) {
        // An empty needle never matches, so an empty secret cannot report a hit.
        if (needle.length == 0) return -1;
        // Example: hay {1,2,3}, needle {2,3} returns 1.
        outer: for (int i = 0; i + needle.length <= hay.length; i++) {
            if (hay[i] != needle[0]) continue;
            for (int j = 1; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // Offline self test of the crypto: password, legacy and account keys, tampering,
    // truncation, and the password rules.
    private JSONObject qaSelfTest() throws Exception {
        String pw = qa.optString("testPw", "qa-self-test-password-1");
        JSONObject r = new JSONObject();
        long t0 = System.currentTimeMillis();
        r.put("scryptVectors", DriveCrypto.scryptVectorSmall() && DriveCrypto.scryptVectorNaCl());
        r.put("gcmMatchesPlatform", DriveCrypto.gcmMatchesPlatform());
        tmp().mkdirs();
        byte[] plain = DriveCrypto.random(300_000);

        // Password key.
        DriveCrypto.AcctKey noAcct = id -> { throw new DriveUtil.DriveException("no-account-key"); };
        DriveCrypto.Key kPw = DriveCrypto.nextKey(null);
        kPw.kw = "pw"; DriveCrypto.wrap(kPw, pw);
        byte[] encPw = enc(kPw, plain);
        r.put("pw_withPassword", via(encPw, pw, null, noAcct, plain));
        r.put("pw_sameDevice", via(encPw, "", kPw, noAcct, plain));   // the local key opens it without a password
        r.put("pw_noPassword", errOf(encPw, "", null, noAcct));
        r.put("pw_wrongPassword", errOf(encPw, "wrong-password-123", null, noAcct));
        // Legacy key (kw unset).
        DriveCrypto.Key kLegacy = DriveCrypto.nextKey(null);
        DriveCrypto.wrap(kLegacy, pw);
        byte[] encLegacy = enc(kLegacy, plain);
        r.put("legacy_withPassword", via(encLegacy, pw, null, noAcct, plain));
        r.put("legacy_noPassword", errOf(encLegacy, "", null, noAcct));
        // Account key.
        DriveCrypto.Key kAcct = DriveCrypto.nextKey(null); kAcct.kw = "acct";
        byte[] encAcct = enc(kAcct, plain);
        // The account backup must contain neither the raw nor base64 DEK nor a wrap field.
        r.put("acct_keyNotInFile", indexOf(encAcct, kAcct.dek) < 0
            && indexOf(encAcct, DriveUtil.b64(kAcct.dek).getBytes(StandardCharsets.US_ASCII)) < 0
            && indexOf(encAcct, "\"wrap\"".getBytes(StandardCharsets.US_ASCII)) < 0);
        r.put("acct_viaAccountKey", via(encAcct, "", null, id -> id.equals(kAcct.keyId) ? kAcct.dek : null, plain));
        r.put("acct_passwordIgnored", via(encAcct, "any-password-xyz", null, id -> kAcct.dek, plain));
        r.put("acct_withoutAccountKey", errOf(encAcct, "", null, noAcct));
        r.put("acct_wrongAccountKey", errOf(encAcct, "", null, id -> DriveCrypto.random(32)));

        // Tampering and truncation.
        byte[] badBody = encPw.clone();
        // Flips one bit 1000 bytes before the end, inside the 300,000-byte body.
        badBody[badBody.length - 1000] ^= 1;
        r.put("tamperedBody", errOf(badBody, pw, null, noAcct));
        // Characters 10 and 11 after the match start are the two letters of "qa", so +11 changes
        // "qa" to "qb".
        int devAt = indexOf(encPw, "\"device\":\"qa\"".getBytes(StandardCharsets.UTF_8)) + 11;
        byte[] badHeader = encPw.clone();
        badHeader[devAt] = 'b';
        r.put("tamperedHeader", errOf(badHeader, pw, null, noAcct));
        // Dropping the last 10 bytes must fail.
        r.put("truncated", errOf(Arrays.copyOf(encPw, encPw.length - 10), pw, null, noAcct));
        // A 64-byte run of plaintext must not appear in the encrypted file.
        r.put("plaintextNotVisible", indexOf(encPw, Arrays.copyOfRange(plain, 5000, 5064)) == -1);

        // Password rules.
        StringBuilder rules = new StringBuilder();
        // Expected: too-short, too-simple, too-simple, ok, ok.
        String[] pwCases = {"short1", "11111111", "12345678", "אבגדהוזח", "long-enough-pass"};
        for (String s : pwCases) rules.append(rules.length() > 0 ? "," : "").append(pwProblem(s).isEmpty() ? "ok" : pwProblem(s));
        r.put("pwRules", rules.toString());

        r.put("ok",
            r.getBoolean("scryptVectors") && r.getBoolean("gcmMatchesPlatform")
            && "password".equals(r.getString("pw_withPassword")) && "device".equals(r.getString("pw_sameDevice"))
            && "password-needed".equals(r.getString("pw_noPassword"))
            && "wrong-password".equals(r.getString("pw_wrongPassword"))
            && "password".equals(r.getString("legacy_withPassword")) && "legacy-password-needed".equals(r.getString("legacy_noPassword"))
            && r.getBoolean("acct_keyNotInFile")
            && "account".equals(r.getString("acct_viaAccountKey")) && "account".equals(r.getString("acct_passwordIgnored"))
            && "no-account-key".equals(r.getString("acct_withoutAccountKey")) && "backup-damaged".equals(r.getString("acct_wrongAccountKey"))
            && "backup-damaged".equals(r.getString("tamperedBody")) && "backup-damaged".equals(r.getString("tamperedHeader"))
            && "backup-damaged".equals(r.getString("truncated")) && r.getBoolean("plaintextNotVisible")
            && "too-short,too-simple,too-simple,ok,ok".equals(r.getString("pwRules")));
        r.put("ms", System.currentTimeMillis() - t0);
        return r;
    }
    /**
     * Uses the device "qa", which the header test searches for; both temp files are deleted.
     */
    private byte[] enc(DriveCrypto.Key k, byte[] plain) throws Exception {
        File zip = new File(tmp(), "selftest.zip"), r = new File(tmp(), "selftest.rshm");
        try {
            try (FileOutputStream o = new FileOutputStream(zip)) { o.write(plain); }
            DriveCrypto.encryptFile(zip, r, k, DriveUtil.iso(System.currentTimeMillis()), "qa", plain.length);
            return DriveUtil.readFile(r, Integer.MAX_VALUE);
        } finally { zip.delete(); r.delete(); }
    }
    // The decrypt route on success, "ERR:" + code on refusal.
    private String via(byte[] rshm, String pw, DriveCrypto.Key current, DriveCrypto.AcctKey acct, byte[] expect) {
        File in = new File(tmp(), "st-in.rshm"), out = new File(tmp(), "st-out.zip");
        String v;
        try {
            try (FileOutputStream o = new FileOutputStream(in)) { o.write(rshm); }
            DriveCrypto.DecResult res = DriveCrypto.decryptFile(in, out, pw, current, acct);
            // WRONG-PLAIN when decryption succeeded but gave other bytes.
            v = Arrays.equals(DriveUtil.readFile(out, Integer.MAX_VALUE), expect) ? res.via : "WRONG-PLAIN";
        } catch (DriveUtil.DriveException e) { v = "ERR:" + e.code; }
        catch (Exception e) { v = "ERR:exception"; }
        finally { in.delete(); out.delete(); }
        return v;
    }
    private String errOf(byte[] rshm, String pw, DriveCrypto.Key current, DriveCrypto.AcctKey acct) {
        File in = new File(tmp(), "st-in.rshm"), out = new File(tmp(), "st-out.zip");
        try {
            try (FileOutputStream o = new FileOutputStream(in)) { o.write(rshm); }
            DriveCrypto.decryptFile(in, out, pw, current, acct);
            // NO-ERROR when decryption unexpectedly succeeded.
            return "NO-ERROR";
        } catch (DriveUtil.DriveException e) { return e.code; }
        catch (Exception e) { return "exception"; }
        finally { in.delete(); out.delete(); }
    }

}
