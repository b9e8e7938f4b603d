/*
 * Registers every MainUriEnum path and code with an Android UriMatcher and keeps a code-to-enum
 * map. Lookups either return the matched value or throw for unknown URIs.
 */
package ua.dp.altermann.abcdo.provider;

import android.content.UriMatcher;
import android.net.Uri;
import android.util.SparseArray;

public class MainUriMatcher {

    // urimatcher для удобства работы с uri
    private SparseArray<MainUriEnum> uriMap;
    private UriMatcher uriMatcher;

    /**
     * Only the authority and path go into the matcher; "#" in a path matches a single numeric
     * segment.
     */
    public MainUriMatcher() {
        uriMap = new SparseArray<>();
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        for (MainUriEnum uri : MainUriEnum.values()) {
            uriMatcher.addURI(MainProvider.AUTHORITY, uri.path, uri.code);
            uriMap.put(uri.code, uri);
        }
    }

    public MainUriEnum match(Uri uri) {
        int code = uriMatcher.match(uri);
        // A URI that does not match gives NO_MATCH (-1), which has no entry in the map, so get
        // returns null and the exception follows.
        MainUriEnum uriEnum = uriMap.get(code);
        if (uriEnum == null) {
            throw new UnsupportedOperationException("Unknown uri " + uri);
        }
        return uriEnum;
    }

    public int matchCode(Uri uri) {
        int code = uriMatcher.match(uri);
        // NO_MATCH is -1, so any negative code means the URI is unknown.
        if (code < 0) {
            throw new UnsupportedOperationException("Unknown uri " + uri);
        }
        return code;
    }
}
