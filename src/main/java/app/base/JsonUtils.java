/*
 * Reads typed values from nested JSONObjects by dotted path: resolveParent follows every segment
 * but the last, and the last is the key read from the object reached. A broken step, absent key or
 * unconvertible value ends in a default (false, 0 or empty string) instead of an exception, and
 * conversion failures are logged with a fixed tag per getter. iterateObjects and iterateStrings
 * wrap a JSONArray for use in for-each loops.
 */
package app.base;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.calvemex.sync.AppUtils;

public class JsonUtils {
    
    public static boolean getBooleanByPath(
        JSONObject baseObject,
        final String path
    ) {
        String key = path;
        // A path without a dot is a plain key on baseObject itself; for "a.b.c" the parent is
        // baseObject.a.b and the key is "c".
        if (path.indexOf(".") != -1) {
            baseObject = resolveParent(baseObject, path);
            key = path.substring(path.lastIndexOf('.') + 1);
        }
        // A missing parent or key returns the default without logging; only a present value that
        // cannot be converted reaches the catch.
        if (baseObject == null || !baseObject.has(key)) {
            return false;
        }
        try {
            // org.json converts where it can, so a string "true" also reads as true.
            return baseObject.getBoolean(key);
        } catch (JSONException ex) {
            AppUtils.logError(ex.toString(), "d01c9168-f49a-11ec-b939-0242ac120002");
            return false;
        }
    }
    
    // walks every path segment except the last one, which is the key itself
    private static JSONObject resolveParent(
        JSONObject root,
        final String path
    ) {
        JSONObject current = root;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            try {
                // A segment that is absent or not an object ends the walk with null, which each
                // getter turns into its default.
                current = current.getJSONObject(parts[i]);
            } catch (JSONException ex) {
                current = null;
                break;
            }
        }
        return current;
    }
    
    public static double getDoubleByPath(
        JSONObject baseObject,
        final String path
    ) {
        String key = path;
        if (path.indexOf(".") != -1) {
            baseObject = resolveParent(baseObject, path);
            key = path.substring(path.lastIndexOf('.') + 1);
        }
        if (baseObject == null || !baseObject.has(key)) {
            return 0d;
        }
        try {
            return baseObject.getDouble(key);
        } catch (JSONException ex) {
            AppUtils.logError(ex.toString(), "2cfe3c5c-ff4e-11ec-b939-0242ac120002");
            return 0d;
        }
    }
    
    public static int getIntByPath(
        JSONObject baseObject,
        final String path
    ) {
        String key = path;
        if (path.indexOf(".") != -1) {
            baseObject = resolveParent(baseObject, path);
            key = path.substring(path.lastIndexOf('.') + 1);
        }
        if (baseObject == null || !baseObject.has(key)) {
            return 0;
        }
        try {
            // Doubles are truncated, so 3.9 reads as 3, and numeric strings such as "12" are
            // parsed.
            return baseObject.getInt(key);
        } catch (JSONException ex) {
            AppUtils.logError(ex.toString(), "fa5b409c-f949-11ec-b939-0242ac120002");
            return 0;
        }
    }
    
    public static long getLongByPath(
        JSONObject baseObject,
        final String path
    ) {
        String key = path;
        if (path.indexOf(".") != -1) {
            baseObject = resolveParent(baseObject, path);
            key = path.substring(path.lastIndexOf('.') + 1);
        }
        if (baseObject == null || !baseObject.has(key)) {
            return 0L;
        }
        try {
            return baseObject.getLong(key);
        } catch (JSONException ex) {
            // Conversion failures for "date_begin" and "date_end" are not logged; they still
            // return 0.
            if (!key.equals("date_begin") && !key.equals("date_end")) {
                AppUtils.logError(ex.toString(), "2825f38d-3295-4292-a84f-8caf77264ef2");
            }
            return 0L;
        }
    }
    
    public static String getStringByPath(
        JSONObject baseObject,
        final String path
    ) {
        String key = path;
        if (path.indexOf(".") != -1) {
            baseObject = resolveParent(baseObject, path);
            key = path.substring(path.lastIndexOf('.') + 1);
        }
        if (baseObject == null || !baseObject.has(key)) {
            return "";
        }
        try {
            return baseObject.getString(key);
        } catch (JSONException ex) {
            AppUtils.logError(ex.toString(), "2cfe39fa-ff4e-11ec-b939-0242ac120002");
            return "";
        }
    }
    
    public static Iterable<JSONObject> iterateObjects(
        final JSONArray array
    ) {
        // Each call to iterator() builds a fresh iterator at index 0, so the returned Iterable can
        // be looped more than once.
        return () -> objectIterator(array);
    }
    
    public static Iterable<String> iterateStrings(
        final JSONArray array
    ) {
        return () -> stringIterator(array);
    }
    
    private static Iterator objectIterator(
        final JSONArray array
    ) {
        return new JsonObjectIterator(array);
    }
    
    private static Iterator stringIterator(
        final JSONArray array
    ) {
        return new JsonStringIterator(array);
    }
}
