/*
 * Lets other apps read files in this app's cache directory through content URIs such as the ones
 * SupportMail builds. Subclasses supply the authority, which onCreate registers with a one-segment
 * pattern, and openFile maps that segment to a cache file. The query and modification methods do
 * nothing.
 */
package eu.alvavan.common.android.support.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class LogFileProvider extends ContentProvider {
    private UriMatcher matcher;

    @Override
    public boolean onCreate() {
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(getAuthority(), "*", 1);
        return true;
    }

    public abstract String getAuthority();

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        switch(matcher.match(uri)) {
            case 1:
                File cacheDir = getContext().getCacheDir();
                String path = cacheDir + File.separator + uri.getLastPathSegment();
                File file = new File(path);
                // Canonical paths resolve .. and symlinks, so a segment that lands outside the
                // cache directory is rejected here.
                if (!isInsideDirectory(cacheDir, file)) {
                    throw new FileNotFoundException("Unsupported uri: " + uri.toString());
                }
                // The file is opened read-only whatever mode the caller asked for.
                return ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);
            default:
                throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            // The trailing separator keeps a sibling such as cache2 from passing as inside cache.
            // It also rejects the cache directory itself.
            String directoryPath = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(directoryPath);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
}
