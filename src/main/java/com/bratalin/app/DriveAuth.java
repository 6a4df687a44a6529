/*
 * Runs a PKCE OAuth login against Google for Drive access and keeps the resulting tokens usable
 * for Drive API calls. A login moves through authorize, handleRedirect and exchange, which leaves
 * an unconfirmed candidate on disk. Only confirmCandidate turns that candidate into the stored
 * authorization, after which drive and accessToken use and refresh it. Shared state lives in files
 * under the app's files directory plus the accountSession counter. Every change of account context
 * increments that counter, and work begun under an older value aborts with "account-changed". A
 * random disconnect epoch written to a marker file invalidates saved records, candidates and
 * persisted logins, and handle dispatches the string requests.
 */
package com.bratalin.app;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most mutations run under this instance's monitor. Token refresh is also serialized on
 * refreshLock, and the volatile fields let lock-free readers such as handleRedirect and status see
 * recent values.
 */
final class DriveAuth {
    /**
     * Android OAuth client ids that androidClient picks by package name; they carry no secret
     * because the code exchange relies on the PKCE verifier.
     */
    private static final String CLIENT_OFFICIAL = "RELEASE_CLIENT_ID.apps.googleusercontent.com";
    private static final String CLIENT_DEBUG = "DEBUG_CLIENT_ID.apps.googleusercontent.com";

    /**
     * The only Drive scope requested; exchange rejects a grant that lacks it or that adds any
     * scope outside SIGNIN_SCOPES.
     */
    static final String SCOPE = "https://www.googleapis.com/auth/drive.file";
    /** Scopes that identify the account without accessing Drive data. */
    static final List<String> SIGNIN_SCOPES = Arrays.asList("openid", "email",
        "https://www.googleapis.com/auth/userinfo.email");
    static final String API = "https://www.googleapis.com/drive/v3";
    private static final String AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";
    private static final String TOKEN_URL = "https://oauth2.googleapis.com/token";
    private static final String REVOKE_URL = "https://oauth2.googleapis.com/revoke";
    private static final String FORM = "application/x-www-form-urlencoded";
    /**
     * 600000 ms is ten minutes. It bounds the wait in authorize, the age of a persisted login in
     * restorePending and the age of a candidate in confirmCandidate.
     */
    private static final long LOGIN_WAIT = 600000L;

    /**
     * Returning false makes authorize finish the flow at once with "no-browser".
     */
    interface Opener { boolean open(String url); }
    /**
     * Runs on a background thread with the redirect's code, and its result becomes the flow's
     * result through complete.
     */
    interface CodeHandler { JSONObject handle(String code, Pending p) throws Exception; }

    /**
     * secret is non-null only for the QA client read by qaClient; accessTokenLocked sends it only
     * when present.
     */
    private static final class Client {
        final String id;
        final String secret; // null for Android clients (PKCE)
        Client(String id, String secret) { this.id = id; this.secret = secret; }
    }

    /**
     * One login flow, with its PKCE verifier, state and redirect URI. Its result is set at most
     * once, so a late timeout or cancel cannot overwrite an earlier outcome.
     */
    static final class Pending {
        /**
         * Released by finish; authorize blocks on it for up to LOGIN_WAIT.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final String verifier, state, redirect; // redirect is per-package
        final CodeHandler handler;
        /**
         * True for the Drive login from login and for restored flows. It decides whether the flow
         * is written to drive-login.bin and whether it sets and clears selecting.
         */
        final boolean persist;
        /**
         * A non-null value means the flow is over; ensureActive and complete both test it.
         */
        volatile JSONObject result;
        /**
         * Guarded by synchronized (p) in handleRedirect, so a redirect delivered twice is
         * processed only once.
         */
        boolean handled;
        Pending(String verifier, String state, String redirect, CodeHandler h, boolean persist) {
            this.verifier = verifier; this.state = state; this.redirect = redirect;
            this.handler = h; this.persist = persist;
        }
        /**
         * First caller wins: later calls, such as a timeout after success, are ignored and the
         * latch is counted down exactly once.
         */
        synchronized void finish(JSONObject r) {
            if (result == null) { result = r; done.countDown(); }
        }
    }

    private final Context ctx;
    /**
     * Derived from FLAG_DEBUGGABLE. It gates the QA client file, QA URL capture and
     * qa-import-token.
     */
    final boolean debug;
    /**
     * Per-thread pin of accountSession set by beginDriveSession. drive and assertSession compare
     * against it, so work on that thread fails once the account context moves.
     */
    private final ThreadLocal<Long> driveSession = new ThreadLocal<>();
    /**
     * Random per instance, so a connection string from an earlier process never matches
     * connection() in a later one.
     */
    private final String processConnection = DriveUtil.hex(DriveCrypto.random(16));
    /**
     * Empty means no restore holds the lease. Otherwise it holds the connection() value taken in
     * lockRestore, and login, confirmation, disconnect and forget refuse while it is set.
     */
    private String restoreLease = "";
    /**
     * Incremented by wipe, by a persisted authorize, by confirmCandidate and by cancel-login. It
     * is volatile so that checkSession can read it without the lock.
     */
    private volatile long accountSession;
    /**
     * lastRevoked, refreshes and retried401 are diagnostics that only status reports.
     */
    private long lastRevoked;
    private int refreshes;
    private int retried401;
    /** The Android client registered for this package, if any. */
    private Client androidClient() {
        // Any other package gets null, so configured() is false and login returns "no-client".
        String pkg = ctx.getPackageName();
        String id = "com.bratalin.app".equals(pkg) ? CLIENT_OFFICIAL
            : "com.bratalin.app.debug".equals(pkg) ? CLIENT_DEBUG : null;
        return id != null ? new Client(id, null) : null;
    }

