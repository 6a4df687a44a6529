/*
 * Small helpers shared by the Drive and sign-in code: the DriveException that carries a stable
 * error code, one HTTP call (http) that answers a Resp or fails as "offline", the err() error
 * objects the bridge returns, and the encoders (form, enc, hex, b64, b64url) and ISO time helpers
 * those requests and records use.
 */
package com.bratalin.app;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

final class DriveUtil {
    private DriveUtil() {}

    /**
     * Debug-only network cut: until this time (epoch ms) every http call fails as "offline".
     */
    static volatile long qaOfflineUntil;

    /** A failure with a stable code for the page; status is the HTTP status when one applies. */
    static final class DriveException extends Exception {
        final String code;
        final int status;
        final String detail;
        DriveException(String code) { this(code, 0, ""); }
        DriveException(String code, int status, String detail) {
            super(code);
            this.code = code; this.status = status; this.detail = detail == null ? "" : detail;
        }
    }

    /** One HTTP answer: status, body and headers, read in full before the connection closed. */
    static final class Resp {
        final int code;
        private final byte[] body;
        private final Map<String, List<String>> headers;
        Resp(int code, byte[] body, Map<String, List<String>> headers) {
            this.code = code; this.body = body; this.headers = headers;
        }
        String text() { return new String(body, StandardCharsets.UTF_8); }
        /** The body as a JSON object; an empty object when it is not one, never null. */
        JSONObject json() {
            try { return new JSONObject(text()); } catch (Exception e) { return new JSONObject(); }
        }
        /** First value of a header, its name matched without regard to case; null when absent. */
        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty())
                    return e.getValue().get(0);
            return null;
        }
    }

    static Resp http(String method, String url, Map<String, String> headers, byte[] body, int off, int len)
            throws DriveException {
        return http(method, url, headers, body, off, len, null);
    }

    /**
     * One request without redirects. A 2xx body goes to file when one is given, otherwise every
     * body is kept in the Resp. Any transport failure is "offline". PATCH travels as POST with
     * X-HTTP-Method-Override, which Google's APIs accept and every HttpURLConnection can send.
     */
    static Resp http(String method, String url, Map<String, String> headers, byte[] body, int off, int len,
                     File file) throws DriveException {
        if (System.currentTimeMillis() < qaOfflineUntil) throw new DriveException("offline", 0, "qa-cut");
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setConnectTimeout(20_000);
            c.setReadTimeout(60_000);
            if ("PATCH".equals(method)) {
                c.setRequestMethod("POST");
                c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else c.setRequestMethod(method);
            if (headers != null) for (Map.Entry<String, String> h : headers.entrySet())
                c.setRequestProperty(h.getKey(), h.getValue());
            if (body != null) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(len);
                try (OutputStream o = c.getOutputStream()) { o.write(body, off, len); }
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] data = new byte[0];
            if (in != null && file != null && code >= 200 && code < 300) {
                try (InputStream is = in; OutputStream os = new FileOutputStream(file)) { copy(is, os); }
            } else if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream is = in) { copy(is, out); }
                data = out.toByteArray();
            }
            return new Resp(code, data, c.getHeaderFields());
        } catch (IOException | RuntimeException e) {
            throw new DriveException("offline", 0, String.valueOf(e.getMessage()));
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[65536];
        int r;
        while ((r = in.read(b)) > 0) out.write(b, 0, r);
    }

    /** {"ok":false,"error":code}. */
    static JSONObject err(String code) {
        try { return new JSONObject().put("ok", false).put("error", code); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** Like err(code), plus the HTTP status and the detail when they are set. */
    static JSONObject err(DriveException e) {
        JSONObject o = err(e.code);
        try {
            if (e.status != 0) o.put("status", e.status);
            if (!e.detail.isEmpty()) o.put("detail", e.detail);
        } catch (Exception ignore) {}
        return o;
    }

    /** An ordered, mutable map from alternating keys and values. */
    static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** application/x-www-form-urlencoded, in the map's order. */
    static String form(Map<String, String> params) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (b.length() > 0) b.append('&');
            b.append(urlEncode(e.getKey())).append('=').append(urlEncode(e.getValue()));
        }
        return b.toString();
    }

    /** Percent-encodes one path segment or query value; a space becomes %20. */
    static String enc(String s) { return urlEncode(s).replace("+", "%20"); }

    private static String urlEncode(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return s.toString();
    }

    static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP); }

    /** Standard base64 back to bytes; null or text that is not base64 gives an empty array. */
    static byte[] unb64(String s) {
        try { return s == null ? new byte[0] : Base64.decode(s, Base64.NO_WRAP); }
        catch (IllegalArgumentException e) { return new byte[0]; }
    }

    static String b64url(byte[] b) { return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }

    /** UTC time with milliseconds, as Drive writes it: 2026-01-31T08:05:09.120Z. */
    static String iso(long ms) { return isoFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").format(new Date(ms)); }

    /** Epoch ms of an ISO time with or without milliseconds; 0 when it cannot be read. */
    static long parseIso(String s) {
        if (s == null || s.isEmpty()) return 0;
        for (String p : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX"}) {
            try { return isoFormat(p).parse(s).getTime(); } catch (ParseException ignore) {}
        }
        return 0;
    }

    private static SimpleDateFormat isoFormat(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    /** The whole file; an IOException when it is longer than limit bytes. */
    static byte[] readFile(File f, int limit) throws IOException {
        if (f.length() > limit) throw new IOException("too large");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[65536];
            int r;
            while ((r = in.read(b)) > 0) {
                out.write(b, 0, r);
                if (out.size() > limit) throw new IOException("too large");
            }
        }
        return out.toByteArray();
    }
}
