/*
 * Starts the app through startApp and checks what the first run leaves behind. One test checks
 * demo mode, the row counts of the demo import and which menu buttons exist. The other clicks each
 * menu button and reads the intent Robolectric recorded, or the dialog fragment shown.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class StartTest extends AppTestBase {
    @Test
    public void startsInDemoModeAndLoadsTheDemoDatabase() throws Exception {
        MainActivity activity = startApp();
        assertTrue("the licence stand-in refuses, so the app stays in demo mode", AppSettings.LicenseManager.isDemo());
        // These counts are what the demo import must leave: ten non-folder products, two orders
        // and one import record.
        assertEquals(10, Database.queryLong("COUNT(*)", "products", "is_folder = 0"));
        assertEquals(2, Database.queryLong("COUNT(*)", "doc_orders", ""));
        assertEquals(1, Database.queryLong("COUNT(*)", "imports", ""));
        // demo menu: help and the key request; checks need the RETAIL feature, which no device here has
        assertNotNull(activity.findViewById(R.id.btnRequestKey));
        assertNotNull(activity.findViewById(R.id.btnProducts));
        assertNull(activity.findViewById(R.id.btnChecks));
    }

    @Test
    public void eachMenuButtonOpensItsScreen() throws Exception {
        MainActivity activity = startApp();
        // Each row pairs a button id with the activity class its click must start.
        Object[][] screens = {
                {R.id.btnProducts, DirectoryActivity.class}, {R.id.btnClients, DirectoryActivity.class},
                {R.id.btnOrders, DocsActivity.class}, {R.id.btnSales, DocsActivity.class},
                {R.id.btnPayments, DocsActivity.class}, {R.id.btnVisitPlan, DocsActivity.class},
                {R.id.btnDatabases, DatabasesActivity.class}, {R.id.btnMap, MapActivity.class},
                {R.id.btnSettings, PrefsActivity.class}, {R.id.btnRequestKey, RequestKeyActivity.class},
        };
        for (Object[] screen : screens) {
            activity.btnClick(activity.findViewById((Integer) screen[0]));
            // Each click pops the oldest recorded intent, so each button must start exactly one
            // activity for the pairs to stay in step.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
        }
        activity.btnClick(activity.findViewById(R.id.btnHelp));
        // Help opens a view intent rather than an app screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        activity.btnClick(activity.findViewById(R.id.btnReports));
        // The dialog is committed asynchronously, so without this the lookup by tag would find
        // nothing.
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment reports = activity.getSupportFragmentManager().findFragmentByTag("reports_dialog");
        assertTrue(reports instanceof ImportListDialog);

        activity.btnClick(activity.findViewById(R.id.btnDataDownload));
        activity.getSupportFragmentManager().executePendingTransactions();
        // Data download shows the same dialog class under its own tag.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("import_dialog") instanceof ImportListDialog);
    }
}