    /** QA-only (debuggable builds): read a desktop client id and secret from
     *  a private file. */
    private Client qaClient() {
        // Always null on non-debuggable builds, which keeps the QA client and everything that
        // depends on it unreachable there.
        if (!debug) return null;
        File f = new File(ctx.getFilesDir(), "qa-google-client.json");
        if (!f.exists()) return null;
        try {
            // Expects a JSON object with an "installed" member holding client_id and
            // client_secret. Any read or parse failure yields null rather than an error.
            JSONObject client = new JSONObject(new String(
                DriveUtil.readFile(f, 65536), StandardCharsets.UTF_8)).getJSONObject("installed");
            return new Client(client.getString("client_id"), client.getString("client_secret"));
        } catch (Exception e) { return null; }
    }

    /**
     * Maps a stored client id back to a known client; load discards records whose client is no
     * longer available, such as a QA record on a release build.
     */
    private Client clientFor(String id) {
        Client a = androidClient();
        if (a != null && a.id.equals(id)) return a;
        Client q = qaClient();
        return q != null && q.id.equals(id) ? q : null;
    }

    DriveAuth(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        // The application context is kept so this object does not hold on to an Activity.
        this.debug = (this.ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Only the Android client counts; a QA client alone does not make the app configured.
     */
    boolean configured() { return androidClient() != null; }

    private File store() { return new File(ctx.getFilesDir(), "drive-auth.bin"); }

    long accountSession() { return accountSession; }

    /** Pin this thread to the account session observed now. */
    void beginDriveSession() { driveSession.set(accountSession); }

    /**
     * Must pair with beginDriveSession in a finally block, as handle does for "check". Otherwise a
     * later call on the same thread would compare against a stale pin.
     */
    void endDriveSession() { driveSession.remove(); }

    /**
     * Throws "account-changed" when the counter has moved since the caller captured expected.
     */
    void checkSession(long expected) throws DriveUtil.DriveException {
        if (expected != accountSession) throw new DriveUtil.DriveException("account-changed");
    }

    /**
     * Without a pin the live counter is compared with itself, so this check is meaningful only
     * between beginDriveSession and endDriveSession.
     */
    void assertSession() throws DriveUtil.DriveException {
        Long expected = driveSession.get();
        checkSession(expected == null ? accountSession : expected);
    }

    /**
     * For example "<hex>:3". Callers echo it back with disconnect, forget or cancel-login, and
     * those requests are refused if it no longer matches.
     */
    String connection() { return processConnection + ":" + accountSession; }

    String accountKey() {
        JSONObject a = load();
        return a == null ? "" : a.optString("accountKey");
    }

    private File disconnected() { return new File(ctx.getFilesDir(), "drive-disconnected"); }

    /**
     * Returns the marker's random text, or "" when no marker exists, or "unreadable" on a read
     * failure. Saved candidates and logins record this value and are accepted only on an exact
     * match.
     */
    private String disconnectEpoch() {
        try {
            return disconnected().exists() ? new String(DriveUtil.readFile(disconnected(),
                1024), StandardCharsets.UTF_8) : "";
        } catch (Exception e) { return "unreadable"; }
    }

    private File candidateFile() { return new File(ctx.getFilesDir(), "drive-candidate.bin"); }

    synchronized boolean restoreActive() { return !restoreLease.isEmpty(); }

    /**
     * Requires the calling thread's session to be current. The lease is the connection string, so
     * an unlockRestore with a string from before a session change leaves the new lease in place.
     */
    synchronized void lockRestore() throws DriveUtil.DriveException {
        assertSession();
        if (!restoreLease.isEmpty()) throw new DriveUtil.DriveException("busy");
        restoreLease = connection();
    }

    synchronized void unlockRestore(String c) {
        if (restoreLease.equals(c)) restoreLease = "";
    }

    /**
     * Returns the cached candidate if there is one, otherwise reads the file. A file whose epoch
     * differs from the current marker is ignored but not deleted, so any wipe after writing
     * invalidates it.
     */
    private JSONObject candidate() {
        if (candidate != null) return candidate;
        try {
            if (candidateFile().exists()) {
                JSONObject c = new JSONObject(new String(DriveStore.read(candidateFile()),
                    StandardCharsets.UTF_8));
                if (disconnectEpoch().equals(c.optString("disconnectEpoch"))) candidate = c;
            }
        } catch (Exception ignore) {}
        return candidate;
    }

    /**
     * Exposes only id, email and accountKey, never the candidate's tokens; a missing field yields
     * null.
     */
    JSONObject candidateInfo() {
        JSONObject c = candidate();
        if (c == null) return null;
        try {
            JSONObject a = c.getJSONObject("auth");
            return new JSONObject().put("id", c.getString("id"))
                .put("email", a.getString("email"))
                .put("accountKey", a.getString("accountKey"));
        } catch (Exception e) { return null; }
    }

    /**
     * Drops the cache as well as the file and its .tmp sibling, so candidate() cannot reload it.
     */
    private void clearCandidate() {
        candidate = null;
        candidateFile().delete();
        new File(candidateFile().getPath() + ".tmp").delete();
    }

    private JSONObject mem;
    private boolean loaded;
    /** The single "connected" definition: a disconnect marker that exists or
     *  a record that cannot be proven valid both mean disconnected. */
    synchronized JSONObject load() {
        // Once loaded, the cached record is returned until save, wipe or a failed confirmation
        // resets mem or loaded.
        if (loaded) return mem;
        loaded = true;
        mem = null;
        try {
            // An existing disconnect marker wins over any stored record, which makes the marker
            // alone enough to mean disconnected.
            if (!disconnected().exists() && store().exists()) {
                JSONObject a = new JSONObject(new String(DriveStore.read(store()),
                    StandardCharsets.UTF_8));
                // A record counts only with version 1, a non-empty refresh token and a client
                // still known to clientFor; parse or read failures also leave mem null.
                if (a.optInt("v") == 1 && !a.optString("rt").isEmpty()
                    && clientFor(a.optString("client")) != null) mem = a;
            }
        } catch (Exception ignore) {}
        return mem;
    }

    /**
     * mem changes only after the write succeeds. A failed write becomes "no-secure-storage" and
     * leaves the previous in-memory record in place.
     */
    private synchronized void save(JSONObject auth) throws DriveUtil.DriveException {
        try { DriveStore.write(store(), auth.toString().getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new DriveUtil.DriveException("no-secure-storage"); }
        mem = auth;
        loaded = true;
    }

    /** Synchronously publish the disconnect marker before clearing the rest. */
    private synchronized void wipe() throws DriveUtil.DriveException {
        // A fresh random epoch per disconnect invalidates saved logins and candidates.
        try (FileOutputStream f = new FileOutputStream(disconnected())) {
            // 24 random bytes become 48 hex characters. The fd is synced so the marker is durable
            // before the auth file is deleted below.
            f.write(DriveUtil.hex(DriveCrypto.random(24)).getBytes(StandardCharsets.UTF_8));
            f.getFD().sync();
        } catch (Exception e) { throw new DriveUtil.DriveException("disconnect-failed"); }
        // These steps come after the marker, so a crash part-way still reads as disconnected. The
        // session increment aborts in-flight work, and loaded=true with mem=null keeps load from
        // rereading the file.
        clearCandidate();
        selecting = false;
        accountSession++;
        mem = null;
        loaded = true;
        store().delete();
        new File(store().getPath() + ".tmp").delete();
    }

    boolean connected() { return load() != null; }

    String email() {
        JSONObject a = load();
        return a == null ? "" : a.optString("email");
    }

    /**
     * Form-encoded POST to the token endpoint, shared by the code exchange and refresh.
     */
    private DriveUtil.Resp tokenCall(Map<String, String> params) throws DriveUtil.DriveException {
        byte[] form = DriveUtil.form(params).getBytes(StandardCharsets.UTF_8);
        return DriveUtil.http("POST", TOKEN_URL,
            DriveUtil.map("Content-Type", FORM), form, 0, form.length);
    }

    /**
     * True only for HTTP 200. Transport failures propagate as DriveException, and disconnect
     * records them as revokeError.
     */
    private boolean revoke(String token) throws DriveUtil.DriveException {
        byte[] form = DriveUtil.form(DriveUtil.map("token", token)).getBytes(StandardCharsets.UTF_8);
        return DriveUtil.http("POST", REVOKE_URL,
            DriveUtil.map("Content-Type", FORM), form, 0, form.length).code == 200;
    }

    // -- login -------------------------------------------------------------

    private File loginFile() { return new File(ctx.getFilesDir(), "drive-login.bin"); }

    /** Rehydrates an exact-epoch, fresh PKCE secret so a process death between
     *  browser and redirect delivery does not lose the login. */
    private synchronized Pending restorePending() {
        // Reached only from handleRedirect when no flow is in memory, for example after the
        // process was restarted while the browser was open.
        File f = loginFile();
        if (!f.exists()) return null;
        try {
            JSONObject j = new JSONObject(new String(DriveStore.read(f), StandardCharsets.UTF_8));
            // Accepted only if the epoch matches exactly and the file is at most ten minutes old.
            // Anything else, including a parse failure, deletes the file.
            if (disconnectEpoch().equals(j.optString("disconnectEpoch"))
                && System.currentTimeMillis() - j.optLong("at") <= LOGIN_WAIT) {
                // A restored flow always uses exchange and persist=true, whatever flow originally
                // wrote the file.
                pending = new Pending(j.getString("verifier"), j.getString("state"),
                    j.getString("redirect"), this::exchange, true);
                return pending;
            }
        } catch (Exception ignore) {}
        f.delete();
        return null;
    }

    /** Current login flow. One-shot. */
    private volatile Pending pending;
    /**
     * True from the start of a persisted login until a candidate is stored or the flow ends.
     * verifyAccount and status treat it as a pending account selection.
     */
    private volatile boolean selecting;
    /**
     * lastLogin is a summary of the last completed flow for status; candidate caches the value
     * read by candidate().
     */
    private volatile JSONObject lastLogin, candidate;

    /**
     * Called after network steps so that tokens for a flow that was replaced, canceled or timed
     * out are not used.
     */
    synchronized void ensureActive(Pending p) throws DriveUtil.DriveException {
        if (pending != p || p.result != null) throw new DriveUtil.DriveException("canceled");
    }

    /**
     * Deletes the login file even when nothing is pending, so a persisted login from an earlier
     * process cannot be restored afterwards.
     */
    synchronized void cancelPending(String reason) {
        Pending old = pending;
        pending = null;
        if (old != null) {
            old.finish(DriveUtil.err(reason));
            if (old.persist) selecting = false;
        }
        loginFile().delete();
        new File(loginFile().getPath() + ".tmp").delete();
    }

    /**
     * A stale or already finished flow is ignored, so only the current flow records lastLogin and
     * clears pending.
     */
    private synchronized void complete(Pending p, JSONObject r) {
        if (pending != p || p.result != null) return;
        try { lastLogin = new JSONObject().put("at", System.currentTimeMillis())
            .put("ok", r.optBoolean("ok")).put("error", r.optString("error")); } catch (Exception ignore) {}
        p.finish(r);
        if (p.persist) selecting = false;
        pending = null;
        loginFile().delete();
    }

    /** Starts the Drive-scoped connection flow; blocks until the code exchange
     *  finishes, up to the 10-minute login window. */
    JSONObject login(Opener opener) {
        synchronized (this) {
            if (!restoreLease.isEmpty()) return DriveUtil.err("restore-in-progress");
        }
        return authorize(opener, SCOPE,
            DriveUtil.map("access_type", "offline", "prompt", "select_account consent"),
            true, this::exchange);
    }

    /** One OAuth lifecycle: PKCE and state, browser, redirect code, finish-once.
     *  {@code extra} params are added to the authorization request. */
    JSONObject authorize(Opener opener, String scope, Map<String, String> extra,
                         boolean persist, CodeHandler handler) {
        Client client = androidClient();
        if (client == null) return DriveUtil.err("no-client");
        // The verifier is 64 random bytes, base64url encoded; the challenge is the base64url
        // SHA-256 of its ASCII bytes, matching the S256 method sent below.
        String verifier = DriveUtil.b64url(DriveCrypto.random(64));
        String challenge;
        try {
            challenge = DriveUtil.b64url(MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) { return DriveUtil.err("exception"); }
        String state = DriveUtil.b64url(DriveCrypto.random(32));

        // For example "com.bratalin.app:/oauth2redirect" in the release package.
        Pending p = new Pending(verifier, state, ctx.getPackageName() + ":/oauth2redirect", handler, persist);
        synchronized (this) {
            // Any earlier flow finishes with "replaced", so the thread waiting on it returns that
            // error.
            cancelPending("replaced");
            pending = p;
            if (persist) {
                // A Drive login bumps the session, which aborts Drive work for the old account,
                // and drops any earlier candidate.
                accountSession++;
                clearCandidate();
                selecting = true;
            }
            if (persist) {
                // Lets a redirect survive process death. A write failure is ignored, so the flow
                // still works but cannot be restored.
                try {
                    DriveStore.write(loginFile(), new JSONObject().put("verifier", p.verifier)
                        .put("state", p.state).put("redirect", p.redirect).put("at", System.currentTimeMillis())
                        .put("disconnectEpoch", disconnectEpoch()).toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignore) {}
            } else loginFile().delete();
        }
        Map<String, String> params = DriveUtil.map("client_id", client.id,
            "redirect_uri", p.redirect, "response_type", "code", "scope", scope);
        if (extra != null) params.putAll(extra);
        // PKCE and state go in last, so entries in extra cannot replace them.
        params.putAll(DriveUtil.map("code_challenge", challenge,
            "code_challenge_method", "S256", "state", state));
        String url = AUTH_URL + "?" + DriveUtil.form(params);
        // Debug-only QA capture: write the authorization URL to a private file
        // instead of opening a browser. Pending and completion stay unchanged.
        boolean opened = true;
        // Needs both a debuggable build and the marker file; if the capture file cannot be
        // written, the flow fails as "no-browser".
        if (debug && new File(ctx.getFilesDir(), "qa-login-capture").exists()) {
            try (FileOutputStream o = new FileOutputStream(new File(ctx.getFilesDir(), "qa-auth-url.txt"))) {
                o.write(url.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) { opened = false; }
        } else opened = opener.open(url);
        // When the flow has finished this way, the latch is already released and the await below
        // returns at once.
        if (!opened) complete(p, DriveUtil.err("no-browser"));
        boolean finished;
        // An interrupt is treated like a timeout.
        try { finished = p.done.await(LOGIN_WAIT, TimeUnit.MILLISECONDS); }
        catch (InterruptedException e) { finished = false; }
        if (!finished) complete(p, DriveUtil.err("timeout"));
        synchronized (this) {
            // complete normally clears this already; the check only removes state still owned by
            // this flow.
            if (pending == p) { pending = null; loginFile().delete(); }
        }
        return p.result;
    }

    /** Redirect callback. Validates state, fails closed on anything else,
     *  and finishes only the current flow. */
    void handleRedirect(Uri uri) {
        // Read without the lock; if no flow is in memory, a persisted one is tried.
        Pending p = pending;
        boolean restored = false;
        if (p == null) {
            p = restorePending();
            restored = p != null;
        }
        if (p == null) return;
        // A missing state becomes "null", which cannot equal the encoding of 32 random bytes. The
        // comparison is constant-time, and a mismatch is dropped without ending the flow.
        String st = String.valueOf(uri.getQueryParameter("state"));
        if (!MessageDigest.isEqual(st.getBytes(StandardCharsets.UTF_8),
            p.state.getBytes(StandardCharsets.UTF_8))) return;
        synchronized (p) {
            if (p.handled) return;
            p.handled = true;
        }
        // A restored login is consumed once it has been claimed.
        if (restored) loginFile().delete();
        String err = uri.getQueryParameter("error");
        if (err != null) {
            // For example access_denied gives "denied", while a 50-character error keeps only its
            // first 40 characters after "google-".
            complete(p, DriveUtil.err("access_denied".equals(err) ? "denied"
                : "google-" + (err.length() > 40 ? err.substring(0, 40) : err)));
            return;
        }
        String code = uri.getQueryParameter("code");
        // A missing, empty or longer than 2048-character code ends the flow as "no-code".
        if (code == null || code.isEmpty() || code.length() > 2048) {
            complete(p, DriveUtil.err("no-code"));
            return;
        }
        Pending current = p;
        // The handler makes network calls, so it runs on a new thread. complete ignores its result
        // if the flow was replaced in the meantime.
        new Thread(() -> {
            JSONObject r;
            try { r = current.handler.handle(code, current); }
            catch (DriveUtil.DriveException e) { r = DriveUtil.err(e); }
            catch (Exception e) { r = DriveUtil.err("exchange"); }
            complete(current, r);
        }).start();
    }

    /** Code→tokens exchange with the Android client and the PKCE verifier.
     *  Throws DriveUtil.DriveException with the reason codes the bridge
     *  surfaces. Returns the raw token response. */
    JSONObject tokens(String code, Pending p) throws Exception {
        Client client = androidClient();
        if (client == null) throw new DriveUtil.DriveException("no-client");
        DriveUtil.Resp t = tokenCall(DriveUtil.map("code", code, "client_id", client.id,
            "redirect_uri", p.redirect, "grant_type", "authorization_code",
            "code_verifier", p.verifier));
        JSONObject r = t.json();
        if (t.code != 200) {
            throw new DriveUtil.DriveException(t.code == 418 ? "filtered"
                : "token-" + (r.optString("error").isEmpty() ? String.valueOf(t.code)
                : r.optString("error")));
        }
        ensureActive(p);
        return r;
    }

    String androidClientId() {
        Client client = androidClient();
        return client == null ? null : client.id;
    }

    /**
     * permissionId must be a non-empty string and emailAddress non-empty. accountKey is the hex
     * SHA-256 of permissionId, so the raw id is never stored.
     */
    private static JSONObject accountOf(JSONObject about) throws DriveUtil.DriveException {
        JSONObject user = about.optJSONObject("user");
        if (user == null || !(user.opt("permissionId") instanceof String)
            || user.optString("permissionId").isEmpty()
            || user.optString("emailAddress").isEmpty())
            throw new DriveUtil.DriveException("identity-unverified");
        try {
            return new JSONObject()
                .put("accountKey", DriveUtil.hex(MessageDigest.getInstance("SHA-256")
                    .digest(user.getString("permissionId").getBytes(StandardCharsets.UTF_8))))
                .put("email", user.getString("emailAddress"));
        } catch (Exception e) {
            throw new DriveUtil.DriveException("identity-unverified");
        }
    }

    /** Stored auth is untouched while this token proves that it is valid and
     *  belongs to one stable account. */
    private JSONObject candidateIdentity(String token) throws DriveUtil.DriveException {
        DriveUtil.Resp r = DriveUtil.http("GET",
            API + "/about?fields=user(permissionId,emailAddress)",
            DriveUtil.map("Authorization", "Bearer " + token), null, 0, 0);
        // A 403 means the token lacks Drive access; any other failure status is
        // "identity-unverified".
        if (r.code != 200) throw new DriveUtil.DriveException(
            r.code == 403 ? "scope-not-granted" : "identity-unverified");
        return accountOf(r.json());
    }

    /** Explicit confirmation of the candidate account.
     *  A changed session, new candidate or different identity refuses it. */
    private JSONObject confirmCandidate(String id) throws Exception {
        synchronized (this) {
            if (!restoreLease.isEmpty()) throw new DriveUtil.DriveException("restore-in-progress");
        }
        JSONObject c = candidate();
        long session = accountSession;
        // The id must match the current candidate, and the candidate must be no older than ten
        // minutes.
        if (c == null || !id.equals(c.optString("id"))
            || System.currentTimeMillis() - c.optLong("at") > LOGIN_WAIT)
            throw new DriveUtil.DriveException("confirmation-expired");
        JSONObject a = c.getJSONObject("auth");
        JSONObject identity = candidateIdentity(a.optString("at"));
        synchronized (this) {
            if (!restoreLease.isEmpty())
                throw new DriveUtil.DriveException("restore-in-progress");
            checkSession(session);
            // Reference inequality means the candidate was replaced during the network call.
            if (candidate() != c || !identity.getString("accountKey").equals(a.getString("accountKey")))
                throw new DriveUtil.DriveException("account-changed");
            // Bumped before saving so work pinned to the previous account aborts.
            accountSession++;
            a.put("email", identity.getString("email"));
            save(a);
            // The disconnect marker must go for the saved auth to count as
            // connected; if it cannot be removed, drop the auth from memory.
            if (disconnected().exists() && !disconnected().delete()) {
                mem = null;
                loaded = false; // drop the unmarked authorization from memory
                throw new DriveUtil.DriveException("disconnect-failed");
            }
            clearCandidate();
            selecting = false;
            // A candidate file left behind after clearCandidate is reported as a disconnect
            // failure even though the auth is already saved.
            if (candidateFile().exists()) throw new DriveUtil.DriveException("disconnect-failed");
            return new JSONObject().put("ok", true)
                .put("email", identity.getString("email"))
                .put("accountKey", identity.getString("accountKey"))
                .put("connection", connection());
        }
    }

    /** Reconciles the stored token with its independently proven
     *  cloud identity. */
    JSONObject verifyAccount() throws Exception {
        // Refuses while a login, a candidate or a persisted login is pending, since the stored
        // record may be about to change.
        assertSession();
        if (selecting || candidate() != null || loginFile().exists())
            throw new DriveUtil.DriveException("account-selection-pending");
        if (load() == null) throw new DriveUtil.DriveException("not-connected");
        // Goes through drive, so it uses and, if needed, refreshes the stored token.
        JSONObject identity = accountOf(driveJson("GET",
            "/about?fields=user(permissionId,emailAddress)", null));
        synchronized (this) {
            assertSession();
            JSONObject live = load();
            if (live == null) throw new DriveUtil.DriveException("not-connected");
            // A stored key that differs from the proven one is an "account-mismatch"; an empty key
            // is backfilled below, and a changed email is updated.
            if (!live.optString("accountKey").isEmpty()
                && !live.getString("accountKey").equals(identity.getString("accountKey")))
                throw new DriveUtil.DriveException("account-mismatch");
            if (live.optString("accountKey").isEmpty()
                || !live.optString("email").equals(identity.getString("email")))
            save(new JSONObject(live.toString())
                .put("accountKey", identity.getString("accountKey"))
                .put("email", identity.getString("email")));
        }
        return identity;
    }

    /**
     * Turns a redirect code into a candidate rather than a saved authorization; failures come back
     * as error objects, not exceptions.
     */
    private JSONObject exchange(String code, Pending p) throws Exception {
        Client client = androidClient();
        if (client == null) return DriveUtil.err("no-client");
        JSONObject r;
        try { r = tokens(code, p); }
        catch (DriveUtil.DriveException e) { return DriveUtil.err(e.code); }
        List<String> scopes = new ArrayList<>();
        // For example a granted scope of "openid email <drive.file scope>" passes, while any
        // additional non-sign-in scope gives "scope-too-broad".
        for (String s : r.optString("scope").trim().split("\\s+")) if (!s.isEmpty()) scopes.add(s);
        boolean driveGranted = scopes.contains(SCOPE);
        boolean extraDrive = false;
        for (String s : scopes) if (!s.equals(SCOPE) && !SIGNIN_SCOPES.contains(s)) extraDrive = true;
        if (!driveGranted || extraDrive)
            return DriveUtil.err(driveGranted ? "scope-too-broad" : "scope-not-granted");
        if (r.optString("refresh_token").isEmpty()) return DriveUtil.err("no-refresh-token");
        // expires_in must be 1 to 86400 seconds.
        if (r.optString("access_token").isEmpty() || r.optLong("expires_in") <= 0
            || r.optLong("expires_in") > 86400L) return DriveUtil.err("bad-response");

        long now = System.currentTimeMillis();
        // atExp is absolute milliseconds, for example expires_in 3599 gives now+3599000.
        // rtExpiresAt stays 0 when Google sends no refresh lifetime.
        JSONObject a = new JSONObject()
            .put("v", 1).put("client", client.id)
            .put("rt", r.getString("refresh_token")).put("at", r.optString("access_token"))
            .put("atExp", now + r.optLong("expires_in") * 1000L)
            .put("email", "").put("since", now).put("refreshedAt", now)
            .put("refreshCount", 0)
            .put("rtExpiresAt", r.has("refresh_token_expires_in")
                ? now + r.optLong("refresh_token_expires_in") * 1000L : 0L);
        // If identity fails, the stored authorization is untouched and no
        // candidate is kept.
        JSONObject identity = candidateIdentity(a.optString("at"));
        synchronized (this) {
            // Rechecked after the network call so a canceled or replaced flow leaves no candidate.
            ensureActive(p);
            a.put("accountKey", identity.getString("accountKey"))
                .put("email", identity.getString("email"));
            JSONObject c = new JSONObject().put("id", DriveUtil.hex(DriveCrypto.random(24)))
                .put("at", now).put("disconnectEpoch", disconnectEpoch()).put("auth", a);
            // A failed write propagates out of exchange, and the redirect thread turns it into an
            // error result.
            DriveStore.write(candidateFile(), c.toString().getBytes(StandardCharsets.UTF_8));
            candidate = c;
            selecting = false;
            return new JSONObject().put("ok", true).put("pendingConfirmation", true)
                .put("candidate", candidateInfo());
        }
    }

    // -- access tokens -----------------------------------------------------

    private final Object refreshLock = new Object();

    private String accessToken(boolean force) throws DriveUtil.DriveException {
        synchronized (refreshLock) { return accessTokenLocked(force); }
    }

    /**
     * Reuses the cached token while it has more than 60 s left. For example atExp = now+90 s is
     * reused, while now+30 s or force=true refreshes.
     */
    private String accessTokenLocked(boolean force) throws DriveUtil.DriveException {
        long session = accountSession;
        JSONObject a = load();
        if (a == null) throw new DriveUtil.DriveException("not-connected");
        if (!force && !a.optString("at").isEmpty()
            && a.optLong("atExp") - 60000L > System.currentTimeMillis()) return a.optString("at");
        Client client = clientFor(a.optString("client"));
        if (client == null) throw new DriveUtil.DriveException("no-client");
        String rt = a.optString("rt");
        Map<String, String> params = DriveUtil.map("client_id", client.id,
            "refresh_token", rt, "grant_type", "refresh_token");
        if (client.secret != null) params.put("client_secret", client.secret);
        DriveUtil.Resp t = tokenCall(params);
        JSONObject r = t.json();
        // The token call runs outside the instance lock, so its result is applied only if the
        // session and refresh token are still those the call used.
        synchronized (this) {
            checkSession(session);
            JSONObject current = load();
            if (current == null || !rt.equals(current.optString("rt")))
                throw new DriveUtil.DriveException("account-changed");
            if (t.code != 200) {
                // invalid_grant here means Google revoked the grant.
                if ("invalid_grant".equals(r.optString("error"))) {
                    // The wipe leaves the app disconnected, and lastRevoked shows the time in
                    // status.
                    wipe();
                    lastRevoked = System.currentTimeMillis();
                    throw new DriveUtil.DriveException("revoked");
                }
                throw new DriveUtil.DriveException(t.code == 418 ? "filtered"
                    : "token-" + (r.optString("error").isEmpty() ? String.valueOf(t.code)
                    : r.optString("error")), t.code, "");
            }
        }
        if (r.optString("access_token").isEmpty() || r.optLong("expires_in") <= 0
            || r.optLong("expires_in") > 86400L) throw new DriveUtil.DriveException("bad-response");
        // Each refresh re-proves the identity with the new token before anything is saved.
        JSONObject identity = candidateIdentity(r.optString("access_token"));
        synchronized (this) {
            checkSession(session);
            JSONObject current = load();
            if (current == null || !rt.equals(current.optString("rt")))
                throw new DriveUtil.DriveException("account-changed");
            if (!current.optString("accountKey").isEmpty()
                && !current.optString("accountKey").equals(identity.optString("accountKey")))
                throw new DriveUtil.DriveException("account-mismatch");
            JSONObject next;
            try {
                // A copy is edited so the cached record changes only when save succeeds.
                next = new JSONObject(current.toString());
                long now = System.currentTimeMillis();
                next.put("accountKey", identity.getString("accountKey"))
                    .put("email", identity.getString("email"))
                    .put("at", r.getString("access_token"))
                    .put("atExp", now + r.optLong("expires_in") * 1000L)
                    .put("refreshedAt", now).put("refreshCount", next.optInt("refreshCount") + 1);
                // A rotated refresh token replaces the old one, and rtRotated counts the
                // rotations.
                if (!r.optString("refresh_token").isEmpty() && !r.optString("refresh_token").equals(rt))
                    next.put("rt", r.getString("refresh_token"))
                        .put("rtRotated", next.optInt("rtRotated") + 1);
            } catch (Exception e) { throw new DriveUtil.DriveException("bad-response"); }
            save(next);
            refreshes++;
            return next.optString("at");
        }
    }

    // -- drive -------------------------------------------------------------

    /** Authenticated call with one transparent 401 retry. */
    DriveUtil.Resp drive(String method, String url, Map<String, String> headers,
            byte[] body, int off, int len, File file, int... okCodes) throws DriveUtil.DriveException {
        // Uses the thread's pinned session if present, otherwise the live counter.
        long session = driveSession.get() == null ? accountSession : driveSession.get();
        checkSession(session);
        if (!url.startsWith("https://")) url = API + url;
        DriveUtil.Resp r;
        int attempt = 0;
        while (true) {
            Map<String, String> h = new LinkedHashMap<>();
            if (headers != null) h.putAll(headers);
            h.put("Authorization", "Bearer " + accessToken(attempt > 0));
            // Checks before and after the request, so an account change during it raises
            // "account-changed" instead of returning the response.
            checkSession(session);
            r = DriveUtil.http(method, url, h, body, off, len, file);
            checkSession(session);
            // Only one retry: the second attempt forces a refresh, and a second 401 falls through
            // as "drive-401".
            if (r.code == 401 && attempt == 0) { retried401++; attempt++; continue; }
            break;
        }
        // Any 2xx, or a code listed in okCodes, such as 404 for callers that expect it, counts as
        // success.
        boolean ok = r.code >= 200 && r.code < 300;
        for (int c : okCodes) if (c == r.code) ok = true;
        if (!ok) {
            r.text().replaceAll("\\s+", " ");
            boolean quota = false;
            boolean scope = false;
            boolean rate = false;
            // Classifies in order: 418 gives "filtered", 403 with storageQuotaExceeded gives
            // "drive-full", 403 with insufficientPermissions gives "scope-not-granted", 429 or a
            // rate reason gives "rate-limited", and otherwise for example "drive-404".
            JSONObject e = r.json().optJSONObject("error");
            JSONArray errs = e == null ? null : e.optJSONArray("errors");
            for (int i = 0; errs != null && i < errs.length(); i++) {
                JSONObject reason = errs.optJSONObject(i);
                String v = reason == null ? "" : reason.optString("reason");
                if ("storageQuotaExceeded".equals(v)) quota = true;
                if ("insufficientPermissions".equals(v)) scope = true;
                if ("rateLimitExceeded".equals(v) || "userRateLimitExceeded".equals(v)) rate = true;
            }
            rate = r.code == 429 || rate;
            throw new DriveUtil.DriveException(r.code == 418 ? "filtered"
                : r.code == 403 && quota ? "drive-full"
                : r.code == 403 && scope ? "scope-not-granted"
                : rate ? "rate-limited"
                : "drive-" + r.code,
                r.code, "");
        }
        return r;
    }

    JSONObject driveJson(String method, String url, JSONObject body) throws DriveUtil.DriveException {
        // The JSON content type is sent only with a body, and an unparseable response becomes
        // "bad-response".
        byte[] b = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        DriveUtil.Resp r = drive(method, url,
            b != null ? DriveUtil.map("Content-Type", "application/json; charset=UTF-8") : null,
            b, 0, b == null ? 0 : b.length, null);
        JSONObject j;
        try { j = new JSONObject(r.text()); }
        catch (Exception e) { throw new DriveUtil.DriveException("bad-response"); }
        // Checked again after parsing so a result from a switched account is not returned.
        assertSession();
        return j;
    }

    private String aboutEmail() throws DriveUtil.DriveException {
        // An absent user object yields an empty string rather than an error.
        JSONObject u = driveJson("GET", "/about?fields=user(emailAddress)", null).optJSONObject("user");
        return u == null ? "" : u.optString("emailAddress");
    }

    // -- status & disconnect ------------------------------------------------

    JSONObject status() throws Exception {
        JSONObject a = load();
        Client client = androidClient();
        long now = System.currentTimeMillis();
        // accessMinutesLeft truncates, so 119999 ms left reports 1.
        return new JSONObject()
            .put("configured", client != null)
            .put("clientId", client == null ? "" : client.id)
            .put("secureStorage", true)
            .put("connection", connection())
            .put("accountKey", accountKey())
            .put("candidate", candidateInfo() == null ? JSONObject.NULL : candidateInfo())
            .put("selectionPending", selecting || candidate() != null)
            .put("connected", a != null).put("email", a == null ? "" : a.optString("email"))
            .put("accessMinutesLeft", a == null || a.optLong("atExp") <= now ? 0
                : (a.optLong("atExp") - now) / 60000L)
            .put("connectedSince", a == null ? "" : DriveUtil.iso(a.optLong("since")))
            .put("refreshCount", a == null ? 0 : a.optInt("refreshCount"))
            .put("store", new JSONObject().put("file", "drive-auth.bin")
                .put("exists", store().exists()).put("bytes", store().length())
                .put("encrypted", true))
            .put("revokedAt", lastRevoked == 0 ? "" : DriveUtil.iso(lastRevoked))
            .put("loginPending", pending != null)
            .put("lastLogin", lastLogin == null ? JSONObject.NULL : lastLogin)
            .put("stats", new JSONObject().put("refreshes", refreshes).put("retried401", retried401));
    }

    /**
     * Requires expectedConnection, when given, to match. Local state is wiped under the lock
     * first, and the refresh token read beforehand is revoked afterwards without the lock.
     */
    private JSONObject disconnect(String expectedConnection) throws Exception {
        JSONObject a;
        synchronized (this) {
            if (expectedConnection != null && !expectedConnection.equals(connection()))
                throw new DriveUtil.DriveException("account-changed");
            if (!restoreLease.isEmpty()) return DriveUtil.err("restore-in-progress");
            a = load();
            // The flow is canceled before the wipe, so a late redirect finds no flow in memory,
            // and the deleted login file cannot be restored.
            cancelPending("disconnect"); // prevent a stale browser return resurrecting auth
            wipe(); // disconnected intent is published synchronously before return
        }
        // Even without a stored record the wipe has run, so any candidate or marker state is
        // reset.
        if (a == null) return new JSONObject().put("ok", true).put("wasConnected", false)
            .put("storeFileRemoved", !store().exists());
        // Local disconnect stands regardless of whether revocation succeeds.
        boolean revoked = false;
        String revokeError = "";
        try {
            revoked = revoke(a.optString("rt"));
            if (!revoked) revokeError = "google-refused";
        } catch (DriveUtil.DriveException e) { revokeError = e.code; }
        return new JSONObject().put("ok", true).put("wasConnected", true)
            .put("revokedAtGoogle", revoked).put("revokeError", revokeError)
            .put("storeFileRemoved", !store().exists());
    }

    /** Clears app state without revoking at Google. Refused while a restore
     *  holds the lease. */
    synchronized boolean forget() {
        if (!restoreLease.isEmpty()) return false;
        cancelPending("forget");
        try { wipe(); } catch (DriveUtil.DriveException e) { return false; }
        return !candidateFile().exists() && !new File(candidateFile().getPath() + ".tmp").exists()
            && !store().exists() && !loginFile().exists()
            && !new File(loginFile().getPath() + ".tmp").exists()
            && !new File(store().getPath() + ".tmp").exists();
    }

    // -- debug-only QA token import -----------------------------------------
    // Only reachable on debuggable builds: imports {rt,email} from a private
    // file for use with the QA client.

    private JSONObject qaImportToken() throws Exception {
        // Needs a QA client, so it yields "nothing-to-import" on release builds.
        File f = new File(ctx.getFilesDir(), "qa-token.json");
        Client client = qaClient();
        if (!f.exists() || client == null) return DriveUtil.err("nothing-to-import");
        JSONObject in;
        try { in = new JSONObject(new String(DriveUtil.readFile(f, 65536),
            StandardCharsets.UTF_8)); }
        finally { f.delete(); } // a token must not survive the import attempt
        if (in.optString("rt").isEmpty()) return DriveUtil.err("bad-token-file");
        long now = System.currentTimeMillis();
        // Empty access token and atExp 0 mean the first drive call refreshes with the QA client's
        // secret.
        save(new JSONObject().put("v", 1).put("client", client.id).put("rt", in.getString("rt"))
            .put("at", "").put("atExp", 0).put("email", in.optString("email"))
            .put("since", now).put("refreshedAt", 0).put("refreshCount", 0).put("rtExpiresAt", 0));
        return new JSONObject().put("ok", true).put("email", in.optString("email"));
    }

    /** Stored secrets that a secret scan must never find elsewhere. */
    List<String[]> secretsForScan() {
        // Empty strings are included when a field is unset, such as the access token right after a
        // QA import.
        List<String[]> out = new ArrayList<>();
        JSONObject a = load();
        if (a != null) {
            out.add(new String[]{"refresh_token", a.optString("rt")});
            out.add(new String[]{"access_token", a.optString("at")});
        }
        Client c = qaClient();
        if (c != null && c.secret != null) out.add(new String[]{"client_secret", c.secret});
        return out;
    }

    // -- bridge entry --------------------------------------------------------
    // Requests: status | login | check | confirm:<id> | cancel-login |
    // disconnect | forget | qa-import-token (debug only).

    /** forget, disconnect and cancel-login may carry ":<connection>"; they
     *  are refused if the connection has changed since. */
    String handle(String op, Opener opener) {
        try {
            String expected = null;
            // For example "disconnect:abc:3" yields op "disconnect" with expected "abc:3", since
            // only the first colon after the action splits.
            for (String action : new String[]{"forget", "disconnect", "cancel-login"}) {
                if (op.startsWith(action + ":")) {
                    expected = op.substring(action.length() + 1);
                    op = action;
                    break;
                }
            }
            if ("status".equals(op)) return status().toString();
            if ("login".equals(op)) return login(opener).toString();
            if ("check".equals(op)) {
                // Bind the check to the current account session.
                beginDriveSession();
                try {
                    return verifyAccount().put("ok", true).put("connection", connection()).toString();
                } finally { endDriveSession(); }
            }
            // The text after the 8-character "confirm:" prefix is the candidate id.
            if (op.startsWith("confirm:")) return confirmCandidate(op.substring(8)).toString();
            if ("cancel-login".equals(op)) {
                synchronized (this) {
                    if (expected != null && !expected.equals(connection()))
                        throw new DriveUtil.DriveException("account-changed");
                    cancelPending("canceled");
                    clearCandidate();
                    selecting = false;
                    // Bumping the session aborts Drive work and any confirmation started before
                    // the cancel.
                    accountSession++;
                }
                return new JSONObject().put("ok", true).toString();
            }
            if ("disconnect".equals(op)) return disconnect(expected).toString();
            if ("forget".equals(op)) {
                // forget is also synchronized; the lock is reentrant, so the connection check and
                // the wipe are atomic together.
                synchronized (this) {
                    if (expected != null && !expected.equals(connection()))
                        throw new DriveUtil.DriveException("account-changed");
                    return (forget() ? new JSONObject().put("ok", true)
                        : DriveUtil.err(restoreActive() ? "restore-in-progress" : "disconnect-failed")).toString();
                }
            }
            if (debug && "qa-import-token".equals(op)) return qaImportToken().toString();
            return DriveUtil.err("unknown-op").toString();
        } catch (DriveUtil.DriveException e) {
            JSONObject o = DriveUtil.err(e);
            try { o.put("connected", connected()); }
            catch (Exception ignore) {}
            return o.toString();
        } catch (Exception e) {
            // Unexpected exceptions become "exception" with the message text, where a null message
            // becomes "null".
            return DriveUtil.err(new DriveUtil.DriveException("exception", 0,
                String.valueOf(e.getMessage()))).toString();
        }
    }
}
