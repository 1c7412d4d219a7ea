package ua.calvemex.sync;

import android.content.SharedPreferences;

/**
 * The host's part of a start under Robolectric: before the app starts, its settings point the
 * outside servers at the stand-ins from stubs/ that the test or the start example started.
 */
public class HostApplication extends MyApplication {
    /** Setting name → URL, written into the app's preferences before MyApplication.onCreate. */
    static final java.util.Map<String, String> servers = new java.util.HashMap<>();

    @Override
    public void onCreate() {
        // Android starts the manifest's content providers before the application; Robolectric leaves that to the host
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "ua.calvemex.at.com.squareup.picasso");
        // This is the name of the app's default shared preferences, so MyApplication reads these
        // values from there.
        SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE).edit();
        for (java.util.Map.Entry<String, String> server : servers.entrySet())
            editor.putString(server.getKey(), server.getValue());
        // commit rather than apply, so the values are in place before super.onCreate reads them.
        editor.commit();
        // a new process holds no connection yet (Robolectric keeps static fields from test to test)
        TrackingDatabase.database = null;
        Database.database = null;
        super.onCreate();
    }
}
