/*
 * Lists the documents of one type using a SELECT built from the columns of that type's table,
 * sorted by date. ReportFilter puts the user's conditions into the query. onCreate reads the
 * intent, finds or creates the cached filter and registers the filter launcher. onResume calls
 * loadRows whenever `loaded` is false or the app-wide pendingRefresh flag is set, and the filter
 * result and the settings button clear `loaded` to force a reload. Long press and delete show
 * dialogs whose answers arrive later in onItemChosen, onYes and onNo, and pendingRow holds the
 * pressed row until then.
 */
package ua.calvemex.sync;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.base.BaseEdgeToEdgeActivity;
import app.base.FilterCache;
import app.base.IntentExtras;

/**
 * The list of one document type ("AT.DocumentType"), limited to one client when "AT.Client" is
 * given. In selection mode ("AT.IsSelectionMode") a tap returns the document uuid as
 * "AT.Document"; otherwise it opens the document. The list is reloaded on resume when
 * MyApplication.pendingRefresh says the data changed.
 */
public class DocsActivity extends BaseEdgeToEdgeActivity implements DocumentsAdapter.DocumentActionListener,
        OkCancelDialogFragment.OkCancelDialogListener, ImportListDialog.ImportListDialogListener {

    /**
     * Set once in onCreate; it picks the table, the columns, the filter and the adapter layout.
     */
    private Document.DocumentType type;
    /**
     * An empty value means the list is not limited to a client; code compares it with isEmpty.
     */
    private String clientUuid;
    private boolean selectionMode;
    /**
     * False until the first load and again after anything that needs the rows rebuilt; onResume
     * reloads while it is false.
     */
    private boolean loaded;
    private ReportFilter filter;
    /**
     * The FilterCache key, built from the class name and type or restored from saved state.
     */
    private String filterKey;
    private ActivityResultLauncher<Intent> filterLauncher;
    private final ArrayList<DocumentRow> rows = new ArrayList<>();
    private DocumentsAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The row pressed when a dialog was shown; the dialog's answer arrives later and acts on this
     * row.
     */
    private DocumentRow pendingRow;

    /**
     * Only the client given by the caller is bound as a parameter. The comment block lists the
     * conditions offered on the filter screen; ReportFilter.appendConditions replaces it with the
     * filled ones. Directory tables are joined under their own names, which folder conditions use.
     */
    private String buildQuery() {
        // Each optional column adds a join and, when its setting is on, a display column.
        LinkedHashMap<String, String> columns = Database.getDocumentColumns(type);
        // These columns are selected for every document type.
        StringBuilder select = new StringBuilder("SELECT docs._id, docs.uuid, docs.code, docs.date, docs.comment, docs.status, docs.posting, docs.is_protected, docs.background_color");
        StringBuilder from = new StringBuilder(" FROM `" + type.getTableName() + "` AS docs");
        // The text that goes inside the trailing comment block, one entry per column the filter
        // screen may offer; a type with company and client columns gives "docs.date AS date,
        // docs.CurrentDeviceDocumentsOnly, docs.company, docs.client".
        StringBuilder conditions = new StringBuilder("docs.date AS date, docs.CurrentDeviceDocumentsOnly");
        if (columns.containsKey("company")) {
            // The join below is added even when the name is hidden, so conditions can still use
            // the companies table.
            if (AppSettings.showCompany) select.append(", companies.name AS Property1");
            from.append(" LEFT JOIN companies ON companies.uuid = docs.company");
            conditions.append(", docs.company");
        }
        if (columns.containsKey("client")) {
            if (AppSettings.useClients) select.append(", clients.name AS Property2");
            from.append(" LEFT JOIN clients ON clients.uuid = docs.client");
            conditions.append(", docs.client");
        }
        if (columns.containsKey("partner")) {
            if (AppSettings.usePartners) select.append(", partners.name AS Property3");
            from.append(" LEFT JOIN partners ON partners.uuid = docs.partner");
            conditions.append(", docs.partner");
        }
        if (columns.containsKey("store")) {
            select.append(", stores.name AS store_name");
            from.append(" LEFT JOIN stores ON stores.uuid = docs.store");
            conditions.append(", docs.store");
        }
        // Address gets a join and a display column but no condition entry, so the filter cannot
        // offer it.
        if (columns.containsKey("address")) {
            select.append(", docs.address, addresses.name AS delivery_address_as_item");
            from.append(" LEFT JOIN addresses ON addresses.uuid = docs.address");
        }
        if (columns.containsKey("shipping_date")) select.append(", docs.shipping_date");
        if (columns.containsKey("sum")) select.append(", docs.sum");
        // "1=1" gives a WHERE clause that the client condition can follow with AND.
        String where = " WHERE 1=1" + (isClientList() ? " AND docs.client = ?" : "");
        return select.toString() + from + where + " /*WHERE " + conditions + "*/";
    }

    private boolean isClientList() {
        // buildQuery and loadRows both call this, so the "?" placeholder and its bound argument
        // stay in step.
        return !clientUuid.isEmpty() && Database.getDocumentColumns(type).containsKey("client");
    }

    private void loadRows() {
        rows.clear();
        // ORDER BY is added after appendConditions has replaced the comment block at the end of
        // the query; _id orders documents that share a date.
        String sql = filter.appendConditions(buildQuery()) + " ORDER BY docs.date, docs._id";
        // With no open database the list stays empty but is still marked loaded.
        if (Database.database != null) {
            try (Cursor cursor = Database.database.rawQuery(sql, isClientList() ? new String[]{clientUuid} : null)) {
                // Column indexes are looked up once per query and reused for each row.
                DocumentRow.ColumnIndexes columns = new DocumentRow.ColumnIndexes(cursor);
                while (cursor.moveToNext()) rows.add(new DocumentRow(cursor, columns));
            } catch (Exception e) {
                // On a read error the rows read before it stay in the list.
                AppUtils.logError(e.toString(), "5b79e684-904a-49ad-b251-73c78910454c");
                AppUtils.showWarning(getString(R.string.ErrorReadFromDB), true);
            }
        }
        // Set even after a failure, so a failing query is not retried on every resume unless
        // pendingRefresh or a filter change asks for it.
        loaded = true;
        adapter.notifyDataSetChanged();
        // Documents are sorted by date, so the newest are at the end.
        if (AppSettings.scrollDownInListDocs && !rows.isEmpty()) recyclerView.scrollToPosition(rows.size() - 1);
        updateButtons();
    }

    private void updateButtons() {
        // The filter button shows filter_set while the filter has filled conditions.
        AppUtils.setImageButtonState((ImageButton) findViewById(R.id.btnFilter), filter.isFiltered(), R.drawable.filter_set, R.drawable.filter);
        // New documents cannot be created in selection mode.
        AppUtils.setVisibleOrGone(findViewById(R.id.btnNewDocument), !selectionMode);
    }

    /**
     * FilterActivity edits the cached filter under the same key and sets pendingRefresh, so the
     * list reloads in onResume.
     */
    private void onFilterResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            // The filter is read again by key; if the cache no longer holds it, a fresh one with
            // this query's conditions is cached so the screen always has a filter.
            filter = FilterCache.getInstance().getFilter(filterKey);
            if (filter == null) {
                filter = new ReportFilter(type);
                filter.addConditionsFrom(buildQuery());
                FilterCache.getInstance().putFilter(filterKey, filter);
            }
            // Clearing this makes the next onResume reload with the edited filter.
            loaded = false;
        }
    }

    @Override
    public void onItemClick(DocumentRow doc) {
        if (selectionMode) {
            Intent intent = new Intent();
            intent.putExtra("AT.Document", doc.uuid);
            // The caller gets the chosen uuid through the result and this screen closes.
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Document.openByUuid(this, type, doc.uuid);
        }
    }

    /**
     * Offers the document types that can be created on the pressed document. In selection mode, or
     * when nothing can be created on it, the document is opened instead.
     */
    @Override
    public void onItemLongClick(int position, View v) {
        // Positions past the current rows are ignored.
        if (position >= rows.size()) return;
        pendingRow = rows.get(position);
        // Selection mode uses an empty map, which sends the branch below to open the document.
        LinkedHashMap<String, String> types = selectionMode ? new LinkedHashMap<>()
                : Document.typeLabels(Document.create(pendingRow.uuid, type, false));
        if (types.isEmpty()) {
            Document.openByUuid(this, type, pendingRow.uuid);
        } else {
            // The chosen type key comes back in onItemChosen with the tag "type_new_document".
            ImportListDialog.newInstance(types, getString(R.string.TypeOfDocumentBeingCreated), "type_new_document")
                    .show(getSupportFragmentManager(), "type_new_document_dialog");
        }
    }

    @Override
    public void onDeleteClick(DocumentRow doc, int position) {
        // Kept until onYes or onNo answers the dialog.
        pendingRow = doc;
        OkCancelDialogFragment.newInstance("", getString(R.string.Question_DeleteDocument), "delete_document")
                .show(getSupportFragmentManager(), "delete_document_dialog");
    }

    @Override
    public void onItemChosen(String key, String tag) {
        if ("type_new_document".equals(tag) && pendingRow != null) {
            // The chosen key is parsed as a document type, and a new document of that type opens
            // in the editor with the pressed document as its base.
            Document.openEditor(this, Document.parseType(key), null, Document.create(pendingRow.uuid, type, false), null);
        }
    }

    /**
     * As in the document editor, a document that others are based on is not deleted; they are
     * listed instead.
     */
    @Override
    public void onYes(String tag) {
        // Other tags, and an answer with no pressed row, are ignored.
        if (!"delete_document".equals(tag) || pendingRow == null) return;
        Document document = Document.create(pendingRow.uuid, type, false);
        ArrayList<Document> connections = document.linkedDocuments(null);
        if (!connections.isEmpty()) {
            StringBuilder message = new StringBuilder(getString(R.string.RemovalImpossibleDependentDocuments));
            // Each dependent document is described on its own line of the popup.
            for (Document obj : connections) message.append("\n").append(obj.describe(true, true, true));
            AppUtils.showPopup(this, "", message.toString(), null);
        } else if (!document.delete()) {
            AppUtils.showWarning(getString(R.string.ErrorDeleteDocument), true);
        }
        pendingRow = null;
        // Reloaded after every outcome, so a deleted document disappears from the list.
        loadRows();
    }

    @Override
    public void onNo(String tag) {
        // Cancelling only drops the pressed row.
        pendingRow = null;
    }

    public void btnClick(View view) {
        int id = view.getId();
        if (id == R.id.btnNewDocument) {
            ArrayList<Document.DocumentItemRef> items = new ArrayList<>();
            // A client-limited list passes its client to the new document.
            if (!clientUuid.isEmpty()) items.add(new Document.DocumentItemRef(DirectoryState.DirectoryType.CLIENTS, clientUuid));
            Document.openEditor(this, type, null, null, items);
        } else if (id == R.id.btnFilter) {
            Intent intent = new Intent(this, FilterActivity.class);
            // FilterActivity gets the same key, so it edits this screen's cached filter.
            intent.putExtra("AT.FilterKey", filterKey);
            filterLauncher.launch(intent);
        } else if (id == R.id.btnSettings) {
            // Display settings change the rows, so the list is built again on return.
            loaded = false;
            startActivity(new Intent(this, PrefsActivity.class));
        } else if (id == R.id.btnHelp) {
            AppUtils.openHelp(this, "", "");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.docs);
        AppUtils.hideActionBar(this);

        // An undefined type closes the screen before any view, filter or launcher is set up.
        type = Document.parseType(IntentExtras.getStringExtra(getIntent(), "AT.DocumentType"));
        clientUuid = IntentExtras.getStringExtra(getIntent(), "AT.Client");
        selectionMode = IntentExtras.getBooleanExtra(getIntent(), "AT.IsSelectionMode");
        if (type == Document.DocumentType.UNDEFINED) {
            finish();
            return;
        }
        String title = type.getName(false);
        // The client's name is added only when the list is really limited to that client.
        if (isClientList()) title += ": " + Database.lookupValue(DirectoryState.DirectoryType.CLIENTS, clientUuid);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);

        // The key comes from saved state when present, so a recreated screen finds its filter.
        filterKey = FilterCache.getFilterKey(savedInstanceState, getClass().getName() + "_" + type);
        filter = FilterCache.getInstance().getFilter(filterKey);
        if (filter == null) {
            filter = new ReportFilter(type);
            FilterCache.getInstance().putFilter(filterKey, filter);
        }
        // Conditions are added on every create, for a cached filter too, and before load.
        filter.addConditionsFrom(buildQuery());
        filter.load();
        // Activity result launchers have to be registered during onCreate, before the activity
        // starts.
        filterLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onFilterResult);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.addItemDecoration(new AppUtils.DividerDecoration(this, AppUtils.isDarkTheme()));
        // The adapter shares the rows list, so loadRows refills it in place and only notifies.
        adapter = new DocumentsAdapter(this, rows, type, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!loaded || MyApplication.pendingRefresh) {
            // The flag is cleared before loading, so one change triggers one reload.
            MyApplication.pendingRefresh = false;
            loadRows();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so getFilterKey returns the same key after recreation.
        outState.putString("AT.FilterKey", filterKey);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cached filter is kept across configuration changes and dropped on a real finish.
        if (isFinishing() && filterKey != null) FilterCache.getInstance().removeFilter(filterKey);
    }
}
