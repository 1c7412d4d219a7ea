/*
 * Turns an object path and a form id from the intent into an HTML page, shows it in a WebView and
 * prints it on request. onCreate splits the path into table and uuid and calls standardForm or
 * fillForm; both set the title field as a side effect and return "" when there is nothing to show,
 * which ends the activity with a warning. The html and title fields are then read by btnClick for
 * printing.
 */
package ua.calvemex.sync;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.base.BaseEdgeToEdgeActivity;
import app.base.IntentExtras;

/**
 * Shows a print form for the object "AT.ExtraUuid" ("table/uuid") and prints it. Form "0" is the
 * standard form built from the document itself; other ids are rows of print_forms, whose query is
 * run for the object and whose html is filled with the result (see fillTemplate).
 */
public class PrintActivity extends BaseEdgeToEdgeActivity {

    /**
     * Only the first begin marker and the first end marker after it are looked for, so a template
     * has at most one repeated block.
     */
    static final String ROWS_BEGIN = "<!--rows-->";
    static final String ROWS_END = "<!--/rows-->";

    /**
     * Stays "" until onCreate fills it; btnClick prints whatever it holds.
     */
    private String html = "";
    private String title = "";

    /**
     * The query names the printed object as the parameter :uuid (or a single ?), which is bound to
     * its uuid.
     */
    private String fillForm(String formId, String uuid) {
        // Without an open database the result is "", which onCreate reports as no data.
        if (Database.database == null) return "";
        String query = "", template = "";
        ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<>();
        try {
            // If no print_forms row matches, query and template stay "" and fillTemplate("")
            // returns "", so an unknown form id also ends in the no-data warning.
            try (Cursor cursor = Database.database.rawQuery("SELECT name, `query`, html FROM print_forms WHERE _id = ?", new String[]{formId})) {
                if (cursor.moveToNext()) {
                    title = AppUtils.getCursorString(cursor, "name");
                    query = AppUtils.getCursorString(cursor, "query");
                    template = AppUtils.getCursorString(cursor, "html");
                }
            }
            if (!query.trim().isEmpty()) {
                // SQLite numbers a named parameter like :uuid as parameter 1, so a single-element
                // array binds either :uuid or one ?; a query with neither runs with no arguments.
                String[] args = query.contains(":uuid") || query.contains("?") ? new String[]{uuid} : null;
                try (Cursor cursor = Database.database.rawQuery(query, args)) {
                    while (cursor.moveToNext()) {
                        LinkedHashMap<String, String> row = new LinkedHashMap<>();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            // FLOAT columns go through formatAmount so numbers print in the app's
                            // amount format; a NULL column reads as null and is stored as "".
                            String value = cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT
                                    ? AppUtils.formatAmount(cursor.getDouble(i)) : cursor.getString(i);
                            row.put(cursor.getColumnName(i), value == null ? "" : value);
                        }
                        rows.add(row);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as bad SQL in a stored form, is logged and shown, and "" makes
            // onCreate close the screen.
            AppUtils.logError(e.toString(), "b778648c-e7e7-4e11-a76e-10969604ecec");
            AppUtils.showWarning(getString(R.string.ErrorReadFromDB) + "\n" + e.getMessage(), true);
            return "";
        }
        return fillTemplate(template, rows);
    }

    /**
     * "{column}" takes the value from the first row of the query; the part between
     * "&lt;!--rows--&gt;" and "&lt;!--/rows--&gt;" is repeated for every row, with "{#}" as the
     * row number. Values are HTML-escaped.
     */
    static String fillTemplate(String template, ArrayList<LinkedHashMap<String, String>> rows) {
        // With no rows the head is empty, so "{column}" placeholders outside the block stay as
        // written and the block produces nothing.
        LinkedHashMap<String, String> head = rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
        int begin = template.indexOf(ROWS_BEGIN), end = template.indexOf(ROWS_END);
        // Without a begin marker, or with the end marker missing or placed before it, the whole
        // template is filled from the first row alone.
        if (begin < 0 || end < begin) return fillFields(template, head);
        // Example: "A{n}<!--rows-->{#}.{x};<!--/rows-->B" with rows {n=1,x=a} and {n=2,x=b} gives
        // "A1", then "1.a;" and "2.b;", then "B", so "A11.a;2.b;B".
        String block = template.substring(begin + ROWS_BEGIN.length(), end);
        StringBuilder result = new StringBuilder(fillFields(template.substring(0, begin), head));
        for (int i = 0; i < rows.size(); i++) {
            // "{#}" is replaced before the fields, so inside the block it always holds the row
            // number even if the query returns a column named "#".
            result.append(fillFields(block.replace("{#}", String.valueOf(i + 1)), rows.get(i)));
        }
        return result.append(fillFields(template.substring(end + ROWS_END.length()), head)).toString();
    }

    private static String fillFields(String text, Map<String, String> row) {
        for (Map.Entry<String, String> field : row.entrySet()) {
            // String.replace substitutes every occurrence of the placeholder; names with no
            // matching column are left unchanged.
            text = text.replace("{" + field.getKey() + "}", TextUtils.htmlEncode(field.getValue()));
        }
        return text;
    }

    /**
     * The standard form: the document's header fields and its lines as an HTML table.
     */
    private String standardForm(String table, String uuid) {
        // A table that maps to no document type gives "", so onCreate shows the no-data warning.
        Document.DocumentType type = Document.typeByTableName(table);
        if (type == Document.DocumentType.UNDEFINED) return "";
        Document doc = Document.create(uuid, type, true);
        // A document that reports itself as new yields no form either.
        if (doc.isNew()) return "";
        title = doc.describe(false, true, false);

        StringBuilder result = new StringBuilder("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">");
        result.append("<style>body {font-size: 12pt} table {border-collapse: collapse} td {border: 1pt solid black; padding: 2px 5px}</style></head><body>");
        result.append("<h3>").append(TextUtils.htmlEncode(title)).append("</h3>");
        // appendField drops empty values, so header fields a document type does not use leave no
        // line.
        appendField(result, R.string.Company, Database.lookupValue(DirectoryState.DirectoryType.COMPANIES, doc.company));
        appendField(result, R.string.Store, Database.lookupValue(DirectoryState.DirectoryType.STORES, doc.store));
        appendField(result, R.string.StoreReceiving, Database.lookupValue(DirectoryState.DirectoryType.STORES, doc.targetStore));
        appendField(result, R.string.Partner, doc.partner.name);
        appendField(result, R.string.Client, doc.client.name);
        appendField(result, R.string.Contract, Database.lookupValue(DirectoryState.DirectoryType.CONTRACTS, doc.contract));
        appendField(result, R.string.DeliveryAddress, AppUtils.resolveName(doc.address));
        appendField(result, R.string.Comment, doc.comment);

        // Three layouts: goods documents get a header row and count, plus price and sum for cash
        // trade types; table-line documents get name and amount; the remaining case, visit plans,
        // gets name and the link's outcome.
        boolean products = !doc.usesTableLines() && type != Document.DocumentType.VISIT_PLAN;
        boolean hasSum = AppUtils.isTradeDocumentWithCash(type);
        result.append("<br><table>");
        if (products) {
            result.append("<tr><td>#</td><td>").append(getString(R.string.Products)).append("</td><td>").append(getString(R.string.Count)).append("</td>");
            if (hasSum) result.append("<td>").append(getString(R.string.Price)).append("</td><td>").append(getString(R.string.Sum)).append("</td>");
            result.append("</tr>");
        }
        int number = 0;
        for (Document.DocumentLine line : doc.lines) {
            // Lines are numbered from 1; a null display name prints as an empty cell.
            result.append("<tr><td>").append(++number).append("</td><td>").append(TextUtils.htmlEncode(line.displayName == null ? "" : line.displayName)).append("</td>");
            if (products) {
                result.append("<td align=right>").append(TextUtils.htmlEncode(AppUtils.formatWithUnit(line.count, line.unitName))).append("</td>");
                if (hasSum) result.append("<td align=right>").append(AppUtils.formatAmount(line.price)).append("</td><td align=right>").append(AppUtils.formatAmount(line.getAmount())).append("</td>");
            } else if (doc.usesTableLines()) {
                result.append("<td align=right>").append(AppUtils.formatAmount(line.getAmount())).append("</td>");
            } else {
                result.append("<td>").append(TextUtils.htmlEncode(line.link.outcome)).append("</td>");
            }
            result.append("</tr>");
        }
        result.append("</table>");
        // The total is the document's stored sum, shown only for cash trade types.
        if (hasSum) result.append("<p><b>").append(getString(R.string.Total_Label)).append(' ').append(AppUtils.formatAmount(doc.sum)).append("</b></p>");
        return result.append("</body></html>").toString();
    }

    private void appendField(StringBuilder result, int labelId, String value) {
        // TextUtils.isEmpty is true for both null and "", so either skips the line.
        if (TextUtils.isEmpty(value)) return;
        result.append("<p>").append(getString(labelId)).append(": ").append(TextUtils.htmlEncode(value)).append("</p>");
    }

    public void btnClick(View view) {
        if (view.getId() == R.id.btnPrint) {
            // Prints exactly the html shown in the WebView, titled as on screen.
            AppUtils.printHtml(this, html, title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print);
        AppUtils.hideActionBar(this);

        String path = IntentExtras.getStringExtra(getIntent(), "AT.ExtraUuid");
        String formId = IntentExtras.getStringExtra(getIntent(), "AT.PrintFormId");
        // Example: "orders/abc" gives table "orders" and uuid "abc"; without a slash, indexOf is
        // -1, so table is "" and uuid is the whole path.
        int slash = path.indexOf('/');
        String table = slash < 0 ? "" : path.substring(0, slash);
        String uuid = path.substring(slash + 1);
        html = "0".equals(formId) ? standardForm(table, uuid) : fillForm(formId, uuid);
        // The return keeps the code below from touching views of a finishing activity.
        if (html.isEmpty()) {
            AppUtils.showWarning(getString(R.string.NoDataForOutput), false);
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        ((WebView) findViewById(R.id.wvPrintForm)).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        // As in reports, printing needs the printer add-on; the form can still be viewed.
        AppUtils.setVisibleOrGone(findViewById(R.id.btnPrint),
                AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.PRINTER));
    }
}
