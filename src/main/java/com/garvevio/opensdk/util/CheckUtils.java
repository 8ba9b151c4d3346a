/*
 * Small null-safe checks on text, JSON objects, values and urls. Each check answers false or true
 * for null instead of throwing.
 */
package com.garvevio.opensdk.util;

import android.net.Uri;

import org.json.JSONObject;

public class CheckUtils {

    /**
     * Text with content; blank text and the "null" that optString gives for a JSON null are not.
     */
    public static boolean isValid(String text) {
        // The "null" comparison is made on the untrimmed text, so only the exact text "null" is
        // refused. Blank text such as "  " is refused by the trim check.
        return text != null && !text.trim().isEmpty() && !"null".equals(text);
    }

    public static boolean isValid(JSONObject json) {
        // length() counts keys, so an empty object {} is not valid.
        return json != null && json.length() > 0;
    }

    public static boolean isEmpty(String text) {
        // Unlike isValid, blank text such as "  " counts as not empty here.
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        // Only null and zero-length character sequences count as empty, so an empty list or array
        // is not empty.
        return value != null && !(value instanceof CharSequence && ((CharSequence) value).length() == 0);
    }

    /**
     * True where a url has no path to read: not http(s), or no path at all.
     */
    public static boolean isExcluded(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return true;
        }
        String scheme = uri.getScheme();
        // The scheme is compared ignoring case, so "HTTPS" passes. A null scheme is excluded.
        return !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
    }
}
