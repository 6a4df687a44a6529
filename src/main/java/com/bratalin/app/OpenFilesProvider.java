/*
 * Serves files stored under cacheDir/open as read-only content URIs of the form id/name, which
 * uriFor builds. Each request is mapped back to a file by fileFor, which resolves the canonical
 * path and requires a regular file inside the root. openFile and query both rely on that check.
 * cleanOld removes export directories after an hour, and write operations are refused or do
 * nothing.
 */
package com.bratalin.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

/**
 * Read-only ContentProvider serving exported files from cacheDir/open/&lt;id&gt;/&lt;name&gt;.
 *
 * Only regular files whose canonical path lies inside that root are served.
 */
public class OpenFilesProvider extends ContentProvider {

    static File root(Context c) { return new File(c.getCacheDir(), "open"); }
    /**
     * Must equal the authority this provider is registered under, or URIs from uriFor won't
     * resolve to it.
     */
    static String authority(Context c) { return c.getPackageName() + ".files"; }
    static Uri uriFor(Context c, String id, String name) {
        return new Uri.Builder().scheme("content").authority(authority(c)).appendPath(id).appendPath(name).build();
    }

    /**
     * Normalizes to NFC, drops invisible and bidi format characters, replaces path-reserved and
     * control characters with "_", then strips leading dots and trailing dots or spaces. For
     * example, "../a:b.txt " becomes "_a_b.txt".
     */
    static String safeName(String name) {
        if (name == null) name = "";
        name = Normalizer.normalize(name, Normalizer.Form.NFC)
                .replaceAll("[\\u00ad\\u200b-\\u200f\\u202a-\\u202e\\u2060-\\u2069\\ufeff]", "")
                .replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").replaceAll("^\\.+", "").replaceAll("[. ]+$", "").trim();
        // Keeps the last 150 characters so the extension survives truncation.
        if (name.length() > 150) name = name.substring(name.length() - 150);
        return name.isEmpty() ? "file" : name;
    }

    /** MIME type from the file extension (fallback octet-stream). */
    static String mimeOf(String name) {
        // With no dot, or a trailing dot as in "archive.", the extension is empty and the fallback
        // type is used.
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String mime = ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : "application/octet-stream";
    }

    /** Remove export directories, with their files, last modified an hour or more ago. */
    static void cleanOld(Context c) {
        File[] dirs = root(c).listFiles();
        if (dirs == null) return;
        // Directories modified within the last hour are skipped.
        long cut = System.currentTimeMillis() - 60 * 60 * 1000L;
        for (File d : dirs) {
            if (d.lastModified() > cut) continue;
            File[] kids = d.listFiles();
            // Only direct children are removed, since File.delete removes a directory only once it
            // is empty.
            if (kids != null) for (File k : kids) k.delete();
            d.delete();
        }
    }

    /**
     * Resolve the file, ensuring it's inside the allowed root; throws FileNotFoundException otherwise.
     * URI form: EXPORT_ID/SAFE_NAME.
     */
    private File fileFor(Uri uri) throws FileNotFoundException {
        List<String> segs = uri.getPathSegments();
        // Anything other than exactly id/name is treated as not found.
        if (getContext() == null || segs == null || segs.size() != 2) throw new FileNotFoundException();
        try {
            File base = root(getContext()).getCanonicalFile();
            // Canonicalizing resolves ".." segments and symlinks before the prefix test.
            File cand = new File(new File(base, segs.get(0)), segs.get(1)).getCanonicalFile();
            // Must stay inside base, not escape it.
            if (!cand.getPath().startsWith(base.getPath() + File.separator) || !cand.isFile()) throw new FileNotFoundException();
            return cand;
        } catch (IOException e) { throw new FileNotFoundException(); }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; any other mode, including "rw", throws.
        if (mode == null || !mode.equals("r")) throw new SecurityException("read only");
        File f = fileFor(uri);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Derived from the name alone, without checking that the file exists.
     */
    @Override public String getType(Uri uri) { return mimeOf(uri.getLastPathSegment()); }

    /** Minimal OpenableColumns: display name and size. */
    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String sort) {
        // A URI that fails resolution yields a null cursor rather than an exception.
        File f; try { f = fileFor(uri); } catch (FileNotFoundException e) { return null; }
        // With no projection, display name and size are returned; requested columns it doesn't
        // know stay null.
        if (proj == null) proj = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(proj, 1);
        Object[] row = new Object[proj.length];
        for (int i = 0; i < proj.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(proj[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(proj[i])) row[i] = f.length();
        }
        c.addRow(row);
        return c;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException("read only"); }
    /**
     * Updates and deletes are ignored and report zero rows, while insert throws.
     */
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
}
