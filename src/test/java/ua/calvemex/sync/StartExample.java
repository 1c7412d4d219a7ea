package ua.calvemex.sync;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start example (not a test): starts the stand-ins the start needs, points the app's settings at
 * them, starts MyApplication and MainActivity under Robolectric, lets the first-run work finish and
 * prints what the main screen shows. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class StartExample extends AppTestBase {
    /**
     * Prints the title, then the visible labelled controls of the main table.
     */
    static void print(MainActivity activity) {
        System.out.println("Title: " + activity.getTitle());
        printButtons(activity.findViewById(R.id.tableMain));
    }

    static void printButtons(View view) {
        // Only visible views with an id are printed, so hidden menu entries and plain layout views
        // are left out.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && view.getId() != View.NO_ID) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println("  [" + text + "]");
        }
        // The walk is depth-first, so lines come out in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printButtons(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = startApp();
        System.out.println("Demo mode: " + AppSettings.LicenseManager.isDemo());
        System.out.println("Products in the database: " + Database.queryLong("COUNT(*)", "products", "is_folder = 0"));
        print(activity);
    }
}
