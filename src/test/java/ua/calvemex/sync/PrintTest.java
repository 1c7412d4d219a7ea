/*
 * Robolectric tests that open the first order from the main menu, press print in the editor, and
 * check the PrintActivity that starts: its extras, its title and the HTML loaded into its WebView.
 * A shadow replaces PrintManager.print so the job name handed to the print service can be read
 * back. The second test inserts print forms with their own queries and templates, reloads app
 * state, and checks placeholder filling, HTML escaping, row repetition and printing a client from
 * its card. Fixture uuids and codes come from DocumentsTest and DocumentEditorTest.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.calvemex.sync.DocumentsTest.follow;

import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

/** Printing a document or a client through a print form (PrintActivity), from the editor and the client card. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = PrintTest.RecordingPrintManager.class)
public class PrintTest extends AppTestBase {
    /** The print service of the device: records the job it is given. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Holds the name of the most recent job; it is not reset between tests.
         */
        static String jobName;

        /**
         * Returning null means no PrintJob reaches the app; the tests read only the name.
         */
        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = printJobName;
            return null;
        }
    }

    /**
     * Returns the data of the last loadDataWithBaseURL call on the form's WebView, which is the
     * filled template.
     */
    static String shownHtml(PrintActivity print) {
        return shadowOf((WebView) print.findViewById(R.id.wvPrintForm)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Goes from the menu to the orders list, then the first row, the editor and its print button;
     * follow builds each activity from the intent its parent started.
     */
    static PrintActivity printFromTheFirstOrder(MainActivity main) {
        main.btnClick(main.findViewById(R.id.btnOrders));
        DocsActivity orders = follow(main, DocsActivity.class).get();
        DocumentsTest.row(orders, 0).performClick();
        DocumentActivity editor = follow(orders, DocumentActivity.class).get();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btnPrint).getVisibility());
        editor.btnClick(editor.findViewById(R.id.btnPrint));
        return follow(editor, PrintActivity.class).get();
    }

    /**
     * With no custom form the standard form "0" is used, and the object is passed as "table/uuid".
     */
    @Test
    public void theStandardFormShowsTheDocumentAndIsPrinted() throws Exception {
        MainActivity main = startApp();
        PrintActivity print = printFromTheFirstOrder(main);
        assertEquals("doc_orders/" + DocumentsTest.ORDER1, print.getIntent().getStringExtra("AT.ExtraUuid"));
        assertEquals("0", print.getIntent().getStringExtra("AT.PrintFormId"));
        String title = ((TextView) print.findViewById(R.id.tvTitle)).getText().toString();
        assertEquals("Order 000000101 from 18.05.2026", title);
        String html = shownHtml(print);
        assertTrue(html, html.contains("Corner Shop Ltd") && html.contains("Main warehouse") && html.contains("Deliver before noon"));
        // 2872.00 is the order total, the sum of its three lines, 850.00 + 870.00 + 1152.00.
        assertTrue(html, html.contains("<td>3</td><td>Dark chocolate 90 g</td>") && html.contains("2872.00"));

        print.btnClick(print.findViewById(R.id.btnPrint));
        // printView is a private static WebView in AppUtils, so reflection is needed to read the
        // page sent for printing.
        Field printView = AppUtils.class.getDeclaredField("printView");
        printView.setAccessible(true);
        WebView page = (WebView) printView.get(null);
        assertEquals(html, shadowOf(page).getLastLoadDataWithBaseURL().data);
        // the page has loaded (Robolectric's WebView renders nothing): the job goes to the print service
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        // The page's title becomes the print job's name.
        assertEquals(title, RecordingPrintManager.jobName);
    }

    @Test
    public void aPrintFormFillsItsTemplateFromItsQueryForTheObject() throws Exception {
        MainActivity main = startApp();
        // The ampersand in the name lets the test check that substituted values are HTML-escaped,
        // appearing as &amp;.
        Database.executeSql("UPDATE clients SET name = 'Corner Shop & Co' WHERE uuid = '" + DocumentEditorTest.CORNER_SHOP + "'");
        // A form is bound to a page through pages; this query takes the object uuid as the named
        // parameter :uuid, while form 8 uses a positional ?.
        Database.database.execSQL("INSERT INTO print_forms (_id, name, `query`, html, pages) VALUES (7, 'Delivery note', ?, ?, 'doc_orders')", new Object[]{
                "SELECT docs.code, clients.name AS client, products.name AS product, lines.sum FROM doc_orders AS docs"
                        + " LEFT JOIN clients ON clients.uuid = docs.client JOIN doc_orders_lines AS lines ON lines.document = docs.uuid"
                        + " LEFT JOIN products ON products.uuid = lines.product WHERE docs.uuid = :uuid ORDER BY lines._id",
                "<h1>Note {code} for {client}</h1><table><!--rows--><tr><td>{#}</td><td>{product}</td><td>{sum}</td></tr><!--/rows--></table><p>{client}</p>"});
        Database.database.execSQL("INSERT INTO print_forms (_id, name, `query`, html, pages) VALUES (8, 'Address card', ?, ?, 'clients')", new Object[]{
                "SELECT name, address FROM clients WHERE uuid = ?", "<p>{name}, {address}</p>"});
        // Forms are read when app state loads, so it is reloaded after the inserts.
        MyApplication.getAppState().loadAll();

        PrintActivity print = printFromTheFirstOrder(main);
        // A form bound to the doc_orders page takes the place of the standard form "0".
        assertEquals("7", print.getIntent().getStringExtra("AT.PrintFormId"));
        assertEquals("Delivery note", ((TextView) print.findViewById(R.id.tvTitle)).getText().toString());
        // The block between the rows markers repeats once for each query row, with {#} counting 1
        // to 3, while placeholders outside the block take the first row's values.
        assertEquals("<h1>Note 000000101 for Corner Shop &amp; Co</h1><table>"
                + "<tr><td>1</td><td>Green tea 100 g</td><td>850.00</td></tr>"
                + "<tr><td>2</td><td>Ground coffee 250 g</td><td>870.00</td></tr>"
                + "<tr><td>3</td><td>Dark chocolate 90 g</td><td>1152.00</td></tr>"
                + "</table><p>Corner Shop &amp; Co</p>", shownHtml(print));

        // the client card prints the client through the form for its page
        AppUtils.openDirectoryItem(main, DirectoryState.DirectoryType.CLIENTS, DocumentEditorTest.SUNRISE);
        ClientActivity card = follow(main, ClientActivity.class).get();
        card.btnClick(card.findViewById(R.id.btnPrint));
        Intent form = shadowOf(card).getNextStartedActivity();
        assertEquals("clients/" + DocumentEditorTest.SUNRISE, form.getStringExtra("AT.ExtraUuid"));
        // The card's intent carries "clients/" plus the uuid, and the form bound to the clients
        // page fills {name} and {address} from its positional query.
        print = org.robolectric.Robolectric.buildActivity(PrintActivity.class, form).setup().get();
        assertEquals("<p>Sunrise Grocery, 45 River Road, Riverside</p>", shownHtml(print));
    }
}
