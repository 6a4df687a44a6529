/*
 * Google stand-in: one small HTTPS server on port 443 for the hosts the app calls, which the
 * JVM's hosts file (stubs/hosts, given as -Djdk.net.hosts.file) points at 127.0.0.1; its
 * self-signed certificate for those names is made by keytool during the build and trusted through
 * -Djavax.net.ssl.trustStore. It plays:
 * - accounts.google.com and oauth2.googleapis.com, a plain sign-in stand-in: the auth URL answers
 *   at once with a redirect carrying a code for the login_hint account (or user@example.com) and
 *   remembers the PKCE challenge, scope and nonce; the token endpoint checks code and verifier and
 *   issues access and refresh tokens, and for "openid" an RS256 id_token; refresh and revoke work.
 * - www.googleapis.com, a small working Drive v3 that really stores what it is sent, for the calls
 *   the app makes: about, files list (the app's q clauses, paging, orderBy createdTime desc), get
 *   (metadata or alt=media), create, PATCH (also as POST with X-HTTP-Method-Override), DELETE,
 *   resumable and multipart uploads. Sizes and checksums come from the stored bytes, and every
 *   call needs a live Bearer token of the account that owns the files.
 * - any other host (app-updates.example, content-host.example): the files under www/<host>/.
 * State lives in memory for the life of the process.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GoogleStandIn {
    private static GoogleStandIn running;

    /** Files served for the hosts other than Google's: www/<host>/<path>. */
    public final File www;
    private final PrivateKey signer;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> codes = new HashMap<>();
    /** Refresh token → {email, scope, client, revoked}; access token → {email, rt, exp}. */
    private final Map<String, JSONObject> refresh = new HashMap<>(), access = new HashMap<>();
    /** Drive files in creation order; each {meta, owner, data}. */
    private final Map<String, DFile> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private long lastCreated;

    private static final class DFile { JSONObject meta; String owner; byte[] data; }
    private static final class Upload { JSONObject meta; String owner; long total; ByteArrayOutputStream got = new ByteArrayOutputStream(); DFile done; }

    /**
     * Starts the stand-in once per process; null when another process already listens on 443
     * (the tests then use that one).
     */
    public static synchronized GoogleStandIn start(File www) throws Exception {
        if (running != null) return running;
        char[] pw = "stand-in".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(System.getProperty("standin.keystore", "target/stand-in.p12")))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        } catch (BindException e) {
            return null;
        }
        GoogleStandIn g = new GoogleStandIn(www, (PrivateKey) ks.getKey("stand-in", pw));
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        server.createContext("/", g::serve);
        server.start();
        running = g;
        return g;
    }

    private GoogleStandIn(File www, PrivateKey signer) { this.www = www; this.signer = signer; }

    /** The metadata of an account's files, in creation order, for a test to look at. */
    public synchronized List<JSONObject> files(String owner) {
        List<JSONObject> out = new ArrayList<>();
        for (DFile f : files.values()) if (f.owner.equals(owner)) out.add(f.meta);
        return out;
    }

    public synchronized byte[] content(String id) { return files.get(id).data; }

    // ---------- plumbing ----------

    private static final class Reply extends Exception {
        final int code; final byte[] body; final Map<String, String> headers = new LinkedHashMap<>();
        Reply(int code, byte[] body) { super(null, null, false, false); this.code = code; this.body = body; }
        Reply(int code, JSONObject json) { this(code, json.toString().getBytes(StandardCharsets.UTF_8)); headers.put("Content-Type", "application/json; charset=UTF-8"); }
        Reply header(String k, String v) { headers.put(k, v); return this; }
    }

    private static Reply error(int code, String reason) {
        try {
            return new Reply(code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", reason)
                .put("errors", new JSONArray().put(new JSONObject().put("reason", reason)))));
        } catch (org.json.JSONException e) { throw new IllegalStateException(e); }
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) method = override.toUpperCase(Locale.ROOT);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                if ("accounts.google.com".equals(host)) r = authorize(q);
                else if ("oauth2.googleapis.com".equals(host)) r = token(path, query(new String(body, StandardCharsets.UTF_8)));
                else if ("www.googleapis.com".equals(host)) r = drive(method, path, q, ex, body);
                else r = file(host, path);
            }
        } catch (Reply reply) {
            r = reply;
        } catch (Exception e) {
            r = error(500, String.valueOf(e));
        }
        r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
                eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] digest(String alg, byte[] data) throws Exception { return MessageDigest.getInstance(alg).digest(data); }

    private static String hex(byte[] b) { return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b)); }

    /** A stable numeric id for an account, as Google's subject and permission ids are. */
    private static String idOf(String kind, String email) throws Exception {
        return new BigInteger(1, digest("SHA-256", (kind + email).getBytes(StandardCharsets.UTF_8))).toString().substring(0, 21);
    }

    private static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    // ---------- sign-in ----------

    private Reply authorize(Map<String, String> q) throws Exception {
        if (q.getOrDefault("client_id", "").isEmpty() || q.getOrDefault("redirect_uri", "").isEmpty()
            || !"S256".equals(q.get("code_challenge_method")) || q.getOrDefault("code_challenge", "").isEmpty())
            return new Reply(400, "invalid_request".getBytes(StandardCharsets.UTF_8));
        String email = q.getOrDefault("login_hint", "").isEmpty() ? "user@example.com" : q.get("login_hint");
        String code = "4/" + token(24);
        codes.put(code, new JSONObject().put("email", email).put("client", q.get("client_id"))
            .put("redirect", q.get("redirect_uri")).put("challenge", q.get("code_challenge"))
            .put("scope", q.getOrDefault("scope", "")).put("nonce", q.getOrDefault("nonce", "")));
        String sep = q.get("redirect_uri").contains("?") ? "&" : "?";
        return new Reply(302, new byte[0]).header("Location", q.get("redirect_uri") + sep + "code="
            + URLEncoder.encode(code, StandardCharsets.UTF_8) + "&state=" + URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8));
    }

    private Reply token(String path, Map<String, String> f) throws Exception {
        if ("/revoke".equals(path)) {
            String t = f.getOrDefault("token", "");
            JSONObject rt = refresh.containsKey(t) ? refresh.get(t) : access.containsKey(t) ? refresh.get(access.get(t).getString("rt")) : null;
            if (rt == null) return new Reply(400, new JSONObject().put("error", "invalid_token"));
            rt.put("revoked", true);
            return new Reply(200, new JSONObject());
        }
        if (!"/token".equals(path)) return error(404, "notFound");
        JSONObject grant;
        String rtoken;
        if ("authorization_code".equals(f.get("grant_type"))) {
            JSONObject c = codes.remove(f.getOrDefault("code", ""));
            String verifier = f.getOrDefault("code_verifier", "");
            if (c == null || !c.getString("client").equals(f.get("client_id")) || !c.getString("redirect").equals(f.get("redirect_uri"))
                || !c.getString("challenge").equals(Base64.getUrlEncoder().withoutPadding().encodeToString(
                    digest("SHA-256", verifier.getBytes(StandardCharsets.US_ASCII)))))
                return new Reply(400, new JSONObject().put("error", "invalid_grant"));
            rtoken = "1//" + token(32);
            grant = new JSONObject().put("email", c.getString("email")).put("scope", c.getString("scope"))
                .put("client", c.getString("client")).put("nonce", c.getString("nonce")).put("revoked", false);
            refresh.put(rtoken, grant);
        } else if ("refresh_token".equals(f.get("grant_type"))) {
            rtoken = f.getOrDefault("refresh_token", "");
            grant = refresh.get(rtoken);
            if (grant == null || grant.getBoolean("revoked") || !grant.getString("client").equals(f.get("client_id")))
                return new Reply(400, new JSONObject().put("error", "invalid_grant"));
        } else return new Reply(400, new JSONObject().put("error", "unsupported_grant_type"));
        String at = "ya29." + token(32);
        long now = System.currentTimeMillis();
        access.put(at, new JSONObject().put("email", grant.getString("email")).put("rt", rtoken).put("exp", now + 3599_000L));
        JSONObject out = new JSONObject().put("access_token", at).put("expires_in", 3599)
            .put("scope", grant.getString("scope")).put("token_type", "Bearer");
        if ("authorization_code".equals(f.get("grant_type"))) {
            out.put("refresh_token", rtoken);
            if (Arrays.asList(grant.getString("scope").split(" ")).contains("openid")) out.put("id_token", idToken(grant, now / 1000));
        }
        return new Reply(200, out);
    }

    private String idToken(JSONObject grant, long now) throws Exception {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        // Real Google ID tokens carry a kid header that names a key from Google's published set.
        // This header has none, and the signature comes from the key in the local PKCS12 store, so
        // a verifier must be given that key.
        String body = b.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + b.encodeToString(new JSONObject().put("iss", "https://accounts.google.com").put("aud", grant.getString("client"))
                .put("azp", grant.getString("client")).put("sub", idOf("sub:", grant.getString("email")))
                .put("email", grant.getString("email")).put("email_verified", true).put("iat", now).put("exp", now + 3600)
                .put("nonce", grant.getString("nonce")).toString().getBytes(StandardCharsets.UTF_8));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(signer);
        s.update(body.getBytes(StandardCharsets.US_ASCII));
        return body + "." + b.encodeToString(s.sign());
    }

    // ---------- Drive ----------

    private String caller(HttpExchange ex) throws Exception {
        String h = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        JSONObject a = h.startsWith("Bearer ") ? access.get(h.substring(7)) : null;
        if (a == null || a.getLong("exp") < System.currentTimeMillis() || refresh.get(a.getString("rt")).getBoolean("revoked"))
            throw error(401, "authError");
        return a.getString("email");
    }

    private Reply drive(String method, String path, Map<String, String> q, HttpExchange ex, byte[] body) throws Exception {
        String me = caller(ex);
        if ("/drive/v3/about".equals(path)) {
            long usage = 0;
            for (DFile f : files.values()) if (f.owner.equals(me) && f.data != null) usage += f.data.length;
            return new Reply(200, new JSONObject()
                .put("user", new JSONObject().put("permissionId", idOf("perm:", me)).put("emailAddress", me).put("me", true))
                .put("storageQuota", new JSONObject().put("limit", "16106127360").put("usage", String.valueOf(usage))));
        }
        if ("/drive/v3/files".equals(path)) {
            if ("GET".equals(method)) return list(me, q);
            if ("POST".equals(method)) return new Reply(200, create(me, new JSONObject(new String(body, StandardCharsets.UTF_8)), null).meta);
        }
        if (path.startsWith("/drive/v3/files/")) {
            DFile f = files.get(path.substring(16));
            if (f == null || !f.owner.equals(me)) throw error(404, "notFound");
            if ("GET".equals(method)) return "media".equals(q.get("alt")) ? new Reply(200, f.data == null ? new byte[0] : f.data) : new Reply(200, f.meta);
            if ("DELETE".equals(method)) { files.remove(f.meta.getString("id")); return new Reply(204, new byte[0]); }
            if ("PATCH".equals(method)) return new Reply(200, patch(f, new JSONObject(new String(body, StandardCharsets.UTF_8))));
        }
        if ("/upload/drive/v3/files".equals(path)) {
            if ("multipart".equals(q.get("uploadType")) && "POST".equals(method)) return multipart(me, ex, body);
            if ("resumable".equals(q.get("uploadType")) && "POST".equals(method)) {
                Upload u = new Upload();
                u.meta = new JSONObject(new String(body, StandardCharsets.UTF_8));
                u.owner = me;
                u.total = Long.parseLong(String.valueOf(ex.getRequestHeaders().getFirst("X-Upload-Content-Length")));
                String id = token(24);
                uploads.put(id, u);
                return new Reply(200, new byte[0]).header("Location", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            }
            if ("resumable".equals(q.get("uploadType")) && "PUT".equals(method)) return chunk(me, q.get("upload_id"), ex, body);
        }
        throw error(404, "notFound");
    }

    private DFile create(String me, JSONObject meta, byte[] data) throws Exception {
        DFile f = new DFile();
        f.owner = me;
        f.data = "application/vnd.google-apps.folder".equals(meta.optString("mimeType")) ? null : data == null ? new byte[0] : data;
        lastCreated = Math.max(System.currentTimeMillis(), lastCreated + 1);
        // Real Drive returns only a few default fields unless the request names fields. This code
        // ignores the fields parameter and returns the whole metadata object.
        f.meta = new JSONObject().put("kind", "drive#file").put("id", token(21)).put("name", meta.optString("name", "Untitled"))
            .put("mimeType", meta.optString("mimeType", "application/octet-stream"))
            .put("parents", meta.optJSONArray("parents") == null ? new JSONArray().put("root") : meta.getJSONArray("parents"))
            .put("trashed", false).put("appProperties", new JSONObject()).put("createdTime", iso(lastCreated))
            .put("modifiedTime", iso(lastCreated)).put("ownedByMe", true).put("shared", false);
        if (meta.has("appProperties")) patch(f, new JSONObject().put("appProperties", meta.getJSONObject("appProperties")));
        if (f.data != null) f.meta.put("size", String.valueOf(f.data.length)).put("md5Checksum", hex(digest("MD5", f.data)))
            .put("sha256Checksum", hex(digest("SHA-256", f.data)));
        files.put(f.meta.getString("id"), f);
        return f;
    }

    /** Merges appProperties (a null value removes the key) and sets name and trashed. */
    private JSONObject patch(DFile f, JSONObject p) throws Exception {
        JSONObject props = p.optJSONObject("appProperties");
        if (props != null) for (Iterator<String> i = props.keys(); i.hasNext(); ) {
            String k = i.next();
            if (props.isNull(k)) f.meta.getJSONObject("appProperties").remove(k);
            else f.meta.getJSONObject("appProperties").put(k, props.get(k).toString());
        }
        if (p.has("trashed")) f.meta.put("trashed", p.getBoolean("trashed"));
        if (p.has("name")) f.meta.put("name", p.getString("name"));
        f.meta.put("modifiedTime", iso(System.currentTimeMillis()));
        return f.meta;
    }

    private static final Pattern PROP = Pattern.compile("appProperties has \\{ ?key='([^']*)' and value='([^']*)' ?\\}");
    private static final Pattern EQ = Pattern.compile("(mimeType|name) = '([^']*)'");
    private static final Pattern TRASHED = Pattern.compile("trashed = (true|false)");
    private static final Pattern PARENT = Pattern.compile("'([^']*)' in parents");

    private static boolean matches(DFile f, String q, String me) throws Exception {
        // " and " splits clauses, except inside the braces of an appProperties clause.
        for (String c : q.trim().split("\\s+and\\s+(?![^{]*\\})")) {
            Matcher m;
            c = c.trim();
            if ((m = PROP.matcher(c)).matches()) { if (!m.group(2).equals(f.meta.getJSONObject("appProperties").optString(m.group(1), null))) return false; }
            else if ((m = EQ.matcher(c)).matches()) { if (!m.group(2).equals(f.meta.optString(m.group(1)))) return false; }
            else if ((m = TRASHED.matcher(c)).matches()) { if (f.meta.getBoolean("trashed") != Boolean.parseBoolean(m.group(1))) return false; }
            else if ((m = PARENT.matcher(c)).matches()) { if (!inArray(f.meta.getJSONArray("parents"), m.group(1))) return false; }
            else if (c.equals("'me' in owners")) { if (!f.owner.equals(me)) return false; }
            else throw error(400, "invalidQuery");
        }
        return true;
    }

    private static boolean inArray(JSONArray a, String v) {
        for (int i = 0; i < a.length(); i++) if (v.equals(a.optString(i))) return true;
        return false;
    }

    private Reply list(String me, Map<String, String> q) throws Exception {
        List<DFile> hits = new ArrayList<>();
        for (DFile f : files.values()) if (f.owner.equals(me) && matches(f, q.getOrDefault("q", ""), me)) hits.add(f);
        String order = q.getOrDefault("orderBy", "");
        if (order.startsWith("createdTime")) {
            hits.sort((a, b) -> a.meta.optString("createdTime").compareTo(b.meta.optString("createdTime")));
            if (order.endsWith(" desc")) java.util.Collections.reverse(hits);
        } else if (!order.isEmpty()) throw error(400, "invalidOrderBy");
        // The pageToken is a plain decimal offset, unlike real Drive's opaque tokens. For example,
        // pageSize 100 with 250 hits gives the tokens "100" and then "200". A non-numeric token
        // throws here and comes back as a 500.
        int size = Integer.parseInt(q.getOrDefault("pageSize", "100")), from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
        JSONArray out = new JSONArray();
        for (int i = from; i < hits.size() && i < from + size; i++) out.put(hits.get(i).meta);
        JSONObject r = new JSONObject().put("kind", "drive#fileList").put("files", out);
        if (from + size < hits.size()) r.put("nextPageToken", String.valueOf(from + size));
        return new Reply(200, r);
    }

    private Reply chunk(String me, String id, HttpExchange ex, byte[] body) throws Exception {
        Upload u = uploads.get(id);
        if (u == null || !u.owner.equals(me)) throw error(404, "notFound");
        String range = String.valueOf(ex.getRequestHeaders().getFirst("Content-Range"));
        Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(range);
        if (m.matches()) {
            long from = Long.parseLong(m.group(1)), to = Long.parseLong(m.group(2));
            if (Long.parseLong(m.group(3)) != u.total || from > u.got.size() || to - from + 1 != body.length || to >= u.total)
                throw error(400, "badContentRange");
            byte[] have = Arrays.copyOf(u.got.toByteArray(), (int) from);
            u.got.reset();
            u.got.write(have);
            u.got.write(body);
        } else if (!range.equals("bytes */" + u.total)) throw error(400, "badContentRange");
        if (u.done == null && u.got.size() == u.total) u.done = create(me, u.meta, u.got.toByteArray());
        if (u.done != null) return new Reply(200, u.done.meta);
        Reply r = new Reply(308, new byte[0]);
        return u.got.size() == 0 ? r : r.header("Range", "bytes=0-" + (u.got.size() - 1));
    }

    private Reply multipart(String me, HttpExchange ex, byte[] body) throws Exception {
        Matcher b = Pattern.compile("boundary=(\\S+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) throw error(400, "badMultipart");
        // Latin-1 keeps every byte as one char, so the content part comes back unchanged.
        String[] parts = new String(body, StandardCharsets.ISO_8859_1).split("\r?\n?--" + Pattern.quote(b.group(1)));
        if (parts.length < 3) throw error(400, "badMultipart");
        String meta = parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4), data = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4);
        return new Reply(200, create(me, new JSONObject(new String(meta.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)),
            data.getBytes(StandardCharsets.ISO_8859_1)).meta);
    }

    // ---------- update and article hosts ----------

    private Reply file(String host, String path) throws Exception {
        File base = new File(www, host).getCanonicalFile(), f = new File(base, path).getCanonicalFile();
        if (!f.getPath().startsWith(base.getPath() + File.separator) || !f.isFile()) return new Reply(404, new byte[0]);
        return new Reply(200, Files.readAllBytes(f.toPath())).header("Content-Type", path.endsWith(".json") ? "application/json" : "application/octet-stream");
    }
}
