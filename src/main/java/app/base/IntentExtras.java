/*
 * Reads typed values from an Intent's extras without throwing: a null intent, null key, missing
 * extras or absent key yields false, 0 or an empty string instead. getLongExtra also accepts
 * values stored as ints.
 */
package app.base;

import android.content.Intent;
import android.os.BaseBundle;

public class IntentExtras {
    
    /**
     * True when the key exists, even if its stored value is null.
     */
    public static boolean hasExtra(
        final Intent intent,
        final String key
    ) {
        if (intent == null || key == null) {
            return false;
        }
        final BaseBundle extras = intent.getExtras();
        if (extras == null) {
            return false;
        }
        return extras.containsKey(key);
    }
    
    public static boolean getBooleanExtra(
        final Intent intent,
        final String key
    ) {
        if (intent == null || key == null) {
            return false;
        }
        final BaseBundle extras = intent.getExtras();
        if (extras == null) {
            return false;
        }
        // A key holding a non-boolean value also gives false, as Bundle returns the default on a
        // type mismatch.
        return extras.getBoolean(key);
    }
    
    public static double getDoubleExtra(
        final Intent intent,
        final String key
    ) {
        if (intent == null || key == null) {
            return 0d;
        }
        final BaseBundle extras = intent.getExtras();
        if (extras == null) {
            return 0d;
        }
        return extras.getDouble(key);
    }
    
    public static long getLongExtra(
        final Intent intent,
        final String key
    ) {
        if (intent == null || key == null) {
            return 0L;
        }
        final BaseBundle extras = intent.getExtras();
        if (extras == null) {
            return 0L;
        }
        long value = extras.getLong(key);
        // the value may have been stored as an int
        if (value == 0) {
            // Example: an extra put as int 42 reads back as 0 from getLong, so getInt returns 42;
            // a stored long of 0 falls through here and stays 0.
            value = extras.getInt(key);
        }
        return value;
    }
    
    public static String getStringExtra(
        final Intent intent,
        final String key
    ) {
        if (intent == null || key == null) {
            return "";
        }
        final BaseBundle extras = intent.getExtras();
        String value = extras != null
            ? extras.getString(key)
            : "";
        // Covers a missing key or a key whose stored value is null.
        if (value == null) {
            value = "";
        }
        return value;
    }
}
