/*
 * Shows a directory table from the local database as a scrollable list and lets the user browse
 * folders, filter, quick-search, scan barcodes and pick or open an item. loadItems builds one SQL
 * string from DirectoryState, the ReportFilter and the quick search text, then hands it to
 * queryItems on the application thread pool. queryItems fills its own list, reports progress
 * through the shared ProgressTracker, and posts showResults to the main thread, which builds a new
 * DirectoryAdapter. The loadRunning flag and ProgressTracker keep a second load from starting
 * while one runs. A scheduled executor polls a hardware scanner's text field every 100 ms, and
 * ImportListDialog choices come back through onItemChosen.
 */
package ua.calvemex.sync;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import app.base.BaseEdgeToEdgeActivity;
import app.base.FilterCache;
import app.base.IntentExtras;

import ua.calvemex.sync.AppSettings.Feature;
import ua.calvemex.sync.AppUtils.DividerDecoration;
import ua.calvemex.sync.AppUtils.ProgressTracker;
import ua.calvemex.sync.DirectoryState.DirectoryType;
import ua.calvemex.sync.FilterValue.FilterType;

import static ua.calvemex.sync.DirectoryState.DirectoryType.CLIENTS;
import static ua.calvemex.sync.DirectoryState.DirectoryType.CONTRACTS;
import static ua.calvemex.sync.DirectoryState.DirectoryType.PARTNERS;
import static ua.calvemex.sync.DirectoryState.DirectoryType.PRODUCTS;
import static ua.calvemex.sync.DirectoryState.DirectoryType.STORES;

/**
 * The dialog listener is used by the operations dialog shown on a long click on a client or
 * partner; onItemChosen reads lastItemUuid, which is set just before that dialog opens.
 */
