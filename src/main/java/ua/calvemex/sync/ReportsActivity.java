/*
 * Shows one report as a list with a header row and up to four total cells, and lets the user
 * filter, refresh, print or e-mail it as HTML, or open the item behind a row. onCreate builds the
 * report key, fetches or creates the shared ReportFilter in FilterCache under that key, and seeds
 * it from intent extras or its stored state. It also sets runReportPending when the intent asks
 * for it, and onResume then calls generateReport, which loads rows into the Report, rebinds the
 * adapter and fills the totals. The filter screen works on the same cached filter by key, and its
 * OK result sets runReportPending again so the next onResume rebuilds the report. A long press on
 * a Calculations row can open a dialog whose onYes opens a cash document editor.
 */
package ua.calvemex.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.util.ArrayList;

import app.base.BaseEdgeToEdgeActivity;
import app.base.FilterCache;
import app.base.IntentExtras;

/**
 * Also serves as the listener for OkCancelDialogFragment, which reports the pressed button through
 * onYes and onNo with the ident given to newInstance.
 */
public class ReportsActivity extends BaseEdgeToEdgeActivity implements OkCancelDialogFragment.OkCancelDialogListener {

    /**
     * Registered in onCreate, as the result API requires before the activity starts; its callback
     * passes the type and id captured there to onFilterResult.
     */
    private ActivityResultLauncher<Intent> filterLauncher;

    /**
     * Slot i shows the title and total of value column i; generateReport hides the slots past the
     * last column, so at most four columns get a total.
     */
    TextView[] headSources = new TextView[4],
            totalViews = new TextView[4];

    private ListView itemsList;
    private String reportKey;

    /**
     * reportWasOpen keeps onResume from reapplying the price-list defaults after the first open;
     * runReportPending asks onResume for a full reload; suppressItemClick swallows the one click
     * that follows a long press; reportGenerated is saved so a recreated activity knows to redraw.
     */
    private boolean reportWasOpen, runReportPending, suppressItemClick, reportGenerated;

    Report report;
    /**
     * Row under the last long press on a Calculations report; getSelectedValue and onYes read it
     * after the dialog closes.
     */
    Report.ReportRow contextLine;

    /**
     * Static, so each hint is shown at most once while the process lives, across all instances of
     * this screen.
     */
    static boolean horizontalHintShown;
    private static boolean sessionHintShown;

    private LinearLayout reportToolsPanel;

    private ReportFilter reportState;

