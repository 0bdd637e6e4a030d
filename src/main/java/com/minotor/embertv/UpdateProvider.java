/*
 * Exposes a downloaded update file for reading by resolving a strictly shaped content URI to a
 * file in the cache's updates folder. openFile and query both go through the same URI check and
 * existence test, so a URI refused by one is refused by the other. Insert, update and delete all
 * throw.
 */
package com.minotor.embertv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves downloaded update APKs from the app-private cache through read-only
 * content URIs rather than public file paths.
 */
public final class UpdateProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Nothing is prepared at startup. Each request resolves its file afresh through
        // getContext(), so a file added or removed later is seen on the next call.
        return true;
    }

    private File file(Uri uri) throws FileNotFoundException {
        // The path must match the whole pattern: the literal /release/ prefix, exactly 64
        // lowercase hex digits, then .apk. Uppercase digits, extra segments, a query, a fragment
        // or any other authority all fail the check.
        if (!"com.minotor.embertv.updates".equals(uri.getAuthority())
            || uri.getQuery() != null || uri.getFragment() != null
            || uri.getPath() == null || !uri.getPath().matches("/release/[a-f0-9]{64}\\.apk")) {
            throw new FileNotFoundException("Unknown update");
        }
        File directory = new File(getContext().getCacheDir(), "updates");
        // Only the last segment is used, so "release" does not name a folder on disk. For example,
        // /release/<64 hex>.apk resolves to cache/updates/<64 hex>.apk. The pattern allows no
        // slash or dot-dot in that segment.
        File file = new File(directory, uri.getLastPathSegment());
        if (!file.isFile()) {
            throw new FileNotFoundException("Update unavailable");
        }
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes. Modes such as "w", "rw" or "rt" are refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read only");
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
        try {
            File file = file(uri);
            // With no projection, the cursor offers the display name and the size. Any requested
            // column it does not know is filled with null.
            String[] columns = projection != null ? projection : new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
            };
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                    // Every update gets this same fixed display name, whatever hash its file name
                    // holds.
                    row[i] = "TuVision.apk";
                } else if (OpenableColumns.SIZE.equals(columns[i])) {
                    row[i] = file.length();
                } else {
                    row[i] = null;
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException e) {
            // A refused or missing URI yields a null cursor here rather than an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
}
