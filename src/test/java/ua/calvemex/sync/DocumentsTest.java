/*
 * Robolectric tests that open the order list from the main menu and check what its rows show,
 * where clicks and long presses lead, and how deletion treats documents that others are based on.
 * The static helpers follow a started intent into a new activity, read the properties an intent
 * carries, look up dialogs by tag and lay out the list so that its rows can be inspected. Both
 * tests begin with startApp and expect exactly two orders, ORDER1 in the first row and ORDER2 in
 * the second. The first test also sets static AppSettings flags and reads the static
 * MyApplication.pendingRefresh.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The document lists (DocsActivity with DocumentsAdapter and DocumentRow), opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class DocumentsTest extends AppTestBase {
    /**
     * The tests expect these two orders to exist after startApp; ORDER1 becomes the first row,
     * which is why its row is the one coloured, opened and used as a base.
     */
    static final String ORDER1 = "ea2f34cc-cd06-4f20-baee-b20eef784bf3", ORDER2 = "97676eec-f9e2-4840-9094-354d065fdcee";

    /** The screen that the activity started last, built from its intent. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        // getNextStartedActivity consumes the most recent started intent; clearing the rest means
        // a later call sees only starts made after this point.
        Intent intent = shadowOf(from).getNextStartedActivity();
        shadowOf(from).clearNextStartedActivities();
        // A click that started some other screen fails here, before the activity is built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup drives the new activity through create, start and resume, so its views are ready
        // for the caller.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static Document.DocumentProperties properties(Intent intent) {
        return (Document.DocumentProperties) intent.getSerializableExtra("AT.DocumentProperties");
    }

    static boolean dialogShown(FragmentActivity activity, String tag) {
        // Showing a dialog fragment commits its transaction later, so without this flush the tag
        // lookup would find nothing straight after the show.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    static View row(DocsActivity docs, int position) {
        RecyclerView list = docs.findViewById(R.id.recycler);
        // Robolectric does not lay views out by itself; a fixed 1000 by 3000 pass makes the
        // RecyclerView bind its rows, and it is repeated on each call so rows added since are
        // bound too.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        // Child index equals adapter position only while every row fits and the list is
        // unscrolled.
        return list.getChildAt(position);
    }

    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden field reads as "", so a test can assert that it is empty without checking
        // visibility separately.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    static int rowCount(DocsActivity docs) {
        // Counts adapter items, so it needs no layout pass.
        return ((RecyclerView) docs.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void theListShowsTheTypesDocumentsOpensThemAndRefreshes() throws Exception {
        MainActivity main = startApp();
        AppSettings.showDeliveryAddress = true;
        AppSettings.showShippingDate = true;
        // 3368601 is 0x336699; the row is expected to show it with full alpha as 0xFF336699.
        Database.executeSql("UPDATE doc_orders SET status = 1, posting = 1, background_color = 3368601 WHERE uuid = '" + ORDER1 + "'");
        main.btnClick(main.findViewById(R.id.btnOrders));
        ActivityController<DocsActivity> list = follow(main, DocsActivity.class);
        DocsActivity docs = list.get();
        assertEquals(2, rowCount(docs));
        View first = row(docs, 0);
        assertEquals("000000101. 18.05.2026 10:15", text(first, R.id.tvDocumentId));
        assertEquals("Corner Shop Ltd", text(first, R.id.tvProperty2));
        assertEquals("Main warehouse", text(first, R.id.tvProperty3));
        assertEquals("Shop: 12 High Street, Springfield / 19.05.2026", text(first, R.id.tvProperty4));
        assertEquals("Deliver before noon", text(first, R.id.tvComment));
        assertEquals("2872.00", text(first, R.id.tvSum));
        // made in the centre and posted there: the lock and the posting icon; the stored colour, made opaque
        assertEquals(View.VISIBLE, first.findViewById(R.id.ivStatus).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.ivPosting).getVisibility());
        assertEquals(0xFF336699, ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(View.GONE, row(docs, 1).findViewById(R.id.ivPosting).getVisibility());

        first.performClick();
        // Reading this intent consumes it, so the later follow picks up the new-document intent
        // instead.
        Document.DocumentProperties opened = properties(shadowOf(docs).getNextStartedActivity());
        assertFalse(opened.isCreate);
        assertEquals(ORDER1, opened.uuid);

        // a new order, written in the editor, shows in the list when the editor leaves it
        docs.btnClick(docs.findViewById(R.id.btnNewDocument));
        // The list is paused as it would be behind the editor, so that the resume further down
        // runs its refresh.
        list.pause();
        ActivityController<DocumentActivity> editor = follow(docs, DocumentActivity.class);
        editor.get().onInputConfirmed("Call first", "comment");
        // Stopping the editor saves the order with the comment it was given and raises
        // pendingRefresh.
        editor.pause().stop();
        assertTrue(MyApplication.pendingRefresh);
        list.resume();
        assertEquals(3, rowCount(docs));
        assertEquals("Call first", text(row(docs, 2), R.id.tvComment));
    }

    @Test
    public void longPressOffersDocumentsOnItsBaseAndDeleteSparesBaseDocuments() throws Exception {
        MainActivity main = startApp();
        // Makes sales depend on orders; loadAll reloads the app state so the long press can offer
        // a sale.
        Database.executeSql("INSERT INTO document_dependencies (document, child_document) VALUES ('doc_orders', 'doc_sales')");
        MyApplication.getAppState().loadAll();
        main.btnClick(main.findViewById(R.id.btnOrders));
        DocsActivity docs = follow(main, DocsActivity.class).get();

        assertTrue(row(docs, 0).performLongClick());
        assertTrue(dialogShown(docs, "type_new_document_dialog"));
        // Stands in for the user picking SALE in the dialog; the new sale must carry ORDER1 as its
        // base.
        docs.onItemChosen("SALE", "type_new_document");
        Document.DocumentProperties created = properties(shadowOf(docs).getNextStartedActivity());
        assertEquals(Document.DocumentType.SALE, created.type);
        assertEquals(ORDER1, created.baseUuid);

        // the first order is the base of the demo sale: it stays, and the sale is named
        row(docs, 0).findViewById(R.id.btnDeleteDocument).performClick();
        assertTrue(dialogShown(docs, "delete_document_dialog"));
        docs.onYes("delete_document");
        // The refusal message only has to start with the string resource, and the row count stays
        // at two.
        assertTrue(latestDialogText().startsWith(docs.getString(R.string.RemovalImpossibleDependentDocuments)));
        assertEquals(2, rowCount(docs));

        row(docs, 1).findViewById(R.id.btnDeleteDocument).performClick();
        docs.onYes("delete_document");
        assertEquals(1, rowCount(docs));
        // Deleting ORDER2 also removes its lines from doc_orders_lines.
        assertEquals(0, Database.queryLong("COUNT(*)", "doc_orders_lines", "document = '" + ORDER2 + "'"));
    }
}
