/*
 * Answers a small JSON request protocol for linking a Google account to a device. handle reads a
 * bind value from the body and compares it with the link loaded from disk. A link op runs signIn,
 * whose authorize callback swaps the code for tokens and checks them with claims. The result is
 * held in memory as a candidate, and only a later confirm-link writes it with save. The generation
 * counter and linkCandidate are shared under this object's lock, so cancel-link, unlink or any
 * newer request can void a sign-in still running in the browser.
 */
package com.bratalin.app;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Links a Google account to this device through the browser OAuth flow of {@link DriveAuth}.
 * The claims of the returned id_token (issuer, audience, expiry, issue time, nonce and subject) are
 * checked here; the link is stored together with a bind value that later requests must present.
 */
final class GoogleSignIn {

    /**
     * link refuses to start unless secure() is true; confirm() runs before a link only when the
     * body asks for it, and always before a verify.
     */
    interface DeviceConfirm {
        boolean secure();
        /** "ok" on success, otherwise an error code. */
        String confirm();
    }

    /**
     * Only identity scopes are asked for, so this grant carries no Drive access.
     */
    private static final String SCOPES = "openid email";
    private static GoogleSignIn inst;
    /**
     * Lazily built once from the application context and the DriveAuth owned by DriveBackup, so
     * every caller shares one generation counter and one candidate.
     */
    static synchronized GoogleSignIn get(Context c) {
        if (inst == null) inst = new GoogleSignIn(c.getApplicationContext(), DriveBackup.get(c).auth);
        return inst;
    }

    private final Context ctx;
    private final DriveAuth auth;
    private GoogleSignIn(Context c, DriveAuth auth) { this.ctx = c; this.auth = auth; }

