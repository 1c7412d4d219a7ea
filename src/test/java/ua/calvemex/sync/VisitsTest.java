package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The legacy visits screen (reached by intent only): today's visits, their routes and deletion. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class VisitsTest extends AppTestBase {
    @BeforeClass
    public static void startMapStandIns() throws Exception {
        MapTest.startMapStandIns();
    }

    @AfterClass
    public static void stopMapStandIns() {
        MapTest.stopMapStandIns();
    }

    @Test
    public void routesBetweenTodaysVisitsAndDropsTheLegOfADeletedOne() throws Exception {
        MapTest.addTracker(MapTest.today("08:00:00"), 50.40, 30.50, true, "visit");
        MapTest.addTracker(MapTest.today("09:00:00"), 50.45, 30.50, true, "visit");
        // This point has an empty type, so it is neither listed nor routed: three visits out of
        // four rows.
        MapTest.addTracker(MapTest.today("09:30:00"), 50.00, 30.00, true, "");
        MapTest.addTracker(MapTest.today("10:00:00"), 50.45, 30.55, true, "visit");
        VisitsActivity visits = Robolectric.buildActivity(VisitsActivity.class).setup().get();
        ListView list = visits.findViewById(R.id.lvItems);
        TextView total = visits.findViewById(R.id.tvTotalDistance);
        View makeRoute = visits.findViewById(R.id.btnMakeVisitRoute);
        assertEquals(3, list.getAdapter().getCount());
        // Before any route has been fetched, the total shows the failure text and not a distance.
        assertEquals(visits.getString(R.string.FailedTotalDistance), total.getText().toString());
        assertTrue(makeRoute.isEnabled());

        // Clearing the list leaves only the requests made by this click.
        MapTest.google.routes.clear();
        visits.btnClick(makeRoute);
        String totalLabel = visits.getString(R.string.TotalDistance);
        // Routes are fetched asynchronously, so the test polls until the label shows a distance.
        waitFor(() -> total.getText().toString().startsWith(totalLabel));
        // One request per consecutive pair of visits: three visits give two legs.
        assertEquals(List.of("50.4,30.5>50.45,30.5", "50.45,30.5>50.45,30.55"), new ArrayList<>(MapTest.google.routes));
        // 5.56 km north, then 3.54 km east along the stand-in's legs
        assertEquals(totalLabel + ": 9.1 " + visits.getString(R.string.Kilometer_short), total.getText().toString());
        assertFalse(makeRoute.isEnabled());

        // deleting the middle visit drops the route that started there; only the new leg is fetched
        visits.btnClick(list.getAdapter().getView(1, null, list).findViewById(R.id.btnDeleteVisit));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper's pending work applies the UI updates posted after the deletion
        // before the counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        // The visit is removed from the trackers table, not only from the list.
        assertEquals(2, MapTest.count("type='visit'"));
        // After the deletion the total goes back to the failure text until the route is built
        // again.
        assertEquals(visits.getString(R.string.FailedTotalDistance), total.getText().toString());
        MapTest.google.routes.clear();
        visits.btnClick(makeRoute);
        waitFor(() -> total.getText().toString().startsWith(totalLabel));
        // The only request joins the first visit to the last, the visits on either side of the
        // deleted one.
        assertEquals(List.of("50.4,30.5>50.45,30.55"), new ArrayList<>(MapTest.google.routes));
    }
}
