package ua.calvemex.sync;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import stubs.VendorSite;

/**
 * The start example (not a test): starts the stand-ins the start needs, points the app's settings at
 * them, starts MyApplication and MainActivity under Robolectric, lets the first-run work finish and
 * prints what the main screen shows. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class StartExample {
    static VendorSite vendorSite;

    @BeforeClass
    public static void startStandIns() throws Exception {
        vendorSite = (VendorSite) new VendorSite(Files.createTempDirectory("vendor").toFile()).start();
        HostApplication.servers.put("SiteUrl", vendorSite.url());
        HostApplication.servers.put("SecureSiteUrl", vendorSite.url());
    }

    @AfterClass
    public static void stopStandIns() {
        vendorSite.close();
    }

    /** Lets the app's worker threads finish while the main looper runs what they post. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            if (MyApplication.getSerialExecutor().getActiveCount() == 0 && MyApplication.getSerialExecutor().getQueue().isEmpty()
                    && System.currentTimeMillis() > end - millis / 2) break;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void print(MainActivity activity) {
        System.out.println("Title: " + activity.getTitle());
        printButtons(activity.findViewById(R.id.tableMain));
    }

    static void printButtons(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && view.getId() != View.NO_ID) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println("  [" + text + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printButtons(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(20000);
        MainActivity activity = controller.get();
        System.out.println("Demo mode: " + AppSettings.LicenseManager.isDemo());
        System.out.println("Products in the database: " + Database.queryLong("COUNT(*)", "products", "is_folder = 0"));
        print(activity);
    }
}
