/*
 * Serves two fixed JPEG files from a "selfie" folder in the app cache through a content provider,
 * so other apps can read or write them by URI. openFile maps each of the two URI paths to the file
 * built by file or camFile and opens it. The query, insert, update and delete methods do nothing.
 */
package de.brivoto.nahbar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stellt das Selfie-Foto (selfie.jpg) und das Kamera-Foto (cam.jpg) aus dem Cache-Unterordner
 * "selfie" ueber content:// bereit. Andere Pfade gibt es nicht.
 */
public class SelfieProvider extends ContentProvider {
    static final String AUTH = "de.brivoto.strangr.selfie";
    static final Uri URI = Uri.parse("content://" + AUTH + "/selfie.jpg");
    static final Uri CAM = Uri.parse("content://" + AUTH + "/cam.jpg");

    static File camFile(Context c) {
        File d = new File(c.getCacheDir(), "selfie"); d.mkdirs();
        return new File(d, "cam.jpg");
    }

    /**
     * Creates the cache subfolder on every call, so the returned path can be opened for writing
     * right away; camFile does the same for the camera file.
     */
    static File file(Context c) {
        File d = new File(c.getCacheDir(), "selfie");
        d.mkdirs();
        return new File(d, "selfie.jpg");
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final File target;
        if ("/selfie.jpg".equals(uri.getPath())) {
            target = file(getContext());
        } else {
            if (!"/cam.jpg".equals(uri.getPath())) {
                throw new FileNotFoundException();
            }
            target = camFile(getContext());
        }
        // Any mode that contains w, such as "w" or "rw", opens the file read-write and truncates
        // it; every other mode opens it read-only.
        return ParcelFileDescriptor.open(
                target,
                ParcelFileDescriptor.parseMode(mode.contains("w") ? "rwt" : "r"));
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }

    @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
}
