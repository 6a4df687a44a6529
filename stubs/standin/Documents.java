/*
 * Part of the host that the start and the tests play: the documents app behind the system file
 * pickers. It serves the files of one folder as content://standin.documents/<name>, readable and
 * writable, and deletes one when DocumentsContract.deleteDocument asks.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

public class Documents extends ContentProvider {
    public static final String AUTHORITY = "standin.documents";
    static File folder;

    public static Uri uri(File f) { return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(f.getName()).build(); }

    private static File file(Uri uri) { return new File(folder, uri.getLastPathSegment()); }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        if ("android:deleteDocument".equals(method)) file(extras.getParcelable(DocumentsContract.EXTRA_URI)).delete();
        return new Bundle();
    }

    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) { return null; }

    @Override public String getType(Uri uri) { return "application/octet-stream"; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri uri, String s, String[] a) { return file(uri).delete() ? 1 : 0; }
}