    private File store() { return new File(ctx.getFilesDir(), "google-signin.bin"); }
    /**
     * While this marker exists, load reports no link even if the store file is still there; only a
     * successful confirm-link deletes it.
     */
    private File disconnected() { return new File(ctx.getFilesDir(), "google-signin-disconnected"); }
    /**
     * Returns null for the marker, a missing or unreadable file, bad JSON, a version other than 1,
     * an empty sub or a bind that is not 64 lowercase hex, so callers treat all of these as not
     * linked.
     */
    private JSONObject load() {
        try {
            if (disconnected().exists() || !store().exists()) return null;
            JSONObject j = new JSONObject(new String(DriveStore.read(store()), StandardCharsets.UTF_8));
            return j.optInt("v") == 1 && !j.optString("sub").isEmpty()
                    && j.optString("bind").matches("[0-9a-f]{64}") ? j : null;
        } catch (Exception e) { return null; }
    }
    /**
     * Any write failure is reported as no-secure-storage, whatever the cause.
     */
    private void save(JSONObject j) throws DriveUtil.DriveException {
        try { DriveStore.write(store(), j.toString().getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new DriveUtil.DriveException("no-secure-storage"); }
    }

    /**
     * Guarded by this; a link or verify captures its value before the browser flow and reports
     * canceled if it changed by the time the flow returns.
     */
    private long generation;
    /**
     * At most one pending link at a time: each successful link replaces it, and confirm-link,
     * cancel-link and forget clear it.
     */
    private JSONObject linkCandidate;
    /**
     * Volatile because the authorize callback writes it and the debug qa-last op reads it.
     */
    private volatile JSONObject last;

    /**
     * Check the claims of a Google id_token. iss, aud, exp, iat, nonce and sub must all validate or it is
     * rejected. The email is only returned when email_verified is set.
     */
    static JSONObject claims(String idToken, String clientId, String expectNonce, long now) throws DriveUtil.DriveException {
        // The -1 limit keeps trailing empty parts, so "a.b." still counts as three; String.valueOf
        // turns null into "null", which is one part and fails as format.
        String[] p = String.valueOf(idToken).split("\\.", -1);
        if (idToken == null || p.length != 3) throw new DriveUtil.DriveException("bad-id-token", 0, "format");
        final JSONObject c;
        // Only the payload segment is decoded; the header and signature segments are not read
        // here.
        try { c = new JSONObject(new String(Base64.decode(p[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new DriveUtil.DriveException("bad-id-token", 0, "json"); }
        // Token times are seconds, so now in milliseconds is scaled to seconds as a double.
        double t = now / 1000.0;
        String iss = c.optString("iss");
        if (!"https://accounts.google.com".equals(iss) && !"accounts.google.com".equals(iss))
            throw new DriveUtil.DriveException("bad-id-token", 0, "iss");
        // An aud array must contain clientId, and with more than one entry azp must also equal
        // clientId; for example ["id","x"] without azp is rejected. A string aud must match
        // exactly.
        boolean aud; JSONArray a = c.optJSONArray("aud");
        if (a != null) {
            aud = false; for (int i = 0; i < a.length(); i++) if (clientId.equals(a.optString(i))) aud = true;
            if (a.length() > 1 && !clientId.equals(c.optString("azp"))) aud = false;
        } else aud = clientId.equals(c.optString("aud"));
        if (!aud) throw new DriveUtil.DriveException("bad-id-token", 0, "aud");
        // Allows 60 s of clock skew: with t = 1000, exp 941 passes and 940 fails. A missing exp
        // defaults to 0 and fails, and the negated form also rejects NaN.
        if (!(c.optDouble("exp", 0) > t - 60)) throw new DriveUtil.DriveException("bad-id-token", 0, "exp");
        // iat may be up to 600 s ahead of the device clock; a missing iat defaults to MAX_VALUE
        // and is rejected.
        if (!(c.optDouble("iat", Double.MAX_VALUE) < t + 600)) throw new DriveUtil.DriveException("bad-id-token", 0, "iat");
        // A null or empty expected nonce always rejects, so a token can't pass by lacking a nonce
        // when none was expected.
        if (expectNonce == null || expectNonce.isEmpty() || !expectNonce.equals(c.optString("nonce", null)))
            throw new DriveUtil.DriveException("bad-id-token", 0, "nonce");
        if (c.optString("sub").isEmpty()) throw new DriveUtil.DriveException("bad-id-token", 0, "sub");
        boolean verified;
        Object ev = c.opt("email_verified");
        try {
            // email_verified counts whether it arrives as a JSON boolean or as the string "true".
            verified = Boolean.TRUE.equals(ev) || "true".equals(String.valueOf(ev));
            return new JSONObject().put("sub", c.optString("sub")).put("email", verified ? c.optString("email") : "");
        } catch (Exception e) { throw new DriveUtil.DriveException("bad-id-token", 0, "json"); }
    }

    /**
     * Returns the JSON result of auth.authorize, or a no-client error before any browser step when
     * no client id is set.
     */
    private JSONObject signIn(DriveAuth.Opener opener, String hint) {
        String clientId = auth.androidClientId();
        if (clientId == null) return DriveUtil.err("no-client");
        // A fresh 32-byte nonce per attempt; the callback captures it and claims requires the
        // token to carry it back.
        String nonce = DriveUtil.b64url(DriveCrypto.random(32));
        // select_account always shows the account chooser; login_hint is added only for a
        // non-empty hint.
        Map<String, String> params = DriveUtil.map("prompt", "select_account", "nonce", nonce);
        if (hint != null && !hint.isEmpty()) params.put("login_hint", hint);
        return auth.authorize(opener, SCOPES, params, false, (code, pend) -> {
            JSONObject tok = auth.tokens(code, pend);
            JSONObject sub = claims(tok.optString("id_token", null), clientId, nonce, System.currentTimeMillis());
            // Runs while holding auth's monitor, after the token checks pass and before last is
            // recorded.
            synchronized (auth) { auth.ensureActive(pend); }
            // Records when the sign-in ran and whether a refresh token came back; withDrive and
            // adopted are always false for this scope.
            last = new JSONObject().put("at", DriveUtil.iso(System.currentTimeMillis()))
                    .put("rtIssued", !tok.optString("refresh_token").isEmpty()).put("withDrive", false).put("adopted", false);
            return new JSONObject().put("ok", true).put("sub", sub.getString("sub"))
                    .put("email", sub.optString("email"));
        });
    }

    /**
     * The marker is written and synced first; if that fails, nothing else changes and false is
     * returned. Once written, load reports no link even if the deletes below fail, and the result
     * is true only when both the store and its .tmp sibling are gone.
     */
    synchronized boolean forget() {
        try { try (FileOutputStream f = new FileOutputStream(disconnected())) { f.write(1); f.getFD().sync(); } }
        catch (Exception e) { return false; }
        // Bumping generation and cancelling the pending authorization stop any sign-in in flight
        // from creating a new candidate.
        generation++; linkCandidate = null; auth.cancelPending("forget"); store().delete(); new File(store().getPath() + ".tmp").delete();
        return !store().exists() && !new File(store().getPath() + ".tmp").exists();
    }

    /**
     * status, cancel-link, confirm-link, unlink and the debug-only qa ops return before the
     * generation bump. link, verify and every unknown op fall through, bump the generation and
     * need a valid bind. Every outcome, errors included, is returned as a JSON string.
     */
    String handle(String op, String body, DriveAuth.Opener opener, DeviceConfirm confirm) {
        try {
            // Lenient parsing: a null body, bad JSON or a non-object all become an empty object,
            // so missing fields read as "".
            JSONObject p; try { Object v = new JSONTokener(body == null ? "{}" : body).nextValue(); p = v instanceof JSONObject ? (JSONObject) v : new JSONObject(); }
            catch (Exception e) { p = new JSONObject(); }
            String bind = p.optString("bind"); if (!bind.matches("[0-9a-f]{64}")) bind = "";
            JSONObject stored = load();
            // A caller without the matching bind sees the device as unlinked, even when a link is
            // stored.
            boolean linked = stored != null && !bind.isEmpty() && bind.equals(stored.optString("bind"));
            switch (op == null ? "" : op) {
                case "status":
                    return new JSONObject().put("ok", true).put("available", auth.configured()).put("linked", linked)
                            .put("email", linked ? stored.optString("email") : "").put("screenLock", confirm.secure()).toString();
                case "cancel-link":
                    // Bumping here makes a link or verify still in the browser return canceled
                    // when it comes back.
                    synchronized (this) { generation++; linkCandidate = null; }
                    auth.cancelPending("canceled");
                    return new JSONObject().put("ok", true).toString();
                case "confirm-link":
                    synchronized (this) {
                        JSONObject cand = linkCandidate;
                        // The candidate must match the bind and id and be at most ten minutes old.
                        if (cand != null && bind.equals(cand.optString("bind"))
                                && p.optString("candidate").equals(cand.optString("id"))
                                && System.currentTimeMillis() - cand.optLong("at") <= 600000L) {
                            // The bump happens before saving, so a link started earlier can't
                            // install a new candidate after this one is written.
                            generation++;
                            save(new JSONObject().put("v", 1).put("sub", cand.getString("sub"))
                                    .put("email", cand.optString("email")).put("bind", bind)
                                    .put("linkedAt", DriveUtil.iso(System.currentTimeMillis())));
                            // If the marker can't be removed, the saved link stays hidden from
                            // load; the error is returned and the candidate is kept.
                            if (disconnected().exists() && !disconnected().delete()) return DriveUtil.err("disconnect-failed").toString();
                            linkCandidate = null;
                            return new JSONObject().put("ok", true).put("email", cand.optString("email")).toString();
                        }
                        // A missing, mismatched or older-than-ten-minutes candidate all give the
                        // same error; for example, one made at 0 ms is accepted up to 600000 ms.
                        return DriveUtil.err("confirmation-expired").toString();
                    }
                case "unlink": { boolean removed = forget(); return new JSONObject().put("ok", removed).put("removed", removed).toString(); }
                // When debug is off, the qa ops break out and are handled like unknown ops.
                case "qa-claims": if (auth.debug) return qaClaims().toString(); break;
                case "qa-last": if (auth.debug) return new JSONObject().put("ok", true).put("last", last == null ? JSONObject.NULL : last)
                        .put("stored", stored != null).toString(); break;
                default: break;
            }
            // Reached by link, verify and unknown ops alike, so even an unknown op voids an
            // earlier sign-in that is still pending.
            final long g; synchronized (this) { g = ++generation; }
            if (bind.isEmpty()) return DriveUtil.err("bad-bind").toString();
            if ("link".equals(op)) {
                if (!confirm.secure()) return DriveUtil.err("no-screen-lock").toString();
                if (p.optBoolean("confirm")) { String r = confirm.confirm(); if (!"ok".equals(r)) return DriveUtil.err(r).toString(); }
                // The hint is kept only if it has the form local@domain, each side 1 to 100
                // characters with no whitespace or @; otherwise it is dropped.
                String hint = p.optString("hint"); if (!hint.matches("[^\\s@]{1,100}@[^\\s@]{1,100}")) hint = "";
                JSONObject r = signIn(opener, hint);
                synchronized (this) {
                    // The browser flow can take long; if any op bumped generation meanwhile, its
                    // result is discarded.
                    if (g != generation) return DriveUtil.err("canceled").toString();
                    // A failed result is passed through unchanged; a null result becomes the
                    // string "null".
                    if (r == null || !r.optBoolean("ok")) return String.valueOf(r);
                    // The random 24-byte id is the only part of the candidate returned besides the
                    // email; confirm-link must echo it with the same bind.
                    linkCandidate = new JSONObject().put("id", DriveUtil.hex(DriveCrypto.random(24))).put("sub", r.getString("sub"))
                            .put("email", r.optString("email")).put("bind", bind).put("at", System.currentTimeMillis());
                    return new JSONObject().put("ok", true).put("pendingConfirmation", true)
                            .put("candidate", new JSONObject().put("id", linkCandidate.getString("id")).put("email", r.optString("email"))).toString();
                }
            }
            if ("verify".equals(op)) {
                if (!linked) return DriveUtil.err("not-linked").toString();
                String r = confirm.confirm(); if (!"ok".equals(r)) return DriveUtil.err(r).toString();
                // The stored email is reused as the login hint, and success requires the signed-in
                // sub to equal the stored one.
                JSONObject s = signIn(opener, stored.optString("email"));
                synchronized (this) {
                    if (g != generation) return DriveUtil.err("canceled").toString();
                    if (s == null || !s.optBoolean("ok")) return String.valueOf(s);
                    if (!stored.optString("sub").equals(s.optString("sub"))) return DriveUtil.err("other-account").toString();
                    return new JSONObject().put("ok", true).put("email", stored.optString("email")).toString();
                }
            }
            return DriveUtil.err("unknown-op").toString();
        } catch (DriveUtil.DriveException e) { return DriveUtil.err(e).toString(); }
        catch (Exception e) { return DriveUtil.err(new DriveUtil.DriveException("exception", 0, String.valueOf(e))).toString(); }
    }

    /**
     * Self-test for claims: each case changes a copy of one valid payload and records "ok",
     * "ok:no-email" or code:detail. ok is true only when every case matches its expected string.
     */
    private static JSONObject qaClaims() throws Exception {
        String clientId = "test-client.apps.googleusercontent.com";
        long now = System.currentTimeMillis(), n = now / 1000;
        JSONObject base = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                .put("sub", "1234567890").put("email", "a@b.c").put("email_verified", true)
                .put("iat", n - 5).put("exp", n + 3600).put("nonce", "n-123");
        String[][] cases = {{"good", "ok"}, {"issShort", "ok"}, {"issBad", "bad-id-token:iss"},
                {"audBad", "bad-id-token:aud"}, {"audMultiNoAzp", "bad-id-token:aud"}, {"audMultiAzp", "ok"},
                {"expired", "bad-id-token:exp"}, {"future", "bad-id-token:iat"}, {"nonceBad", "bad-id-token:nonce"},
                {"nonceMissing", "bad-id-token:nonce"}, {"noSub", "bad-id-token:sub"},
                {"unverifiedEmail", "ok:no-email"}, {"malformed", "bad-id-token:format"}, {"notJson", "bad-id-token:json"}};
        JSONObject out = new JSONObject(); boolean ok = true;
        for (String[] c : cases) {
            // Copied through its string form so each case starts from the unchanged base.
            JSONObject v = new JSONObject(base.toString());
            switch (c[0]) {
                case "issShort": v.put("iss", "accounts.google.com"); break;
                case "issBad": v.put("iss", "https://evil.example"); break;
                case "audBad": v.put("aud", "other.apps.googleusercontent.com"); break;
                case "audMultiNoAzp": v.put("aud", new JSONArray().put(clientId).put("x")); break;
                case "audMultiAzp": v.put("aud", new JSONArray().put(clientId).put("x")).put("azp", clientId); break;
                case "expired": v.put("exp", n - 3600); break;
                case "future": v.put("iat", n + 7200); break;
                case "nonceBad": v.put("nonce", "other"); break;
                case "nonceMissing": v.remove("nonce"); break;
                case "noSub": v.put("sub", ""); break;
                case "unverifiedEmail": v.put("email_verified", false); break;
                default: break;
            }
            // "abc.def" has two parts and fails as format; the middle of "a.!!!.c" is not base64
            // and fails as json. The header and ".sig" are fixed filler that claims never reads.
            String tok = "malformed".equals(c[0]) ? "abc.def" : "notJson".equals(c[0]) ? "a.!!!.c"
                    : DriveUtil.b64url("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                        + DriveUtil.b64url(v.toString().getBytes(StandardCharsets.UTF_8)) + ".sig";
            // The same now as the base times, so the offsets such as n - 3600 land on the intended
            // side of the exp and iat limits.
            String got; try { JSONObject r = claims(tok, clientId, "n-123", now); got = "ok" + (r.optString("email").isEmpty() ? ":no-email" : ""); }
            catch (DriveUtil.DriveException e) { got = e.code + ":" + e.detail; }
            out.put(c[0], got); if (!c[1].equals(got)) ok = false;
        }
        return new JSONObject().put("ok", ok).put("out", out);
    }
}