    /**
     * The filter screen is given reportKey, so the filter is fetched from the cache again here; if
     * the cache no longer holds it, a fresh default filter is stored. Only RESULT_OK marks the
     * report for reload, and the reload itself happens in generateReport called from onResume.
     */
    private void onFilterResult(Report.ReportType type, int reportId, ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            reportState = FilterCache.getInstance().getFilter(reportKey);
            if (reportState == null) {
                reportState = new ReportFilter(type, reportId);
                FilterCache.getInstance().putFilter(reportKey, reportState);
            }
            runReportPending = true;
        }
    }

    /**
     * A long press opens the context menu and sets suppressItemClick; the next click is then
     * ignored once and the flag cleared, so the row is not opened as well.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (suppressItemClick) {
            suppressItemClick = false;
        } else {
            openReportLine(position);
        }
    }

    /**
     * Builds one HTML page from the rows already in the report, without loading data again; email
     * true hands it to the share export, false to printing. An empty report only shows a toast.
     */
    private void exportHtml(boolean email) {
        if (report.rows.isEmpty()) {
            AppUtils.showInfoToast(getString(R.string.NoDataForOutput), false);
            return;
        }

        // дополнительно - функция очистки отчетной папки - удаляем html-файлы из папки
        ArrayList<String> files = AppUtils.listFiles(AppHelper.getAppDir(), "", ".html", 0, 0);
        for (String name : files) {
            File f = AppHelper.getExistingFile(AppHelper.getAppDir(), name);
            if (f != null){
                f.delete();
            }
        }
        // A column for the second header appears only when more than one header is visible,
        // matching the second detail column on screen.
        boolean hasGroup = (report.getVisibleHeaders().size() > 1);

        String head = report.type.getTitle(report.reportId, false);
        StringBuilder mailBody = new StringBuilder("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD XHTML 4.0 Transitional//EN\">");
        mailBody.append("\n<HTML>");
        mailBody.append("\n<head>");
        mailBody.append("\n<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">");
        mailBody.append("\n<title>").append(head).append("</title>");
        mailBody.append("\n<style type=\"text/css\">");
        mailBody.append("\nbody {font-size: 12pt}");
        mailBody.append("\ntable {border-collapse: collapse}");
        mailBody.append("\ntr.border td {border:1pt solid black}");
        mailBody.append("\ntr.border_bold td {border:1pt solid black; font-weight:bold}");
        mailBody.append("\ntd {padding-left: 5px; padding-right: 5px;}");
        mailBody.append("\nhr {background:#000000; height:2px;}");
        mailBody.append("\n</style>");
        mailBody.append("\n</head>");
        mailBody.append("\n<body>");
        mailBody.append("\n");
        mailBody.append("\n<TABLE BORDER=0 WIDTH='100%'>");
        mailBody.append("\n<TR>");
        mailBody.append("<TD>");
        mailBody.append("<font style='font-size:125%'>");
        mailBody.append("<b>").append(head).append("</b>");
        mailBody.append("</font>");
        mailBody.append("</TD>");
        mailBody.append("</TR>");
        mailBody.append("\n</TABLE>");
        mailBody.append("\n");
        mailBody.append("\n<TABLE BORDER=0 WIDTH='100%' CELLPADDING=2 CELLSPACING=0>");
        mailBody.append("\n<TR BGCOLOR='#EEEEEE' class=border>");
        mailBody.append("\n<TD ALIGN=CENTER><b>").append(getDetailHeader()).append("</b></TD>");
        if (hasGroup) {
            mailBody.append("\n<TD ALIGN=CENTER><b>").append(report.columnHeaders.get(1).name).append("</b></TD>");
        }
        for (Report.ValueColumn col : report.valueColumns) {
            mailBody.append("\n<TD ALIGN=CENTER><b>").append(col.name).append("</b></TD>");
        }
        mailBody.append("\n</TR>");

        for (Report.ReportRow row : report.rows) {
            if (row.kind == Report.RowKind.Group) {
                mailBody.append("\n<TR class=border_bold>\n");
            } else {
                mailBody.append("\n<TR class=border>\n");
            }
            StringBuilder prefix = new StringBuilder();
            // Indents by four non-breaking spaces per level above the first: level 1 gets none,
            // level 3 gets eight.
            for (int j = 1; j < row.level; j++) {
                prefix.append("&nbsp;&nbsp;&nbsp;&nbsp;");
            }
            mailBody.append("\n<TD>" + prefix + row.title + "</TD>");
            if (hasGroup) {
                mailBody.append("\n<TD>" + prefix + row.detail2Name + "</TD>");
            }
            for (Report.ValueColumn col : report.valueColumns) {
                // Accumulative columns get a value on every row; other columns only on Detal rows,
                // so group rows leave them blank.
                if (col.accumulative || row.kind == Report.RowKind.Detal) {
                    mailBody.append("\n<TD ALIGN=RIGHT>" + AppUtils.formatDecimal(row.getValue(col.index), col.kind) +
                            "</TD>");
                } else {
                    mailBody.append("\n<TD></TD>");
                }
            }
            mailBody.append("\n</TR>");
        }

        // The totals row is added only when at least one column is visible; each accumulative
        // column shows sumSelected, the same sum shown under the list.
        if (report.countVisibleColumns() > 0) {
            mailBody.append("\n<TR><TD HEIGHT=5></TD></TR>\n");
            mailBody.append("<TR>");
            if (hasGroup) {
                // With the group column present, this empty cell puts the Total label under the
                // group column, right before the value cells.
                mailBody.append("<TD></TD>");
            }
            mailBody.append("<TD ALIGN=RIGHT><b>"
                            + getString(R.string.Total_Label) + "&nbsp;&nbsp;</b></TD>");
            for (Report.ValueColumn col : report.valueColumns) {
                if (col.accumulative) {
                    mailBody.append("<TD ALIGN=RIGHT><b>"
                                    + AppUtils.formatDecimal(report.sumSelected(col.index), col.kind) + "</b></TD>");
                } else {
                    mailBody.append("<TD></TD>");
                }
            }
            mailBody.append("</TR>");
        }


        mailBody.append("\n</TABLE>");
        mailBody.append("\n</body>");
        mailBody.append("\n</HTML>");

        if (email) {
            AppUtils.exportAndShare(this, mailBody.toString(), head);
        } else {
            AppUtils.printHtml(this, mailBody.toString(), head);
        }
    }

    /**
     * previewOnly true keeps the rows already in the report and only reapplies the filter, rebinds
     * the adapter and redraws totals; false clears the rows and loads them again by report type.
     * Calculations, dependence and contract prices use their own loaders with the filter or an
     * intent id, and all other types load grouped data through the filter.
     */
    private void generateReport(boolean previewOnly) {

        reportGenerated = true;
        report.applyFilter(reportState);

        if (!previewOnly) {
            report.rows.clear();
            if (report.type == Report.ReportType.Calculations) {
                report.loadData(reportState);
            } else if (report.type == Report.ReportType.DEPENDENCE) {
                // The dependence report hides the panels before loading the rows for the document
                // id taken from the intent.
                showPanels(false);
                report.loadDependence(IntentExtras.getStringExtra(getIntent(), "AT.Document"));
            } else if (report.type == Report.ReportType.CONTRACT_PRICES) {
                report.loadContractPrices(IntentExtras.getStringExtra(getIntent(), "AT.Item"));
            } else {
                report.loadGroups(reportState);
            }
        }

        ReportAdapter adapter = new ReportAdapter(this, report);
        itemsList.setAdapter(adapter);
        AppUtils.updateScrollButtons(itemsList, findViewById(R.id.btnScrollUp),
                findViewById(R.id.btnScrollDown));

        // отображаем итоги внизу
        for (int i = 0; i < 4; i++) {
            // Value column i fills slot i and copies its layout params, so header and total cells
            // line up with the list columns.
            if (report.valueColumns.size() > i) {
                Report.ValueColumn col = report.valueColumns.get(i);
                headSources[i].setText(col.getTitle());
                headSources[i].setLayoutParams(col.layoutParams);
                headSources[i].setVisibility(View.VISIBLE);
                totalViews[i].setLayoutParams(col.layoutParams);
                totalViews[i].setVisibility(View.VISIBLE);
                if (col.accumulative) {
                    if (col.showInTotal) {
                        // The format precision comes from getColumnType: if it gives 2, the
                        // pattern is %.2f and a sum of 1234.5 shows as 1234.50.
                        totalViews[i].setText(String.format("%." + report.getColumnType(i)
                                + "f", report.sumSelected(i)));
                    } else {
                        totalViews[i].setText(AppUtils.formatWithUnit(report.sumSelected(i), ""));
                    }
                } else {
                    totalViews[i].setText("");
                }
            } else {
                headSources[i].setVisibility(View.GONE);
                totalViews[i].setVisibility(View.GONE);
            }
        }

        // The detail header and the Total label share the width weight of the detail column, so
        // they sit above and below the row titles.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, Report.columnWidth(report));
        this.findViewById(R.id.tvHeadFields).setLayoutParams(lp);
        this.findViewById(R.id.tvTotal).setLayoutParams(lp);

        // Dependence and contract price reports leave runReportPending set, so every onResume
        // loads them again; other types clear it after a load.
        if ((report.type != Report.ReportType.DEPENDENCE)
                && (report.type != Report.ReportType.CONTRACT_PRICES)) {
            runReportPending = false;
        }

        updateButtons();

        // Only the first matching case shows a toast. The portrait hint fires when the detail
        // column takes under 40 percent of all weights: a width of 1 with three value weights of 1
        // gives 1/4*100 = 25, so the hint shows; a width of 2 with the same weights gives 40 and
        // does not.
        if (report.rows.isEmpty()) {
            AppUtils.showLongInfoToast(getString(R.string.EmptySelectionToReport), false);
        } else if (report.rows.size() >= report.rowLimit) {
            AppUtils.showLongInfoToast(getString(R.string.LimitSelection) + " " + report.rowLimit + " " +
                    getString(R.string.Word_items), true);
        } else if (!AppUtils.isLandscape() && !horizontalHintShown
                && (Report.columnWidth(report) / getTotalWidth() * 100) < 40) {
            AppUtils.showInfoToast(getString(R.string.UseHorizontalOrientation), true);
            horizontalHintShown = true;
        } else if (report.type == Report.ReportType.PRICE_LIST
                && reportState.getStringValue(FilterValue.FilterType.PRICETYPE).isEmpty()) {
            AppUtils.showLongInfoToast(getString(R.string.PriceTypeNotFound), true);
        }
    }

    /**
     * Row keys are looked up first as directory items, then as documents; a key for which
     * Document.create reports a new document is treated as a document missing from the device.
     */
    private void openReportLine(int position) {
        if (report.rows.size() <= position) {
            AppUtils.showWarning("Error getting report line!", false);
            return;
        }

        Report.ReportRow line = report.rows.get(position);

        // открытие
        DirectoryState.DirectoryType type = Database.findTypeByUuid(line.key);
        if (type != DirectoryState.DirectoryType.UNDEFINED) {
            AppUtils.openDirectoryItem(this, type, line.key);
        } else {
            Document doc = Document.create(line.key, null, false);
            if (!doc.isNew()) {
                Document.openByUuid(this, null, line.key);
            } else {
                AppUtils.showWarning(this.getString(R.string.ThisDocumentIsNotOnTheDevice),
                        true);
            }
        }
    }

    /**
     * Refreshes the tools from the current filter and rows: the filter icon shows whether any
     * condition is set, the header shows only with rows, totals also need a visible column, and
     * the filter button appears only for calculated report types.
     */
    private void updateButtons() {
        AppUtils.setImageButtonState((ImageButton) findViewById(R.id.btnFilter),
                reportState.isFiltered(), R.drawable.filter_set, R.drawable.filter);
        AppUtils.setVisibleOrGone(findViewById(R.id.llHead), !report.rows.isEmpty());
        AppUtils.setVisibleOrGone(findViewById(R.id.llTotal), !report.rows.isEmpty()
                && report.countVisibleColumns() > 0);
        AppUtils.setVisibleOrGone(findViewById(R.id.btnFilter), report.type.calculated);
        // если лицензия не является лицензией принтера, то скрываем кнопку печати
        AppUtils.setVisibleOrGone(findViewById(R.id.btnPrint),
                AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.PRINTER)
        );
    }

    @Override
    public void onYes(String ident) {
        // The ident matches the one given to the dialog in onCreateContextMenu; the editor opens a
        // cash document for the row key, its type picked by the sign of the row value.
        switch (ident) {
            case "create_sum_document":
                if (contextLine != null) {
                    Document doc = Document.create(contextLine.key, null,false);
                    Document.openEditor(this, getCashType(getSelectedValue()), null, doc, null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNo(String ident) {
        switch (ident) {
            default:
                break;
        }
    }

    /**
     * Takes value index 3 of the long-pressed row, or 0.0 when no row is set.
     */
    public double getSelectedValue() {
        return contextLine != null? contextLine.getValue(3) : 0.0;
    }

    /**
     * The sign picks the direction: 150.0 gives CASH, -150.0 gives CASH_MINUS, and 0 gives
     * UNDEFINED; the context menu returns before the dialog when the value is 0.
     */
    public Document.DocumentType getCashType(double value) {
        if (value > 0) {
            return Document.DocumentType.CASH;
        } else if (value < 0) {
            return Document.DocumentType.CASH_MINUS;
        } else {
            return Document.DocumentType.UNDEFINED;
        }
    }

    /**
     * Sum of the detail column width and all value column weights; generateReport divides the
     * detail width by it to get the share shown in portrait.
     */
    protected float getTotalWidth() {
        float result = Report.columnWidth(report);
        for (Report.ValueColumn col : report.valueColumns) {
            result += col.weight;
        }
        return result;
    }

    /**
     * For types that are not detailed the tools panel is always hidden and the argument is
     * ignored; detailed types show or hide both the report name and the tools panel.
     */
    private void showPanels(boolean visible) {
        if (!report.type.detailed) {
            reportToolsPanel.setVisibility(View.GONE);
        } else {
            AppUtils.setVisibleOrGone(findViewById(R.id.tvReportName), visible);
            AppUtils.setVisibleOrGone(reportToolsPanel, visible);
        }
    }

    /**
     * The UNIVERSAL case joins the names of headers that do not start a new column with " / ", so
     * headers A and B give "A / B"; types not listed give an empty string.
     */
    protected String getDetailHeader() {
        if (report.type == Report.ReportType.ORDERS || report.type == Report.ReportType.SALES
                || report.type == Report.ReportType.PURCHASE_ORDERS || report.type == Report.ReportType.PURCHASES
                || report.type == Report.ReportType.SALE_RETURNS) {
            return getString(R.string.Client) + " / " + getString(R.string.Products);
        } else if (report.type == Report.ReportType.PAYMENT) {
            return getString(R.string.Client);
        } else if (report.type == Report.ReportType.DEBTS) {
            return getString(R.string.Client) + " / " + getString(R.string.Contract);
        } else if (report.type == Report.ReportType.PartnerDebts){
            return getString(R.string.Partner);
        } else if (report.type == Report.ReportType.Inventory) {
            return getString(R.string.Products);
        } else if (report.type == Report.ReportType.PRICE_LIST) {
            return getString(R.string.Products);
        } else if (report.type == Report.ReportType.Calculations) {
                return "";
        } else if (report.type == Report.ReportType.DEPENDENCE) {
            return "";
        } else if (report.type == Report.ReportType.CONTRACT_PRICES) {
            return getString(R.string.Products);
        } else if (report.type == Report.ReportType.UNIVERSAL) {
            StringBuilder sb = new StringBuilder();
            for (Report.ColumnHeader header : report.columnHeaders) {
                if (!header.newColumn) {
                    if (sb.length() > 0) {
                        sb.append(" / ");
                    }
                    sb.append(header.name);
                }
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Click handler for the toolbar buttons, dispatched by view id.
     */
    public void btnClick(View v) {
        int id = v.getId();
        if (id == R.id.btnRefreshReport) {
            generateReport(false);
        } else if (id == R.id.btnFilter) {
            // The query conditions are copied into the cached filter before launch, since the
            // intent carries only reportKey to the filter screen.
            reportState.addConditionsFrom(report.getQuery());
            Intent intent = new Intent(this, FilterActivity.class);
            intent.putExtra("AT.FilterKey", reportKey);
            filterLauncher.launch(intent);
        } else if (id == R.id.btnEmail) {
            exportHtml(true);
        } else if (id == R.id.btnPrint) {
            exportHtml(false);
        } else if (id == R.id.btnSettings) {
            Intent intent = new Intent(this, PrefsActivity.class);
            startActivity(intent);
        } else if (id == R.id.btnExpand) {
            // Hides the panels to enlarge the list; back brings them back. The hint about leaving
            // this mode is shown once, with MyApplication.isAppReady marking it as shown.
            showPanels(false);
            if (!MyApplication.isAppReady && AppSettings.showHints) {
                AppUtils.showLongInfoToast(this.getString(R.string.ToExitFullScreenMode), false);
                MyApplication.isAppReady = true;
            }
        } else if (id == R.id.btnHelp) {
            AppUtils.openHelp(this, "", "");
        }

        else if (id == R.id.btnScrollDown) {
            AppUtils.scrollListToEdge(itemsList, false);
        } else if (id == R.id.btnScrollUp) {
            AppUtils.scrollListToEdge(itemsList, true);
        }
    }

    /**
     * Order matters: the filter must be in FilterCache before the Report is built from it, and the
     * launcher must be registered here, before the activity starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report);
        AppUtils.hideActionBar(this);

        Report.ReportType reportType = Report.parseType(IntentExtras.getStringExtra(getIntent(), "AT.ReportType"));
        // The id arrives as a long extra and is narrowed to int; it becomes part of the cache key
        // alongside the type.
        int reportId = (int) IntentExtras.getLongExtra(getIntent(), "AT.UniversalReportId");

        // The default key is the class name, type and id joined by underscores; getFilterKey
        // receives the saved state and this default, and the default is built again if it returns
        // null.
        reportKey = FilterCache.getFilterKey(savedInstanceState, getClass().getName() + "_"
                + reportType + "_" + reportId);
        if (reportKey == null) {
            reportKey = getClass().getName() + "_" + reportType + "_" + reportId;
        }

        // поиск существующего фильтра линии
        reportState = FilterCache.getInstance().getFilter(reportKey);
        if (reportState == null) {
            reportState = new ReportFilter(reportType, reportId);
            FilterCache.getInstance().putFilter(reportKey, reportState);
        }
        report = new Report(reportType, reportId, reportState);
        // Copies the report query's conditions into the filter, as btnClick does again before each
        // filter launch.
        reportState.addConditionsFrom(report.getQuery());

        filterLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    onFilterResult(reportType, reportId, result);
                }
        );

        itemsList = findViewById(R.id.lvItems);
        AppUtils.setListDivider(itemsList);

        reportToolsPanel = findViewById(R.id.llReportTools);

        ((TextView) this.findViewById(R.id.tvReportName)).setText(reportType.getTitle(report.reportId, false));

        // установим период
        reportState.setDatePeriod(AppSettings.defaultPeriod);

        // ищем фильтры
        boolean loaded = false;
        if (IntentExtras.hasExtra(getIntent(), "AT.Client")) {
            reportState.setCondition(FilterValue.FilterType.CLIENT, IntentExtras.getStringExtra(getIntent(), "AT.Client"));
            loaded = true;
        }
        if (IntentExtras.hasExtra(getIntent(), "AT.Document")) {
            reportState.setCondition(FilterValue.FilterType.DOCUMENT, IntentExtras.getStringExtra(getIntent(), "AT.Document"));
            loaded = true;
        }
        if (IntentExtras.hasExtra(getIntent(), "AT.Partner")) {
            reportState.setCondition(FilterValue.FilterType.PARTNER, IntentExtras.getStringExtra(getIntent(), "AT.Partner"));
            loaded = true;
        }
        if (IntentExtras.hasExtra(getIntent(), "AT.Store")) {
            reportState.setCondition(FilterValue.FilterType.STORE, IntentExtras.getStringExtra(getIntent(), "AT.Store"));
            loaded = true;
        }
        // A stored filter is loaded only when the intent gave no client, document, partner or
        // store condition, so such a condition is not replaced by the saved one.
        if (!loaded) {
            reportState.load();
        }

        headSources[0] = findViewById(R.id.tvHeadSource1);
        headSources[1] = findViewById(R.id.tvHeadSource2);
        headSources[2] = findViewById(R.id.tvHeadSource3);
        headSources[3] = findViewById(R.id.tvHeadSource4);
        totalViews[0] = findViewById(R.id.tvTotal1);
        totalViews[1] = findViewById(R.id.tvTotal2);
        totalViews[2] = findViewById(R.id.tvTotal3);
        totalViews[3] = findViewById(R.id.tvTotal4);

        // Only this extra triggers a load on open; otherwise the list stays empty until a refresh
        // or a filter result.
        if (IntentExtras.getBooleanExtra(getIntent(), "AT.RunReportOnOpen")) {
            runReportPending = true;
        }

        itemsList.setOnItemClickListener(this::onItemClick);

        // Dependence and contract price reports get no context menu, so long presses there never
        // set suppressItemClick.
        if ((reportType != Report.ReportType.DEPENDENCE) && (reportType != Report.ReportType.CONTRACT_PRICES)) {
            registerForContextMenu(itemsList);
        }

        // On detailed reports, back first restores the panels hidden by the expand button, and
        // finishes only when they are already shown.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (report.type.detailed && reportToolsPanel.getVisibility() == View.GONE) {
                    showPanels(true);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Sets suppressItemClick on every long press, even for types where no dialog follows. On
     * Calculations, the row must exist, be at level 2, refer to a document on the device and carry
     * a nonzero value at index 3 before the dialog offers a cash document for the absolute value;
     * contextLine is set before these checks, so it holds the row even when one fails.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        suppressItemClick = true;
        if (report.type == Report.ReportType.Calculations) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (report.rows.size() <= acmi.position) {
                AppUtils.showWarning("Error getting report line!", false);
                return;
            }
            Report.ReportRow line = report.rows.get(acmi.position);
            contextLine = line;

            if (line.level != 2) {
                AppUtils.showLongInfoToast(getString(R.string.ChooseGroupOfReport), true);
                return;
            }
            Document doc = Document.create(line.key, null, false);
            if (doc.isNew()) {
                AppUtils.showWarning(this.getString(R.string.ThisDocumentIsNotOnTheDevice), true);
                return;
            }

            double value = getSelectedValue();
            if (value == 0) {
                AppUtils.showLongInfoToast(this.getString(R.string.NoDebetSale),false);
                return;
            }

            if (!TextUtils.isEmpty(contextLine.key)) {
                String message = getString(R.string.Question_CreateNewDocumentPrefix) + "\n"
                        + getCashType(value).getName(false) + "\n"
                        + getString(R.string.Question_CreateNewDocumentSuffix) + " "
                        + AppUtils.formatAmount(Math.abs(value)) + ". \n"
                        + getString(R.string.Question_Continue);

                // The ident "create_sum_document" routes the OK press to onYes.
                OkCancelDialogFragment.newInstance(
                        "", message, "create_sum_document")
                        .show(getSupportFragmentManager(), "create_sum_document_dialog");
            }

        }

    }

    /**
     * The cached filter is dropped only when the screen is really closing; on a configuration
     * change it stays, so the recreated activity finds it under the same key.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            FilterCache.getInstance().removeFilter(reportKey);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and before onResume, so the restored report and reportWasOpen are in
        // place when onResume decides on defaults and reloads.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.getBoolean("ReportWasOlredyOpen")) {
            reportWasOpen = true;
        }
        // The saved report may come back from a parcel, which holds only its id: the filter gives
        // back its type and columns, and rows lost with the parcel are read again.
        report = savedInstanceState.getParcelable("report");
        report.applyFilter(reportState);
        if (savedInstanceState.getBoolean("ReportWasGenerated")) {
            // Preview when the rows came back: the adapter and totals are rebuilt from them.
            generateReport(!report.rows.isEmpty());
        }
        // Restores the saved panel visibility, then returns the list to the saved first visible
        // row.
        showPanels(savedInstanceState.getBoolean("VisibilityPanels"));
        itemsList.setSelectionFromTop(savedInstanceState.getInt("lvItems_FirstVisiblePosition"), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The type hint shows once per process, and only when hints are enabled.
        if (!sessionHintShown && AppSettings.showHints) {
            if (report.type == Report.ReportType.SALES || report.type == Report.ReportType.PURCHASES) {
                AppUtils.showLongInfoToast(this.getString(R.string.SalesAndReturns), true);
            } else if (report.type == Report.ReportType.DEBTS || report.type == Report.ReportType.PartnerDebts
                    || report.type == Report.ReportType.Calculations) {
                AppUtils.showLongInfoToast(this.getString(R.string.DeptDataCenterOnly),false);
            }
            sessionHintShown = true;
        }
        // обновим header
        ((TextView) this.findViewById(R.id.tvHeadDetail)).setText(getDetailHeader());

        // The first header's weight sizes the detail header; the second visible header, if any,
        // fills the second header cell with the weight of columnHeaders index 1.
        if (!report.columnHeaders.isEmpty()) {
            this.findViewById(R.id.tvHeadDetail).setLayoutParams(Report.weightLayoutParams(report.columnHeaders.get(0).weight));
        }

        ArrayList<Report.ColumnHeader> visibleColumns = report.getVisibleHeaders();
        if (visibleColumns.size() > 1) {
            ((TextView) findViewById(R.id.tvHeadDetail2)).setText(
                    visibleColumns.get(1).name);
            findViewById(R.id.tvHeadDetail2).setLayoutParams(Report.weightLayoutParams(report.columnHeaders.get(1).weight));
        } else {
            findViewById(R.id.tvHeadDetail2).setVisibility(View.GONE);
        }

        // установим тип
        if (report.type == Report.ReportType.PRICE_LIST) {
            // The default price type and store go in only on the first resume and only into empty
            // conditions, so values the user chose are kept; reportWasOpen, set at the end of
            // onResume and restored after recreation, keeps them from being applied again.
            if (!reportWasOpen && reportState.getStringValue(FilterValue.FilterType.PRICETYPE).isEmpty()
                    && !AppSettings.defaultPriceType.isEmpty()) {
                reportState.setCondition(FilterValue.FilterType.PRICETYPE, AppSettings.defaultPriceType);
            }
            if (!reportWasOpen && reportState.getStringValue(FilterValue.FilterType.STORE).isEmpty()
                    && !AppSettings.defaultStore.isEmpty()) {
                reportState.setCondition(FilterValue.FilterType.STORE, AppSettings.defaultStore);
            }
        }

        // Loads after the defaults above are in the filter, so the first run uses them.
        if (runReportPending) {
            generateReport(false);
        }

        updateButtons();
        reportWasOpen = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The filter key is saved under AT.FilterKey with the other flags, so the recreated
        // activity can reach the same cached filter.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("ReportWasGenerated", reportGenerated);
        savedInstanceState.putBoolean("ReportWasOlredyOpen", reportWasOpen);
        savedInstanceState.putBoolean("VisibilityPanels", reportToolsPanel.getVisibility() == View.VISIBLE);
        savedInstanceState.putInt("lvItems_FirstVisiblePosition", itemsList.getFirstVisiblePosition());
        savedInstanceState.putParcelable("report", report);
        savedInstanceState.putString("AT.FilterKey", reportKey);
    }
}