public class DirectoryActivity extends BaseEdgeToEdgeActivity
        implements ImportListDialog.ImportListDialogListener {

    /**
     * Holds the directory type, selection and document context, the quick search flag and, in its
     * filter field, the uuid of the folder being shown. An empty folder uuid means the root.
     */
    DirectoryState state;
    /**
     * Kept in FilterCache under filterKey, so FilterActivity, which gets only the key, works on
     * the same cached entry.
     */
    private ReportFilter filter;
    private ActivityResultLauncher<Intent> filterLauncher;
    private String filterKey;
    /**
     * Text the hardware scanner field held at the previous poll. An 8-character code is accepted
     * only when it is unchanged across two polls.
     */
    String lastScancode = "";
    BarcodeScanDetector keyboardScanner;
    /**
     * True only inside onRestoreInstanceState; while it is set, a query submit does not start a
     * load.
     */
    boolean restoringState = false;
    private SearchView quickSearchView;
    ScheduledExecutorService scheduler;

    /**
     * Read and changed only on the main thread. The background query fills a separate list, which
     * is appended here inside the posted callback.
     */
    private final ArrayList<ListItem> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private View scrollUpButton;
    private View scrollDownButton;
    DirectoryAdapter adapter;
    /**
     * First fully visible row, saved before leaving the screen or reattaching the adapter.
     * showResults restores it only when it is non-zero.
     */
    private int scrollPosition;
    DirectoryAdapter.ItemListener itemListener;
    /**
     * Uuid of the client or partner whose operations dialog is open.
     */
    private String lastItemUuid = "";
    /**
     * Counts scanner polls; every tenth poll flips the red indicator, so at 100 ms per poll it
     * blinks about once a second.
     */
    private int scanFrameCount = 0;
    /**
     * True from the submit in loadItems until showResults runs on the main thread. Any load
     * requested in between is dropped, not queued.
     */
    private boolean loadRunning = false;
    /**
     * Registered at field initialisation, because the Activity Result API needs launchers
     * registered before the activity reaches STARTED.
     */
    ActivityResultLauncher<ScanOptions> scannerLauncher =
            registerForActivityResult(new ScanContract(), result -> onScanResult(result));

    /**
     * Posted from the loading thread to the main looper so that the progress bar and percent label
     * are changed only on the UI thread.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            ((ProgressBar) findViewById(R.id.progressBar)).setProgress(ProgressTracker.percentDone());
            ((TextView) findViewById(R.id.tvListСompletion)).setText(ProgressTracker.percentDone() + "%");
            // Called on each report so the panel appears once ProgressTracker turns ready during
            // the load.
            updateProgressPanel();
        }
    };

    /**
     * Builds the SQL for the current directory type and starts a background load. The path bar is
     * rebuilt first, even when the load itself is skipped.
     */
    private void loadItems() {
        buildPathBar();
        // While a load or other tracked process runs, the request is ignored. The caller is not
        // told, so the list keeps its old contents.
        if (ProgressTracker.isActive() || loadRunning) {
            return;
        }
        // Cleared here, and set again by the filter result, settings and new-client buttons.
        // onResume reloads when the flag is set or the list is empty; otherwise it only refreshes
        // the marks for document lines.
        state.visible = false;

        // The folder limit applies only in hierarchy mode, and then only when there is no filter
        // search text or ReportFilter.initialized is set. With search text and no initialization,
        // parentSql is null and the whole table is searched without folders sorted first.
        boolean inFolder = state.isParentSelectable() && (!filter.hasSearchText() || ReportFilter.initialized);
        String tableName = state.type.getKey();
        String parentSql = inFolder ? state.filter : null;
        String sortBy = inFolder ? tableName + ".is_folder DESC," : "";
        String where = buildWhereClause(parentSql);

        // Quick search text counts only while quick search is enabled. A query left in the hidden
        // view is ignored.
        String newText = state.enabled && !quickSearchView.getQuery().toString().isEmpty() ?
                quickSearchView.getQuery().toString() : "";

        if (!newText.isEmpty() && (state.type == DirectoryType.PRODUCTS || state.type == DirectoryType.CLIENTS || state.type == DirectoryType.PARTNERS)) {
            // With quickSearchFromBeginning off, "ab" becomes the pattern %AB%, which matches
            // anywhere in name_upper. With it on, the pattern becomes AB% and matches only names
            // that start with AB.
            String searchPattern = (AppSettings.quickSearchFromBeginning ? "" : "%") +
                    AppUtils.escapeSql(newText.toUpperCase()) + "%";
            where += " AND " + tableName + ".name_upper LIKE '" + searchPattern + "'";
        }

        // Makes every clause start with " AND" so it can follow "WHERE 1" or "WHERE 1=1". For
        // example, products.parent = 'x' becomes " AND products.parent = 'x'". An empty clause
        // stays empty.
        if (!where.isEmpty() && !where.startsWith(" AND")) {
            where = " AND " + where;
        }

        String sqlQuery;
        if (state.type == DirectoryType.PRODUCTS) {
            // A store passed by the calling document takes priority over the default store from
            // settings.
            String storeUuid = IntentExtras.getStringExtra(getIntent(), "AT.DocumentStore");
            if (storeUuid.isEmpty()) {
                storeUuid = AppSettings.defaultStore;
            }
            // In store mode the shown rest is the sum of remains_cut rows for that store instead
            // of the products.rest column. Store mode also needs the STORES license feature.
            boolean isStoreMode = !storeUuid.isEmpty() && AppSettings.LicenseManager.isFeatureEnabled(Feature.STORES);
            // Unless priceWithoutFactor is set, the price is multiplied by the main unit's ratio.
            // MAX collapses the several price rows that the join and GROUP BY can bring.
            String factor = AppSettings.priceWithoutFactor ? "" : " * units.ratio";
            String priceCol = "MAX(prices_cut.price " + factor + ")";
            String groupBy = "products._id";
            // DISTINCT is added only when picking goods for a document.
            String distinct = (!state.selectionMode || state.document == null) ? "" : " DISTINCT ";

            String selectColumns = "products._id, products.uuid, TRIM(products.code) AS code, products.is_folder, " +
                    "products.name, products.article, products.main_unit, units.name AS main_unit_name, " +
                    "products.price_group, pricegroups.name AS price_group_name, " + priceCol + " AS price, " +
                    "products.text_color, products.background_color";

            String from = "`products`" +
                    " LEFT JOIN `pricegroups` ON products.price_group = pricegroups.uuid" +
                    " LEFT JOIN `units` ON products.uuid = units.product AND units.uuid = products.main_unit" +
                    " LEFT JOIN `prices_cut` ON products.uuid = prices_cut.product AND prices_cut.price_type = '" + state.currentParent + "'";

            // The scancodes join is added only when a scancode filter is set, which is also the
            // only case in which buildWhereClause refers to scancodes.scancode. A product with
            // several codes is folded back to one row by GROUP BY.
            if (!filter.getValue(FilterType.SCANCODE).toString().isEmpty()) {
                from += " LEFT JOIN `scancodes` ON products.uuid = scancodes.item";
            }

            if (isStoreMode) {
                selectColumns += ",SUM(remains_cut.quantity) AS rest";
                from += " LEFT JOIN `remains_cut` ON products.uuid = remains_cut.product AND remains_cut.store = '" + AppUtils.escapeSql(storeUuid) + "'";
            } else {
                selectColumns += ",products.rest";
            }

            if (AppSettings.showFastImages) {
                selectColumns += ", MIN(pictures.file_name) AS picture";
                // Only pictures whose file name is exactly 40 characters long are joined. MIN
                // picks one of them per product.
                from += " LEFT JOIN `pictures` ON products.uuid = pictures.item AND LENGTH(pictures.file_name) = 40";
            } else {
                selectColumns += ", '' AS picture";
            }

            // Products that were recently sold to the document's client are flagged when an order
            // or sale is being filled and highlightSaledProducts is on.
            if (state.selectionMode && state.document != null && AppSettings.highlightSaledProducts && (state.document.type == Document.DocumentType.ORDER || state.document.type == Document.DocumentType.SALE)) {
                ArrayList<String> uuids = getSoldProductUuids();
                if (!uuids.isEmpty()) {
                    // The self-join matches only uuids in the sold list, so exists_sales is 1 for
                    // those products and 0 for all others. With an empty list, the join and the
                    // column are both left out.
                    from += " LEFT JOIN products AS pr2 ON products.uuid = pr2.uuid AND pr2.uuid IN (" + AppUtils.joinQuoted(uuids) + ")";
                    selectColumns += ", CASE WHEN pr2.uuid IS NULL THEN 0 ELSE 1 END AS exists_sales";
                }
            }

            // The row count is capped at getLimit. showResults warns when exactly that many rows
            // come back.
            sqlQuery = "SELECT " + distinct + selectColumns + " FROM " + from +
                    " WHERE 1 " + where + " GROUP BY " + groupBy +
                    " ORDER BY " + sortBy + " products.name_upper, products.code LIMIT " + getLimit();
        } else if (state.type == DirectoryType.CLIENTS) {
            // When picking a client for a known partner, only that partner's clients are listed,
            // and the folder, filter and quick search clause is not used at all.
            String filterStr = state.selectionMode && !state.partner.hasNoUuid() ? " AND partner = '" + state.partner.getUuid() + "'" : where;
            sqlQuery = "SELECT _id, clients.uuid, TRIM(clients.code) AS code, clients.is_folder, clients.name, clients.address, clients.telephone, clients.account, clients.text_color, clients.background_color FROM `clients` WHERE 1=1" +
                    filterStr + " ORDER BY " + sortBy + " name_upper, clients.code LIMIT " + getLimit();
        } else if (state.type == DirectoryType.PARTNERS) {
            sqlQuery = "SELECT _id, uuid, TRIM(code) AS code, is_folder, name, address, telephone, account FROM `partners` WHERE 1=1" +
                    where + " ORDER BY " + sortBy + " name_upper, partners.code LIMIT " + getLimit();
        } else if (state.type == DirectoryType.CONTRACTS) {
            // Contracts ignore the where clause and the row limit. They are split by the
            // AT.IsSupplier extra and sorted by company first.
            String selectColumns = "contracts._id, contracts.uuid, 0 AS is_folder, TRIM(contracts.code) AS code, contracts.name, companies.name AS company";
            boolean isSupplier = IntentExtras.getBooleanExtra(getIntent(), "AT.IsSupplier");
            // The client uuid is matched against both the client and partner columns of a
            // contract.
            String partnerFilter = (!state.client.hasNoUuid()) ? " AND (" + "contracts.client='" + state.client.getUuid() + "' OR contracts.partner='" + state.client.getUuid() + "')" : "";
            sqlQuery = "SELECT " + selectColumns + " FROM `contracts` LEFT JOIN `companies` ON contracts.company = companies.uuid" +
                    " WHERE is_supplier=" + (isSupplier ? 1 : 0) + partnerFilter +
                    " ORDER BY companies.name, contracts.name, contracts.code";
        } else if (state.type == DirectoryType.AGREEMENTS) {
            // Lists the partner's own agreements plus every agreement whose partner is empty.
            sqlQuery = "SELECT agreements._id, agreements.uuid, 0 AS is_folder, '' AS code, agreements.name, companies.name AS company" +
                    " FROM `agreements` LEFT JOIN `companies` ON agreements.company = companies.uuid WHERE agreements.uuid IN (" +
                    AppUtils.joinQuoted(state.partner.getAgreementUuids()) +
                    ") OR partner = ''" +
                    " ORDER BY companies.name, agreements.name";
        } else if (state.type == DirectoryType.ADDRESSES) {
            // Addresses of either the client or the partner in the state, sorted by name.
            sqlQuery = "SELECT _id, uuid, name, '' AS code, 0 AS is_folder FROM `addresses`" +
                    " WHERE client='" + state.client.getUuid() + "'" +
                    " OR client='" + state.partner.getUuid() + "'" +
                    " ORDER BY name LIMIT " + getLimit();
        } else {
            // Any other type reads only the generic columns. The where clause applies, with no row
            // limit.
            sqlQuery = "SELECT _id, uuid, is_folder, code, name FROM" + " `" + state.type.getKey() + "` WHERE 1=1" + where + " ORDER BY " + sortBy + " name";
        }

        // The list is cleared before the query runs. The background thread fills its own list,
        // which is copied into this one on the UI thread just before showResults.
        items.clear();
        // Tells the old adapter that its data changed, so the emptied list is drawn while the
        // query runs.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // The handler is bound to the main looper, so everything queryItems posts runs on the UI
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        String finalSqlQuery = sqlQuery;
        // Set before the task is submitted. Only showResults clears it, so every exit path of
        // queryItems posts showResults.
        loadRunning = true;
        MyApplication.getThreadPool().submit(() -> queryItems(finalSqlQuery, handler));
    }

    /**
     * Runs on a pool thread. It reads rows into a private list and hands both the list and the
     * error flag to the main thread. Its only shared state is ProgressTracker.
     */
    private void queryItems(String finalSqlQuery, Handler handler) {
        boolean error = false;
        ArrayList<ListItem> loaded = new ArrayList<>();
        try {
            Cursor cursor = Database.rawQuery(finalSqlQuery);
            // A null cursor counts as a read error, and showResults reports it.
            if (cursor == null) {
                error = true;
            } else {
                try {
                    // The tracker starts with the row count. The loop stops early when the tracker
                    // is reset from elsewhere (stop button, onStop), and the rows read so far are
                    // still shown.
                    ProgressTracker.start(cursor.getCount());
                    // Column positions are looked up once per cursor instead of once per row.
                    ListItem.ColumnIndexes indexes = new ListItem.ColumnIndexes(cursor);
                    while (ProgressTracker.isActive() && cursor.moveToNext()) {
                        loaded.add(new ListItem(cursor, state.type, indexes));
                        // Only some rows trigger a UI update, so the main thread is not flooded
                        // with posts.
                        if (ProgressTracker.shouldReport()) {
                            handler.post(progressUpdater);
                        }
                        ProgressTracker.increment();
                    }

                } finally {
                    // Closed in finally, so the cursor is released even when building a row
                    // throws.
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            // An ordinary exception becomes an error result. Posting showResults still clears
            // loadRunning, so later loads are not blocked.
            handler.post(() -> showResults(true));
            return;
        } catch (Throwable t) {
            // An Error is rethrown after the same cleanup is posted, so loadRunning is cleared
            // even in that case.
            handler.post(() -> showResults(true));
            throw t;
        }
        boolean finalError = error;
        handler.post(() -> {
            // Rows join the shared list only here, on the main thread, just before the adapter is
            // built.
            items.addAll(loaded);
            showResults(finalError);
        });
    }

    /**
     * Finishes a load on the main thread. It resets the tracker and the busy flag before anything
     * else, so a failure still lets the next load run.
     */
    private void showResults(boolean error) {
        ProgressTracker.reset();
        loadRunning = false;
        if (error) {
            AppUtils.showWarning(getString(R.string.ErrorReadFromDB), false);
            return;
        }

        // For example, on Android 10 or later the limit is 20000; getting exactly 20000 rows means
        // more rows were probably cut off, so the user is told about the cap.
        if (items.size() == getLimit()) {
            AppUtils.showInfoToast(getString(R.string.LimitSelection) + " " +
                    getLimit() + " " + getString(R.string.Word_items), false);
        }

        // A new adapter is built for every load instead of reusing the old one.
        adapter = new DirectoryAdapter(this, items, state.type, itemListener);

        // Marks the rows that are already lines of the document being filled.
        if (state.document != null) {
            adapter.setSelectedIds(state.document.lines);
        }

        recyclerView.setAdapter(adapter);
        if (scrollPosition != 0) {
            scrollToSaved();
        }
        // The scroll buttons are updated after the adapter is set, because they depend on the new
        // item count.
        AppUtils.updateScrollButtons(recyclerView, scrollUpButton, scrollDownButton);
        updateViews();
    }

    private void onScanResult(ScanIntentResult result) {
        // ScanContract gives null contents when the scan was cancelled.
        if (result.getContents() != null) { // Не отменено
            onScancode(result.getContents());
        }
    }

    /**
     * On OK, the filter is read again from the cache under the same key, and a fresh one is
     * created if the entry is gone. Activity results are delivered before onResume, so setting
     * visible makes that onResume reload the list.
     */
    private void onFilterResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            filter = FilterCache.getInstance().getFilter(filterKey);
            if (filter == null) {
                filter = new ReportFilter(state.type);
                FilterCache.getInstance().putFilter(filterKey, filter);
            }
            state.visible = true;
        }
    }

    /**
     * Handles a code from the camera, hardware field or keyboard scanner. Each path plays a fail
     * or beep sound.
     */
    protected void onScancode(String ScancodeResult) {
        // ScanResult holds the lookup outcome for the code: whether it was found, its directory
        // type and its item uuid.
        BarcodeScanDetector.ScanResult sr = new BarcodeScanDetector.ScanResult(ScancodeResult);
        if (!sr.found) {
            MediaPlayer.create(this, R.raw.fail).start();
            AppUtils.showWarning(getString(R.string.Scancode) + " '" + sr.scancode + "' " + getString(R.string.Word_NotFound), false);
            return;
        }
        // A code that belongs to a non-product item is rejected here.
        if (sr.type != DirectoryType.PRODUCTS) {
            MediaPlayer.create(this, R.raw.fail).start();
            AppUtils.showWarning(getString(R.string.ThisScancodeIsNotProduct), false);
            return;
        }
        MediaPlayer.create(this, R.raw.beep).start();

        // Outside selection mode, the product card opens. The addToDocument check below still runs
        // afterwards.
        if (!state.selectionMode) {
            AppUtils.openDirectoryItem(this, DirectoryType.PRODUCTS, sr.item);
        }

        // When adding to a document, ChooseProductActivity gets the whole ScanResult and this list
        // stays open for further scans. The scroll position is saved first so it is restored on
        // return.
        if (state.addToDocument) {
            saveScrollPosition();
            Intent intent = new Intent(this, ChooseProductActivity.class);
            intent.putExtra("AT.Document", state.document.getUuid());
            intent.putExtra("AT.DocumentType", state.document.type.name());
            intent.putExtra("AT.IsBox", state.isBox);
            intent.putExtra("AT.Scancode", sr);
            startActivity(intent);
        } else {
            // The result is set but the activity is not finished, so the caller receives the item
            // only once this screen closes.
            Intent intent = new Intent();
            intent.putExtra("AT.Item", sr.item);
            setResult(RESULT_OK, intent);
        }
    }

    public void scrollToSaved() {
        // Scrolls to the position saved by saveScrollPosition.
        recyclerView.getLayoutManager().scrollToPosition(scrollPosition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory);
        // The state is created before the filter key and the views, because both depend on the
        // directory type.
        state = new DirectoryState(this);
        AppUtils.hideActionBar(this);
        keyboardScanner = new BarcodeScanDetector(this);

        // This hint appears only when folders may be picked and hints are enabled in settings.
        if (state.allowChooseFolder && AppSettings.showHints) {
            AppUtils.showInfoToast(getString(R.string.AllowChooseFolder), false);
        }

        // The key comes from the saved state when there is one, otherwise from the class name plus
        // "_" plus the directory type. A recreated activity therefore finds its earlier filter in
        // the cache.
        filterKey = FilterCache.getFilterKey(savedInstanceState, getClass().getName() + "_" + state.type);
        FilterCache filterCache = FilterCache.getInstance();
        filter = filterCache.getFilter(filterKey);
        if (filter == null) {
            filter = new ReportFilter(state.type);
            filterCache.putFilter(filterKey, filter);
        }
        // The stored filter values are loaded before initFilterFields registers the fields used
        // for this directory type.
        filter.load();
        initFilterFields();
        // Registered in onCreate, before the activity starts, as the Activity Result API requires.
        filterLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onFilterResult(result));

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        scrollUpButton = findViewById(R.id.btnScrollUp);
        scrollDownButton = findViewById(R.id.btnScrollDown);
        recyclerView.addItemDecoration(new DividerDecoration(this, AppUtils.isDarkTheme()));
        // A long click leads to onListItemClick (operations, editing, store remains). A short
        // click leads to onItemSelected (folder navigation or picking). A picture click opens the
        // picture screen, only for non-folder products.
        itemListener = new DirectoryAdapter.ItemListener() {
            @Override
            public void onItemLongClick(int itemPosition, View anchor) {
                onListItemClick(itemPosition);
            }

            @Override
            public void onItemClick(ListItem item, int position) {
                DirectoryActivity.this.onItemSelected(item);
            }

            @Override
            public void onPictureClick(ListItem item, int position) {
                if (state.type == DirectoryType.PRODUCTS && !item.isFolder) {
                    Intent intent = new Intent(DirectoryActivity.this, PictureActivity.class);
                    intent.putExtra("AT.Item", item.uuid);
                    startActivity(intent);
                }
            }
        };

        // Обработчик ввода в строку быстрого поиска
        quickSearchView = (SearchView) findViewById(R.id.quickSearchView);
        // Only an explicit submit starts a new load; typing alone does not filter the list.
        quickSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!restoringState)
                    loadItems();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView's own handling.
                return false;
            }
        });
        // Polls every 100 ms after a 100 ms start. Each tick runs on the executor thread and
        // switches to the UI thread only while the app is in the foreground.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleWithFixedDelay(() -> schedulePoll(), 100, 100, TimeUnit.MILLISECONDS);

        // Back first closes quick search. Otherwise, if pressBackInDirectory is set and a non-root
        // folder is shown, it goes up one level; in any other case it closes the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (state.enabled) {
                    setQuickSearchEnabled(false);
                } else {
                    if (AppSettings.pressBackInDirectory && state.type.isFolderBased() && !state.filter.isEmpty()) {
                        goToParentFolder();
                    } else {
                        finish();
                    }
                }
            }
        });
    }

    private void schedulePoll() {
        // Skips polling while the app is in the background, so no UI work is queued then.
        if (!MyApplication.getInstance().isInForeground()) {
            return;
        }
        runOnUiThread(this::pollHardScanner);
    }

    /**
     * Stops the poller and the keyboard scanner. The cached filter is dropped only when the
     * activity is really finishing, so a recreated instance can still find it by the saved key.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ProgressTracker.reset();
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
        }
        keyboardScanner.cancel();
        if (isFinishing()) {
            FilterCache.getInstance().removeFilter(filterKey);
        }
    }

    /**
     * The hardware scanner types into a hidden EditText, and each poll decides whether its text is
     * a complete code.
     */
    private void pollHardScanner() {
        if (!AppSettings.hardScannerActive) {
            return;
        }
        if (scanFrameCount++ % 10 == 0) {
            findViewById(R.id.red_circle).setVisibility(findViewById(R.id.red_circle).getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }

        EditText txtHardScaner = (EditText) findViewById(R.id.txtHardScaner);
        String scanCode = txtHardScaner.getText().toString();
        // A code of 13 or more characters is taken at once. An 8-character code is taken only if
        // the same text was seen at the previous poll, 100 ms earlier, so it does not fire while a
        // longer code is still arriving.
        if (scanCode.length() >= 13 || (scanCode.length() == 8 && scanCode.equals(lastScancode))) {
            txtHardScaner.setText("");
            lastScancode = "";
            onScancode(scanCode);
        } else {
            lastScancode = scanCode;
        }
        // Focus is taken back on each poll so the scanner's keystrokes keep landing in this field.
        if (!txtHardScaner.isFocused()) {
            txtHardScaner.requestFocus();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In USB HID mode every key's display label goes to the keyboard detector, and the event
        // still passes on to the default handling.
        if (AppSettings.scannerType == AppSettings.ScannerType.USB_HID && keyboardScanner != null) {
            keyboardScanner.addDigit(event.getDisplayLabel());
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The flag guards the query submit listener while the base class restores view state.
        restoringState = true;
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the folder and hierarchy mode saved in onSaveInstanceState, then loads. The
        // following onResume finds loadRunning set and skips its own query.
        state.filter = savedInstanceState.getString("current_parent");
        state.currentParentEnabled = savedInstanceState.getBoolean("hierarchy_mode");
        restoringState = false;
        loadItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An AT.CurrentParent extra overrides the folder on every resume, including after a state
        // restore.
        if (IntentExtras.hasExtra(getIntent(), "AT.CurrentParent")) {
            state.filter = IntentExtras.getStringExtra(getIntent(), "AT.CurrentParent");
        }
        state.updateCurrentParent(state.document);

        updateViews();
        updateTitle();

        // Reloads when a child screen asked for it or nothing is loaded yet. Otherwise it only
        // reloads the document and re-marks its lines, which keeps the list and its scroll
        // position.
        if (state.visible || items.isEmpty()) {
            loadItems();
        } else {
            refreshDocumentItems();
        }

        // The document totals line is shown only for products with a document and the matching
        // setting on.
        if (AppSettings.showDocumentTotalWhenSelectingGoods && state.type == PRODUCTS && state.document != null) {
            updateDocumentInfo();
        }
    }

    /**
     * The " ... " entry of the path bar goes to the root folder.
     */
    private void onClearPath(View view) {
        state.filter = "";
        loadItems();
    }

    /**
     * Jumps to the clicked ancestor folder.
     */
    private void onPathClick(DocumentRecord record, View view) {
        state.filter = record.getUuid();
        loadItems();
    }

    /**
     * At the root, or for a type without folders, this only reloads. Otherwise the parent uuid
     * comes from the app's folder data and the scroll is reset, because the list will change.
     */
    private void goToParentFolder() {
        if (!state.filter.isEmpty() && state.type.isFolderBased()) {
            scrollPosition = 0;
            state.filter = MyApplication.getAppState().getFolder(state.type, state.filter).parentUuid;
        }
        loadItems();
    }

    /**
     * HARD_UNIVERSAL shows or hides the hardware scanner panel. Every other scanner type starts
     * the camera scan. The button icon is then updated to match the panel.
     */
    private void startScanner() {
        if (AppSettings.scannerType == AppSettings.ScannerType.HARD_UNIVERSAL) {
            AppUtils.toggleHardScanner(this);
        } else {
            ScanOptions options = AppUtils.createBarcodeScanner();
            scannerLauncher.launch(options);
        }
        updateToolbarButtons(R.id.btnScanner);
    }

    /**
     * Handles a short click on a row.
     */
    private void onItemSelected(ListItem item) {
        if (item == null) {
            return;
        }

        // Folders open only in hierarchy mode. In flat mode a click on a folder does nothing.
        if (item.isFolder) {
            if (state.isParentSelectable()) {
                state.filter = item.uuid;
                loadItems();
            }
            return;
        }

        if (state.selectionMode) {
            Intent intent = new Intent();
            if (state.type == PRODUCTS) {
                // When goods are added to a document, the list stays open and
                // ChooseProductActivity takes the item. Without a document the click is ignored.
                if (state.addToDocument) {
                    if (state.document == null) {
                        return;
                    }
                    saveScrollPosition();
                    Intent selectIntent = new Intent(this, ChooseProductActivity.class);
                    selectIntent.putExtra("AT.Document", state.document.getUuid());
                    selectIntent.putExtra("AT.DocumentType", state.document.type.name());
                    selectIntent.putExtra("AT.Item", item.uuid);
                    selectIntent.putExtra("AT.IsBox", state.isBox);
                    startActivity(selectIntent);
                } else {
                    // A plain product pick returns the uuid and closes the screen.
                    intent.putExtra("AT.Item", item.uuid);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else if (state.type == DirectoryType.COMPANIES || state.type == DirectoryType.STORES ||
                    state.type == DirectoryType.CLIENTS || state.type == DirectoryType.CONTRACTS ||
                    state.type == DirectoryType.PARTNERS || state.type == DirectoryType.AGREEMENTS ||
                    state.type == DirectoryType.PRICE_TYPES || state.type == DirectoryType.ADDRESSES) {
                intent.putExtra("AT.Item", item.uuid);
                // The picked name is cached under the table key, so the caller can show it without
                // another query.
                ReferenceDataCache.NameCache.putName(state.type.getKey(), item.uuid, item.name);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            // Outside selection mode only products, clients and partners open a card. Clicks on
            // other types do nothing.
            if (state.type == DirectoryType.PRODUCTS || state.type == DirectoryType.CLIENTS || state.type == DirectoryType.PARTNERS) {
                AppUtils.openDirectoryItem(this, state.type, item.uuid);
            }
        }
    }

    private void updateBackButton() {
        // Back is enabled only below the root in hierarchy mode. The icon then follows the enabled
        // state.
        boolean enableButton = !state.filter.isEmpty() && state.isParentSelectable();
        View button = findViewById(R.id.btnBack);
        button.setEnabled(enableButton);
        updateToolbarButtons(R.id.btnBack);
    }

    /**
     * Requests a value for each filter field first and then registers the same fields as
     * conditions. The set depends on the directory type and on the SCANCODES license feature.
     */
    private void initFilterFields() {
        filter.addCondition(FilterType.CODE);
        filter.getValue(FilterType.NAME);

        if (state.type == PRODUCTS) {
            filter.getValue(FilterType.ARTICLE);
            filter.getValue(FilterType.EXISTING_PRODUCTS_ONLY);
            if (AppSettings.LicenseManager.isFeatureEnabled(Feature.SCANCODES)) {
                filter.getValue(FilterType.SCANCODE);
            }
        } else if (state.type == CLIENTS || state.type == PARTNERS) {
            filter.getValue(FilterType.TELEPHONE);
        }

        filter.addCondition(FilterType.CODE);
        filter.addCondition(FilterType.NAME);

        if (state.type == PRODUCTS) {
            filter.addCondition(FilterType.ARTICLE);
            filter.addCondition(FilterType.EXISTING_PRODUCTS_ONLY);
            if (AppSettings.LicenseManager.isFeatureEnabled(Feature.SCANCODES)) {
                filter.addCondition(FilterType.SCANCODE);
            }
        } else if (state.type == CLIENTS || state.type == PARTNERS) {
            filter.addCondition(FilterType.TELEPHONE);
        }
    }

    private void updateToolbarButtons(int id) {
        // Each branch picks the "set" or plain icon for one button from the current state.
        if (id == R.id.btnHierarchy) {
            ImageButton btnHierarchy = (ImageButton) findViewById(R.id.btnHierarchy);
            AppUtils.setImageButtonState(btnHierarchy, state.isParentSelectable(), R.drawable.hierarchy_set, R.drawable.hierarchy);
        } else if (id == R.id.btnFilter) {
            ImageButton btnFilter = (ImageButton) findViewById(R.id.btnFilter);
            AppUtils.setImageButtonState(btnFilter, filter.isFiltered(), R.drawable.filter_set, R.drawable.filter);
        } else if (id == R.id.btnBack) {
            ImageButton button = (ImageButton) findViewById(R.id.btnBack);
            AppUtils.setImageButtonState(button, button.isEnabled(), R.drawable.back, R.drawable.back_disabled);
        } else if (id == R.id.btnQuickSearch) {
            ImageButton btnQuickSearch = (ImageButton) findViewById(R.id.btnQuickSearch);
            AppUtils.setImageButtonState(btnQuickSearch, state.enabled, R.drawable.abc_set, R.drawable.abc);
        } else if (id == R.id.btnScanner) {
            // A hidden scanner button is left alone. Otherwise its set icon means the hardware
            // scanner panel is visible.
            if (findViewById(R.id.btnScanner).getVisibility() == View.VISIBLE) {
                ImageButton btnScanner = (ImageButton) findViewById(R.id.btnScanner);
                AppUtils.setImageButtonState(btnScanner, findViewById(R.id.llHardScaner).getVisibility() == View.VISIBLE, R.drawable.scancode_set, R.drawable.scancode);
            }
        }
    }

    private void setQuickSearchEnabled(boolean enable) {
        state.enabled = enable;
        if (enable) {
            // Turning quick search on turns the hardware scanner off, so typed keys reach the
            // search field and not the scanner field.
            AppSettings.hardScannerActive = false;
            AppUtils.toggleKeyboard(this, quickSearchView, true);
        } else {
            AppUtils.toggleKeyboard(this, quickSearchView, false);
            // The SearchView submits no empty query, so the unfiltered list is reloaded here.
            quickSearchView.setQuery("", false);
            loadItems();
        }
        // Visibility of the search field and the toolbar icons follows the new flag.
        updateViews();
    }

    private void updateTitle() {
        String title = state.type.getTitle();
        // The window title carries the app name. The on-screen title shows only the directory
        // name.
        setTitle(getString(R.string._app_name) + " - " + title);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(title);
    }

    private void updateViews() {
        // Called after every load and state change. It sets each panel's visibility and each
        // button's icon from the current state and settings.
        updateProgressPanel();

        View hierarchyLayout = findViewById(R.id.llHierarchy);
        AppUtils.setVisibleOrGone(hierarchyLayout, state.isParentSelectable());

        View hierarchyButton = findViewById(R.id.btnHierarchy);
        AppUtils.setVisibleOrGone(hierarchyButton, state.type.isFolderBased());

        // Only products, clients and partners have filter and quick search. For all other types
        // these controls are hidden.
        if (state.type != DirectoryType.PRODUCTS && state.type != DirectoryType.CLIENTS && state.type != DirectoryType.PARTNERS) {
            findViewById(R.id.btnFilter).setVisibility(View.GONE);
            findViewById(R.id.btnQuickSearch).setVisibility(View.GONE);
            quickSearchView.setVisibility(View.GONE);
        }

        // The rule forces the existing-only flag each time the views refresh. buildWhereClause
        // uses it only while the filter is active and the condition is registered.
        if (state.type == PRODUCTS && AppSettings.RuleSettings.ruleOnlyExistingGoods) {
            filter.existingProductsOnly = true;
        }

        // The scanner button is shown for products with the SCANCODES feature, except in USB HID
        // mode, where keys are read directly.
        boolean showScanner = state.type == PRODUCTS && AppSettings.LicenseManager.isFeatureEnabled(Feature.SCANCODES)
                && AppSettings.scannerType != AppSettings.ScannerType.USB_HID;
        AppUtils.setVisibleOrGone(findViewById(R.id.btnScanner), showScanner);

        // The new-client button follows the RuleAddClient preference (default on) and is hidden
        // for clients when partners are in use.
        boolean showNewClient = (state.type == DirectoryType.CLIENTS || state.type == DirectoryType.PARTNERS)
                && AppSettings.getBooleanPref("RuleAddClient", true)
                && !(state.type == CLIENTS && AppSettings.usePartners);
        AppUtils.setVisibleOrGone(findViewById(R.id.btnNewClient), showNewClient);
        AppUtils.setVisibleOrGone(quickSearchView, state.enabled);

        AppUtils.setVisibleOrGone(findViewById(R.id.llHardScaner), AppSettings.hardScannerActive && state.type == PRODUCTS);
        AppUtils.setVisibleOrGone(findViewById(R.id.llDocumentInfo), AppSettings.showDocumentTotalWhenSelectingGoods && state.document != null);

        updateToolbarButtons(R.id.btnHierarchy);
        updateToolbarButtons(R.id.btnFilter);
        updateToolbarButtons(R.id.btnQuickSearch);
        updateToolbarButtons(R.id.btnScanner);

        AppUtils.arrangeFieldViews(state.type.getKey(), (ViewGroup) findViewById(R.id.llDirectoryTools));
    }

    private void updateProgressPanel() {
        // The progress panel and the tools row are never shown together: ProgressTracker.isReady
        // shows one and hides the other.
        AppUtils.setVisibleOrGone(findViewById(R.id.llPannelProcess), ProgressTracker.isReady());
        AppUtils.setVisibleOrGone(findViewById(R.id.llDirectoryTools), !ProgressTracker.isReady());
    }

    int getLimit() {
        // 10000 rows below Android 10 (API 29), 20000 from it on.
        return Build.VERSION.SDK_INT < 29 ? 10000 : 20000;
    }

    private void updateDocumentInfo() {
        // Shows the document's total quantity and amount on one line.
        String text = getString(R.string.Word_UnitInDocument) + ": " + AppUtils.formatWithUnit(state.document.totalCount(), "") +
                " " + getString(R.string.Word_ForAmount) + ": " + AppUtils.formatAmount(state.document.totalAmount());
        ((TextView) findViewById(R.id.tvDocumentInfo)).setText(text);
    }

    /**
     * Reloads the document's lines from the database and applies them as marks on the current
     * adapter. Setting the same adapter again redraws the rows, and the scroll is saved before and
     * restored after.
     */
    public void refreshDocumentItems() {
        if (state.document == null) {
            return;
        }
        state.document.load(true);

        // Отмечаем то, что уже добавлено к документу
        if (adapter != null) {
            saveScrollPosition();
            adapter.setSelectedIds(state.document.lines);
            recyclerView.setAdapter(adapter);
            scrollToSaved();
        }
    }

    /**
     * Returns uuids of products in sales to the document's client dated within the last
     * countDaysHighlightSaled days, leaving out the current document. For example, with 30 days
     * SQLite compares against date('now','localtime','-30 days').
     */
    public ArrayList getSoldProductUuids() {
        ArrayList <String> result = new ArrayList<>();
        // Without a document or a client uuid there is nothing to look up, so the list is empty
        // and no highlight join is added.
        if (state.document == null || state.document.client.hasNoUuid()) {
            return result;
        }
        String sql = "SELECT DISTINCT product FROM doc_sales_lines LEFT JOIN doc_sales ON doc_sales_lines.document = doc_sales.uuid WHERE doc_sales.client = '" + state.document.client.getUuid() + "' AND doc_sales.date >= " +
                "(SELECT date('now', 'localtime', " + "'-" + AppSettings.countDaysHighlightSaled + " days')) AND doc_sales.uuid <> " + "'" + state.document.getUuid() + "'";
        Cursor cursor = Database.rawQuery(sql);
        // A null cursor also gives an empty list.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(AppUtils.getCursorString(cursor, "product"));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Joins all conditions with AND and adds no leading AND; loadItems adds that. It returns an
     * empty string when the parent is null and the filter is off.
     */
    public String buildWhereClause(String currentParent) {
        ArrayList<String> conditions = new ArrayList<>();
        String tableName = state.type.getKey();

        // Условие иерархии или поиска
        if (currentParent != null) {
            // Searching inside a folder matches rows whose parent is any folder returned by
            // Database.getChildUuids for it. Otherwise the parent must equal the folder exactly,
            // with an empty uuid meaning the root.
            if (!currentParent.isEmpty() && filter.hasSearchText()) {
                String parent = currentParent;
                String parents = Database.getChildUuids(parent, filter.directoryType, FilterValue.ItemsMode.FOLDERS_ONLY);
                conditions.add(tableName + ".parent IN (" + parents + ")");
            } else {
                conditions.add(tableName + ".parent = '" + AppUtils.escapeSql(currentParent) + "'");
            }
        }

        // Условия фильтра
        if (filter.isFiltered()) {
            // Outside whole-word mode values are wrapped in %. For example, code 12 gives
            // products.code LIKE '%12%', while whole-word mode gives products.code = '12'.
            String likeOp = " LIKE '";
            String likeDelim = "%";
            if (filter.wholeWords) {
                likeDelim = "";
            }

            if (state.type == PRODUCTS || state.type == CLIENTS || state.type == PARTNERS) {
                String code = filter.getValue(FilterType.CODE).toString();
                String name = filter.getValue(FilterType.NAME).toString();
                if (!code.isEmpty()) {
                    String condition = tableName + ".code" + (filter.wholeWords ? " = '" : (likeOp + likeDelim)) + AppUtils.escapeSql(code) + likeDelim + "'";
                    conditions.add(condition);
                }
                if (!name.isEmpty()) {
                    // The name is upper-cased and escaped. In LIKE mode its spaces become %, so
                    // "red cup" gives the pattern %RED%CUP%, which allows other words in between.
                    // Whole-word mode compares with 'RED CUP' exactly.
                    name = likeDelim + AppUtils.escapeSql(name.toUpperCase() + likeDelim);
                    String condition;
                    if (filter.wholeWords) {
                        condition = tableName + ".name_upper = '" + name + "'";
                    } else {
                        condition = tableName + ".name_upper" + likeOp + name.replace(" ", "%") + "'";
                    }
                    conditions.add(condition);
                }
            }

            if (state.type == PRODUCTS) {
                String article = filter.getValue(FilterType.ARTICLE).toString();
                if (!article.isEmpty()) {
                    // Same form as the code: "article LIKE '%x%'" normally, "article = 'x'" in
                    // whole-word mode.
                    conditions.add(tableName + ".article" + (filter.wholeWords ? " = '" : likeOp) +
                            likeDelim + AppUtils.escapeSql(article) + likeDelim + "'");
                }
            }

            if (state.type == PRODUCTS) {
                String scancode = filter.getValue(FilterType.SCANCODE).toString();
                if (!scancode.isEmpty()) {
                    // Refers to the scancodes table, which the products query joins only when this
                    // value is non-empty.
                    conditions.add("scancodes.scancode" + (filter.wholeWords ? " = '" : likeOp) + likeDelim + AppUtils.escapeSql(filter.getValue(FilterType.SCANCODE).toString()) + likeDelim + "'");
                }
            }
            if (state.type == DirectoryType.CLIENTS || state.type == DirectoryType.PARTNERS) {
                String telephone = filter.getValue(FilterType.TELEPHONE).toString();
                if (!telephone.isEmpty()) {
                    // Matches against the telephone_search column, not the shown telephone column.
                    conditions.add(tableName + ".telephone_search" + (filter.wholeWords ?  " = '" : likeOp) + likeDelim + AppUtils.escapeSql(telephone) + likeDelim + "'");
                }
            }
            if (filter.hasCondition(FilterType.EXISTING_PRODUCTS_ONLY) && filter.existingProductsOnly) {
                // Folders always pass, so the user can still navigate into them when only goods in
                // stock are shown.
                conditions.add("(products.rest > 0 OR products.is_folder = 1)");
            }

        }

        String where = "";
        for (String condition : conditions) {
            where += (where.isEmpty() ? "" : " AND ");
            where += condition;
        }
        return where;
    }

    /**
     * Rebuilds the path bar: a " ... " root link, then one entry per folder from
     * Database.getParentChain. Every entry but the last gets a click handler. With folders A, B, C
     * the bar reads " ... \ A \ B \ C", and only the root link, A and B respond to clicks.
     */
    private void buildPathBar() {
        FlexboxLayout flPath = (FlexboxLayout) findViewById(R.id.flPath);
        AppUtils.removeViewsFrom(flPath, 0);
        // Flat mode shows an empty path, but the back button is still updated.
        if (!state.isParentSelectable()) {
            updateBackButton();
            return;
        }

        ArrayList <DocumentRecord> folders = Database.getParentChain(state.type, state.filter);

        // Очистка истории
        TextView clearPath = new TextView(this);
        clearPath.setText(" ... ");
        clearPath.setTextColor(ContextCompat.getColor(this, R.color.PathColor));
        clearPath.setOnClickListener(view -> onClearPath(view));
        flPath.addView(clearPath);

        int index = 0;
        for (DocumentRecord record : folders) {
            index++;
            TextView tv = new TextView(this);
            tv.setText(" \\ " + record.name);
            tv.setTextColor(ContextCompat.getColor(this, R.color.PathColor));
            if (index < folders.size()) { // Только если не выбрана
                tv.setOnClickListener(view -> onPathClick(record, view));
            }
            flPath.addView(tv);
        }
        updateBackButton();
    }

    /**
     * Long-click handler for a row. The action depends on the directory type and on whether the
     * screen is picking an item.
     */
    public void onListItemClick(int position) {
        if (!state.type.isSelectable()) {
            return;
        }
        // A position past the list end means the list changed under the click, so it warns and
        // reloads.
        if (position >= items.size()) {
            AppUtils.showWarning(getString(R.string.IncorrectIndexOfList), false);
            loadItems();
            return;
        }
        ListItem item = items.get(position);

        // Folders are handled only when allowChooseFolder is set. In selection mode the folder
        // itself is returned as the result.
        if (item.isFolder && !state.allowChooseFolder) { // Не обрабатываем папку
            return;
        }
        if (item.isFolder && state.selectionMode) {
            Intent intent = new Intent();
            intent.putExtra("AT.Item", item.uuid);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }

        // Открытие документа
        if (state.type == CLIENTS && !state.selectionMode) {
            // Remembers the client, then offers the visible stock documents, the calculations
            // report and, when the GPS feature and the RuleAddClientCoordinates preference are on,
            // coordinate fixing. LinkedHashMap keeps this menu order.
            lastItemUuid = item.uuid;
            LinkedHashMap<String, String> operations = new LinkedHashMap<>();
            for (Document.DocumentType type : Document.allTypes()) {
                if (AppUtils.isStockDocument(type) && AppUtils.isDocumentVisible(type)) {
                    operations.put(type.name(), type.getName(false));
                }
            }

            operations.put(Report.ReportType.Calculations.name(), Report.ReportType.Calculations.getTitle(0, false));

            if (AppSettings.LicenseManager.isFeatureEnabled(Feature.GPS) && AppSettings.getBooleanPref("RuleAddClientCoordinates", false)) {
                operations.put("FixingClientCoordinates", getString(R.string.FixingClientCoordinates));
            }
            ImportListDialog importDialog = ImportListDialog.newInstance(operations, getString((R.string.Operations)), "operation_client");
            importDialog.show(getSupportFragmentManager(), "operation_client_dialog");
            return;
        } else if (state.type == PARTNERS && !state.selectionMode) {
            // Partners get only order and purchase documents, under the same dialog tag, so
            // onItemChosen handles both.
            lastItemUuid = item.uuid;
            LinkedHashMap<String, String> operations = new LinkedHashMap<>();
            for (Document.DocumentType type : Document.allTypes()) {
                if (AppUtils.isOrderOrPurchaseDocument(type) && AppUtils.isDocumentVisible(type)) {
                    operations.put(type.name(), type.getName(false));
                }
            }
            ImportListDialog importDialog = ImportListDialog.newInstance(operations, getString((R.string.Operations)), "operation_client");
            importDialog.show(getSupportFragmentManager(), "operation_client_dialog");
            return;
        } else if (state.type == PRODUCTS || state.type == CLIENTS || state.type == CONTRACTS)  {
            // Простое редактирование
            AppUtils.openDirectoryItem(this, state.type, item.uuid);
        } else if (state.type == STORES) {
            // A store row opens that store's remains.
            AppUtils.showStoreRemains(this, item.uuid);
        }
    }

    // Обработчики кнопок
    public void btnClick(View view) {
        // Dispatches toolbar clicks by view id.
        switch (view.getId()) {
            case R.id.btnBack:
                goToParentFolder();
                break;
            case R.id.btnHelp:
                // On an own device with a USB HID or HARD_UNIVERSAL scanner, the help button
                // simulates a scan. Otherwise it opens the help page for products, clients, or a
                // general page.
                if (AppUtils.isOwnDevice() &&
                        (AppSettings.scannerType == AppSettings.ScannerType.USB_HID || AppSettings.scannerType == AppSettings.ScannerType.HARD_UNIVERSAL)) {
                    AppUtils.simulateScanner(this, AppSettings.scannerType);
                } else {
                    String helpPage = state.type == PRODUCTS ? "products.php" :
                                      state.type == CLIENTS  ? "clients.php"  : "";
                    AppUtils.openHelp(this, helpPage, "");
                }
                break;
            case R.id.btnSettings:
                // Setting visible makes the next onResume reload, since the settings may change
                // the query.
                state.visible = true;
                startActivity(new Intent(this, PrefsActivity.class));
                break;
            case R.id.btnHierarchy:
                // Hierarchy mode cannot be switched while a load is in progress.
                if (!ProgressTracker.isActive()) {
                    state.setParentEnabled(!state.isParentSelectable());
                    updateToolbarButtons(R.id.btnHierarchy);
                    loadItems();
                }
                break;
            case R.id.btnStopProcess:
                // Resetting the tracker ends the query loop at its next row, and the rows read so
                // far are shown.
                ProgressTracker.reset();
                break;
            case R.id.btnNewClient:
                // Makes the list reload on return, so the new client shows. The current folder is
                // passed to the new-client screen.
                state.visible = true;
                Intent intent = new Intent(this, NewClientActivity.class);
                intent.putExtra("AT.CurrentParent", state.filter);
                startActivity(intent);
                break;
            case R.id.btnFilter:
                intent = new Intent(this, FilterActivity.class);
                intent.putExtra("AT.FilterKey", filterKey);
                filterLauncher.launch(intent);
                break;
            case R.id.btnQuickSearch:
                setQuickSearchEnabled(!state.enabled);
                break;
            case R.id.btnScanner:
                startScanner();
                break;
            case R.id.btnScrollUp:
                AppUtils.scrollRecycler(recyclerView, 0);
                break;
            case R.id.btnScrollDown:
                // Scrolls to the last row.
                AppUtils.scrollRecycler(recyclerView, items.size() - 1);
                break;
        }
    }

    public void saveScrollPosition() {
        // Needs a LinearLayoutManager on the recycler, because of the cast.
        scrollPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the folder, hierarchy mode and filter key so that onCreate and
        // onRestoreInstanceState can rebuild the same view after recreation.
        savedInstanceState.putString("current_parent", state.filter);
        savedInstanceState.putBoolean("hierarchy_mode", state.currentParentEnabled);
        savedInstanceState.putString("AT.FilterKey", filterKey);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any load that is still reading and records the scroll position for the return.
        ProgressTracker.reset();
        saveScrollPosition();
    }

    @Override
    public void onItemChosen(String alias, String tag) {
        switch (tag) {
            case "operation_client":
                // Opens a new document editor with the remembered client or partner as its base
                // item.
                if (Document.parseType(alias) != Document.DocumentType.UNDEFINED) {// Выбрали документ
                    ArrayList<Document.DocumentItemRef> baseDocs = new ArrayList<>();
                    if (state.type == CLIENTS) {// Добавление клиента в основание
                        baseDocs.add(new Document.DocumentItemRef(state.type, lastItemUuid));
                    } else if (state.type == PARTNERS) {
                        baseDocs.add(new Document.DocumentItemRef(state.type, lastItemUuid));
                    }
                    Document.openEditor(this, Document.parseType(alias), null, null, baseDocs);
                } else if (Report.parseType(alias) == Report.ReportType.Calculations) {// Карта расчетов
                    // Opens the calculations report for the remembered client and runs it at once.
                    Intent intentReport = new Intent(this, ReportsActivity.class);
                    intentReport.putExtra("AT.ReportType", Report.ReportType.Calculations.name());
                    intentReport.putExtra("AT.Client", lastItemUuid);
                    intentReport.putExtra("AT.RunReportOnOpen", true);
                    startActivity(intentReport);
                } else if (alias.equals("FixingClientCoordinates")) {
                    // Needs at least the GPS or the network location provider, and a last known
                    // position.
                    if (!GPSTracker.LocationState.isGpsEnabled() && !GPSTracker.LocationState.isNetworkEnabled()) {
                        AppUtils.showWarning(getString(R.string.NetworkAndGpsProviderIsOff), true);
                        return;
                    }
                    if (GPSTracker.LocationState.lastLatLng == null) {
                        AppUtils.showWarning(getString(R.string.CurrentCoordinatesNotReceived), false);
                        return;
                    }
                    // Writes the current position and an exported status to the client row with
                    // the remembered uuid, straight to the database.
                    AbstractMap setMap = new LinkedHashMap<>();
                    setMap.put("lat_lng", AppUtils.formatLatLng(GPSTracker.LocationState.lastLatLng, 5));
                    setMap.put("status", AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedToCenter));
                    String sql = AppUtils.buildUpdateSql("clients", setMap, "uuid='" + lastItemUuid + "'");
                    Database.database.execSQL(sql);
                    AppUtils.showInfoToast(getString(R.string.ClientCoordinatesRecorded), false);
                }
                break;
        }
    }
}
