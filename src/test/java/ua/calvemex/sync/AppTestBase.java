package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.StubServer;
import stubs.VendorSite;

/**
 * What the test classes share: the vendor site's stand-in, started before the class and stopped after it (a class
 * that needs more stand-ins starts them in an @BeforeClass of its own, which runs after this one), the app's start,
 * and the waits that run the main looper while the app's worker threads finish.
 */
public abstract class AppTestBase {
    static VendorSite vendorSite;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // A fresh temporary folder for every test class.
        vendorSite = serve(new VendorSite(Files.createTempDirectory("vendor").toFile()), "SiteUrl", "SecureSiteUrl");
    }

    @AfterClass
    public static void stopStandIns() {
        vendorSite.close();
    }

    /** Starts the stand-in and points the settings named at it (written into the app's preferences at its start). */
    static <T extends StubServer> T serve(T server, String... settings) {
        server.start();
        // Must run before startApp, since the application writes these addresses into its
        // preferences when it starts.
        for (String setting : settings) HostApplication.servers.put(setting, server.url());
        return server;
    }

    /** Lets the app's worker threads finish while the main looper runs what they post. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // Stops early only when the serial executor is idle and at least half the time has
            // passed; settle(20000) waits 10 to 20 s, so work queued a little later still gets to
            // run.
            if (MyApplication.getSerialExecutor().getActiveCount() == 0 && MyApplication.getSerialExecutor().getQueue().isEmpty()
                    && System.currentTimeMillis() > end - millis / 2) break;
        }
        // Runs whatever the last task posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from its main screen and lets the first-run work (the demo database's load) settle. */
    static MainActivity startApp() throws InterruptedException {
        return startApp(20000);
    }

    static MainActivity startApp(long settleMillis) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(settleMillis);
        return main;
    }

    /** Runs the main looper until done holds, at most 5 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, 5000);
    }

    /** Runs the main looper until done holds, at most millis. */
    static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Returns at the deadline without failing; the caller's assert after it reports the
        // failure.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen the activity asked for (startActivity or a launcher). */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails here if the activity started a different screen than expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The message of the dialog shown last, once the main looper has run; "" when there is none. */
    static String latestDialogText() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, or one without a standard message view, gives "".
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Presses Yes in the confirmation shown under the fragment tag. */
    static void answerYes(FragmentActivity host, String tag) {
        // A dialog fragment just shown is not in the manager until its transaction runs.
        host.getSupportFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the looper
    }
}
