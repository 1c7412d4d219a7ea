/*
 * Edits one business document on an Android screen: it loads or creates a Document from a
 * DocumentProperties object, shows the header choosers and the row list, and writes changes back
 * through Document.save. Button taps arrive in btnClick, which either edits document fields
 * directly or opens pickers whose results come back through launchers wrapped by
 * handleLauncherResult, which saves the document and refreshes the header buttons. Barcodes reach
 * onScanCode from a camera scan through scanLauncher, from a hidden text field polled every 100 ms
 * by a background scheduler, or from USB key events fed to BarcodeScanDetector. onResume reloads a
 * stored document and redraws everything, onPause saves it and raises MyApplication.pendingRefresh
 * when it changed, and onSaveInstanceState keeps only enough to reopen a stored document. Dialog
 * callbacks are dispatched by string tags, which must match the tags given when each dialog is
 * created.
 */
package ua.calvemex.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.base.BaseEdgeToEdgeActivity;
import app.base.IntentExtras;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import ua.calvemex.sync.DirectoryState.DirectoryType;

@SuppressLint({"NewApi", "SimpleDateFormat", "DefaultLocale"})
public class DocumentActivity extends BaseEdgeToEdgeActivity implements TrackerSync.GeocodeCallback, OkCancelDialogFragment.OkCancelDialogListener, ImportListDialog.ImportListDialogListener, InputDialogFragment.InputDialogListener, DatePickerFragment.DatePickedListener {
    // The document being edited. It is replaced as a whole on load, on every onResume for a stored
    // document, and after a delete, so other code should not hold a reference to an old instance.
    private Document document;
    // When true the row list and the pickers work with boxes instead of products. It is stored in
    // the instance state and forced back to false in onResume when document totals are turned off.
    private boolean isBox = false;
    // Print forms for this document type, keyed by form id. An empty map hides the print button,
    // one entry prints at once, and more than one opens a chooser.
    private LinkedHashMap<String, String> printForms = new LinkedHashMap<>();
    // True only when an existing document was opened by uuid. For checks it controls whether the
    // punched checkbox is shown.
    private boolean fromUuid;
    private boolean headFieldsVisible = true;
    // Copy taken right after loading. onPause and onDestroy compare it with document to tell
    // whether anything changed.
    private Document savedDocument;
    // Set when the base-document list is opened, so onPause raises the pending refresh even when
    // the document itself looks unchanged.
    private boolean refreshOnPause;
    private DocumentRowsAdapter rowAdapter;
    // Counts poll ticks. Every tenth tick toggles the indicator, so at a 100 ms delay it changes
    // about once a second.
    private int scanTicks = 0;
    // Text of the hard-scanner field at the previous poll. It is used to notice an 8-character
    // code that has stopped growing.
    String lastScanCode = "";
    // Row count recorded in onPause. onResume compares it with the new count to jump to a newly
    // added row.
    private int lastItemCount;
    // False until the first onResume. It gates the automatic scan on new orders and the jump to
    // new rows, and it survives recreation through the saved state.
    private boolean wasResume;
    private boolean hasReports;
    // Row waiting for the delete confirmation. It is consumed and cleared by onYes with the
    // "delete_row" tag.
    private Document.DocumentLine pendingRow;
    // First visible row remembered before leaving for an editor or a dialog. refreshItems restores
    // it once and resets it to 0, so 0 means there is nothing to restore.
    private int listScrollPosition;
    // Runs pollScanner on a background thread. It is created only for document types that can scan
    // codes.
    private ScheduledExecutorService scheduler;
    BarcodeScanDetector usbScanHandler;
    EditText hardScanEdit;
    private ListView itemsList;
    private View scrollUpButton;
    private View scrollDownButton;
    private EditText paymentEdit;
    // Client of the visit-plan row that was long-pressed. It is used when an operation type is
    // then picked in onItemChosen.
    private String operationClientUuid = "";
    // Set by onCreateContextMenu so that the click which follows a long press is swallowed once.
    private boolean skipItemClick = false;

    // Chooser launchers. Each is registered in registerLaunchers through wrapLauncher, so only
    // RESULT_OK results reach the callbacks, and the document is saved after each one.
    private ActivityResultLauncher<Intent> storeLauncher;
    private ActivityResultLauncher<Intent> storeReceivingLauncher;
    private ActivityResultLauncher<Intent> clientLauncher;
    private ActivityResultLauncher<Intent> contractLauncher;
    private ActivityResultLauncher<Intent> partnerLauncher;
    private ActivityResultLauncher<Intent> agreementLauncher;
    private ActivityResultLauncher<Intent> documentLauncher;
    private ActivityResultLauncher<Intent> addressLauncher;
    private ActivityResultLauncher<Intent> punchCheckLauncher;

    // Starts a scan without the save and button checks that onScannerButton makes. The universal
    // hard scanner is toggled on or off; otherwise a camera scan starts and its result reaches
    // onScanResult.
    private void startScan() {
        if (AppSettings.scannerType == AppSettings.ScannerType.HARD_UNIVERSAL) {
            AppUtils.toggleHardScanner(this);
        } else {
            ScanOptions options = AppUtils.createBarcodeScanner();
            scanLauncher.launch(options);
        }
    }

    // Refuses when the document can't be edited. A new document is saved first and the buttons are
    // redrawn, then the scanner is started in the same way as in startScan.
    private void onScannerButton() {
        if (!document.canSave(true)) return;
        if (document.isNew()) {
            document.save();
            updateButtons();
        }
        if (AppSettings.scannerType == AppSettings.ScannerType.HARD_UNIVERSAL) {
            AppUtils.toggleHardScanner(this);
        } else {
            ScanOptions options = AppUtils.createBarcodeScanner();
            scanLauncher.launch(options);
        }
        // Once the hard scanner has been toggled, the scanner icon shows whether the hard-scanner
        // field is now visible.
        updateScannerButton(R.id.btnScanner);
    }

    // Opens the row editor that matches the document: the visit-plan chooser, the cash-base
    // chooser for table-line documents, or the product chooser for the rest. Each receives the
    // document uuid, the type name and the row id. A row id of 0 is rejected.
    private void openRowEditor(long rowId) {
        if (!document.canSave(true)) return;
        if (rowId == 0L) {
            AppUtils.showWarning("Row id can't be empty!", true);
            return;
        }
        // Remembered so that refreshItems scrolls back to the same place on return.
        listScrollPosition = itemsList.getFirstVisiblePosition();
        if (document.type == Document.DocumentType.VISIT_PLAN) {
            Intent intent = new Intent(this, ChooseVisitPlanActivity.class);
            intent.putExtra("AT.Document", document.getUuid());
            intent.putExtra("AT.DocumentType", document.type.name());
            intent.putExtra("AT.DocumentLineId", rowId);
            startActivity(intent);
        } else if (document.usesTableLines()) {
            Intent intent = new Intent(this, ChooseDocumentCashBaseActivity.class);
            intent.putExtra("AT.Document", document.getUuid());
            intent.putExtra("AT.DocumentType", document.type.name());
            intent.putExtra("AT.DocumentLineId", rowId);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ChooseProductActivity.class);
            intent.putExtra("AT.Document", document.getUuid());
            intent.putExtra("AT.DocumentType", document.type.name());
            intent.putExtra("AT.DocumentLineId", rowId);
            startActivity(intent);
        }
    }

    // Each chooser's info button is enabled only when its field has a value. The receiving store
    // also needs a transfer document, and the client is checked for null before its uuid.
    private void updateInfoButtons() {
        setInfoButtonState(ReportFilter.ChooserType.STORE, !document.store.isEmpty());
        setInfoButtonState(ReportFilter.ChooserType.SТОRЕ_RECEIVING, !document.targetStore.isEmpty() && document.type == Document.DocumentType.TRANSFER);
        setInfoButtonState(ReportFilter.ChooserType.CLIENT, document.client != null && !document.client.hasNoUuid());
        setInfoButtonState(ReportFilter.ChooserType.CONTRACT, !document.contract.isEmpty());
        setInfoButtonState(ReportFilter.ChooserType.PARTNER, !document.partner.hasNoUuid());
        setInfoButtonState(ReportFilter.ChooserType.AGREEMENT, !document.agreement.isEmpty());
        setInfoButtonState(ReportFilter.ChooserType.DOCUMENT, !document.baseUuid.isEmpty());
    }

    // Finds the info button by the tag "info_" plus the chooser name inside that chooser's
    // container. A chooser that launchSelectors did not add yields null and is skipped.
    private void setInfoButtonState(ReportFilter.ChooserType type, boolean isEnable) {
        View view = type.findViewByTag(findViewById(type.buttonId), "info_" + type.name());
        if (view != null) {
            AppUtils.setImageButtonState((ImageButton) view, isEnable, R.drawable.info, R.drawable.info_disabled);
            view.setEnabled(isEnable);
        }
    }

    // Acts only on a visible scanner button. It shows the "set" icon while the hard-scanner field
    // is visible, that is, while the hard scanner is active.
    private void updateScannerButton(int btnId) {
        if (btnId == R.id.btnScanner && findViewById(R.id.btnScanner).getVisibility() == View.VISIBLE) {
            AppUtils.setImageButtonState((ImageButton) findViewById(R.id.btnScanner),
                    findViewById(R.id.llHardScaner).getVisibility() == View.VISIBLE, R.drawable.scancode_set, R.drawable.scancode);
        }
    }

    // Table-line documents keep their amount on the first line, linked to the base document. With
    // no lines, a line is added only when there is a base or a nonzero sum: an empty document with
    // no base and a sum of 0 stays without lines. Otherwise the first line's link is replaced and
    // saved, then the total is recalculated.
    private void setDocumentSum(double newSum) {
        if (document.lines.isEmpty()) {
            if (!document.baseUuid.isEmpty() || newSum != 0) {
                Document newDocument = Document.create(document.baseUuid, null, false);
                document.addLineFrom(newDocument, newSum);
            }
        } else {
            document.lines.get(0).link = new Document.LineSource(Document.create(document.baseUuid, null, false), newSum);
            document.lines.get(0).save();
        }
        document.recalcSum();
    }

    // Only table-line documents take a sum from the base. A cash document based on a sale or an
    // order takes baseDoc.calcSum() when it is above 0, for example 60 even if baseDoc.sum is 100.
    // In every other case, including a calculated 0, baseDoc.sum is used.
    private void fillSumFromBase(Document baseDoc) {
        if (!document.usesTableLines()) return;
        if (document.type == Document.DocumentType.CASH && (baseDoc.type == Document.DocumentType.SALE || baseDoc.type == Document.DocumentType.ORDER)) {
            double baseSum = baseDoc.calcSum();
            if (baseSum > 0) {
                setDocumentSum(baseSum);
                if (AppSettings.showHints) {
                    AppUtils.showInfoToast(getString(R.string.DocumentSumIsFilledFromCalculation), false);
                }
                return;
            }
        }
        setDocumentSum(baseDoc.sum);
    }

    // The window title carries the app name as a prefix, while the on-screen title view shows only
    // the document description.
    private void updateTitle() {
        String title = document.describe(false, true, true);
        setTitle(getString(R.string._app_name) + " - " + title);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
    }

    // Recomputes the visibility of every toolbar control from the document type, the settings and
    // the licensed features; call it after any change that can affect them. The CHECK and
    // VISIT_PLAN branches run after the general rules so they can override them; for example, a
    // visit plan hides the scanner and the add-row buttons whatever the earlier lines decided.
    private void updateButtons() {
        AppUtils.setImageButtonState((ImageButton) findViewById(R.id.btnBoxes), isBox, R.drawable.products, R.drawable.boxes);
        AppUtils.setVisibleOrGone(findViewById(R.id.btnCreateDocumentOnBase), !MyApplication.getAppState().getDependencies(document.type).isEmpty());
        AppUtils.setVisibleOrGone(findViewById(R.id.tvDocumentSum), document.hasSum());
        AppUtils.setVisibleOrGone(findViewById(R.id.llPayment), document.usesTableLines() && !AppSettings.isMultilineCashDocument());
        AppUtils.setVisibleOrGone(findViewById(R.id.btnAddVisitMarker), document.hasHeadVisitMarker() &&
                AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.GPS));
        AppUtils.setVisibleOrGone(findViewById(R.id.btnMap), document.hasAddressField() && AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.GPS)
                || document.type == Document.DocumentType.VISIT_PLAN);
        AppUtils.setVisibleOrGone(findViewById(R.id.txtComment), !document.comment.isEmpty());
        AppUtils.setVisibleOrGone(findViewById(R.id.txtDeliveryAddress), document.hasAddressField() && !document.address.isEmpty());
        AppUtils.setVisibleOrGone(findViewById(R.id.btnRecommendedProducts), !isBox && MyApplication.getAppState().isRecommended(document));
        AppUtils.setVisibleOrGone(findViewById(R.id.btnProperties), MyApplication.getAppState().isPropertyTable(document.type.getTableName()));
        AppUtils.setVisibleOrGone(findViewById(R.id.btnCategories), MyApplication.getAppState().isCategoryTable(document.type.getTableName()));
        AppUtils.setVisibleOrGone(findViewById(R.id.btnDocumentDate), AppSettings.RuleSettings.ruleChangeDocumentDate && document.type != Document.DocumentType.CHECK);
        AppUtils.setVisibleOrGone(findViewById(R.id.txtShippingDate), document.hasShippingDate() && !document.shippingDate.isEmpty());
        AppUtils.setVisibleOrGone(findViewById(R.id.btnShippingDate), document.hasShippingDate() && AppSettings.useShippingDate);
        AppUtils.setVisibleOrGone(findViewById(R.id.btnBoxes), AppSettings.useDocumentTotal && !document.usesTableLines());
        AppUtils.setVisibleOrGone(findViewById(R.id.btnReports), hasReports);
        AppUtils.setVisibleOrGone(findViewById(R.id.btnAddresses), document.hasAddressField());
        AppUtils.setVisibleOrGone(findViewById(R.id.btnScanner), !isBox && AppUtils.canScanCodes(document.type) && AppSettings.scannerType != AppSettings.ScannerType.USB_HID);
        AppUtils.setVisibleOrGone(findViewById(R.id.tvHeadFieldsOnOff), !AppUtils.isCashOperation(document.type));
        AppUtils.setVisibleOrGone(findViewById(R.id.btnDiscount), !isBox && (document.isOrderLike()) && AppSettings.RuleSettings.ruleEditDiscount && !AppSettings.RuleSettings.ruleNoEditDiscountWithClientDiscount);
        AppUtils.setVisibleOrGone(findViewById(R.id.llHardScaner), AppSettings.hardScannerActive);
        // Keystrokes from a hard scanner go to the focused view, so the hidden field takes focus
        // while the hard scanner is active.
        if (AppSettings.hardScannerActive) hardScanEdit.requestFocus();
        AppUtils.setVisibleOrGone(findViewById(R.id.btnPrint), !printForms.isEmpty());
        AppUtils.setVisibleOrGone(findViewById(R.id.btnPunchCheck), document.type == Document.DocumentType.CHECK);
        // A check that can't be saved has every control in its panel disabled.
        if (document.type == Document.DocumentType.CHECK && !document.canSave(false)) {
            AppUtils.setChildrenEnabled(findViewById(R.id.llCheck), false);
        }
        // Table-line documents and visit plans have no product header.
        if (document.usesTableLines() || document.type == Document.DocumentType.VISIT_PLAN) {
            findViewById(R.id.llHeadProducts).setVisibility(View.GONE);
        }
        updateAdditionalInfo();
        AppUtils.setVisibleOrGone(findViewById(R.id.llCheck), document.type == Document.DocumentType.CHECK);
        if (document.type == Document.DocumentType.CHECK) {
            ((TextView) findViewById(R.id.tvDocumentSum)).setTextSize(24);
            AppUtils.setVisibleOrGone(findViewById(R.id.chkPunched), fromUuid);
        } else {
            if (document.type == Document.DocumentType.VISIT_PLAN) {
                findViewById(R.id.btnAddRow).setVisibility(View.GONE);
                findViewById(R.id.btnScanner).setVisibility(View.GONE);
                findViewById(R.id.btnCopyDocument).setVisibility(View.GONE);
                findViewById(R.id.btnDocumentDate).setVisibility(View.GONE);
                findViewById(R.id.btnDependence).setVisibility(View.GONE);
                findViewById(R.id.btnPrint).setVisibility(View.GONE);
                findViewById(R.id.btnDeleteDocument).setVisibility(View.GONE);
            } else {
                if (document.usesTableLines()) {
                    // Table-line documents show the add-row button only in multiline cash mode.
                    AppUtils.setVisibleOrGone(findViewById(R.id.btnAddRow), AppSettings.isMultilineCashDocument());
                }
            }
        }
        // This runs after the visibility changes above, because updateScannerButton ignores a
        // scanner button that is not visible.
        updateScannerButton(R.id.btnScanner);

        // Field order is applied last, over the final visibility of every tool.
        AppUtils.arrangeFieldViews(document.type.getTableName(), (ViewGroup) findViewById(R.id.llDocumentTools));
    }

    // Fills the extra info line with one of three texts: the client debt when that preference is
    // on; otherwise the total quantity for orders and sales when that preference is on; otherwise
    // the document debt from calcSum. Only the last branch changes visibility, hiding the line
    // when the value is 0.
    private void updateAdditionalInfo() {
        if (AppSettings.getBooleanPref("ShowClientDeptInDocument", false)) {
            ((TextView) findViewById(R.id.tvAddition)).setText(getString(R.string.TotalDept) + ": " + AppUtils.formatAmount(document.client.debt));
        } else if ((document.type == Document.DocumentType.ORDER || document.type == Document.DocumentType.SALE) &&
                AppSettings.getBooleanPref("ShowTotalQuantityInDocument", false)) {
            // Adds up the line counts; for example, counts of 2 and 3.5 show as 5.5.
            double sum = 0;
            for (Document.DocumentLine line : document.lines) {
                sum += line.count;
            }
            ((TextView) findViewById(R.id.tvAddition)).setText(getString(R.string.Count) + ": " + AppUtils.formatWithUnit(sum, ""));
        } else {
            double sum = document.calcSum();

            AppUtils.setVisibleOrGone(findViewById(R.id.tvAddition), sum != 0);
            ((TextView) findViewById(R.id.tvAddition)).setText(getString(R.string.DocumentDept) + ": " + AppUtils.formatAmount(sum));
        }
    }

    // Visit plans open the map with the document path. Other documents geocode their delivery
    // address, and the answer arrives in onGeocoded. An empty address only shows a warning.
    private void openMap() {
        if (document.type == Document.DocumentType.VISIT_PLAN) {
            Intent intent = new Intent(this, MapActivity.class);
            intent.putExtra("AT.ExtraUuid", document.getPath());
            startActivity(intent);
        } else {
            if (document.address.isEmpty()) {
                AppUtils.showWarning(getString(R.string.NoAddressDocument), false);
            } else {
                new TrackerSync.AddressGeocoder(this, this, document.address);
            }
        }
    }

    // Routes every chooser result through handleLauncherResult, which drops results other than
    // RESULT_OK and saves the document afterwards.
    private ActivityResultCallback<ActivityResult> wrapLauncher(
            ActivityResultCallback<ActivityResult> callback) {
        return result -> handleLauncherResult(callback, result);
    }

    // Needs a set client or partner. loadRecommended returns how many rows it added: above 0 the
    // list is rebuilt, and 0 shows the "none" message.
    private void addRecommendedProducts() {
        // with partners the recommendations are the partner's, as in loadRecommended
        if ((AppSettings.usePartners ? document.partner : document.client).hasNoUuid()) return;
        if (document.loadRecommended() > 0) {
            refreshItems();
            if (AppSettings.showHints) {
                AppUtils.showInfoToast(getString(R.string.RecommendedProductsHaveBeenAdded), true);
            }
        } else {
            AppUtils.showInfoToast(getString(R.string.NoRecommendedProducts), true);
        }
    }

    // The pickers receive the document uuid, so a new document is saved and reloaded first, and a
    // failed save stops here with its message. Table-line documents open the cash-base chooser;
    // others open the product directory in selection mode.
    private void openProductPicker() {
        if (document.isNew()) {
            Document.Result res = document.save();
            if (res.ok) {
                document.load(true);
            } else {
                if (!TextUtils.isEmpty(res.message)) AppUtils.showInfoDialog(null, res.message, null);
                return;
            }
        }
        if (document.usesTableLines()) {
            Intent intent = new Intent(this, ChooseDocumentCashBaseActivity.class);
            intent.putExtra("AT.Document", document.getUuid());
            intent.putExtra("AT.DocumentType", document.type.name());
            startActivity(intent);
        } else {
            // For documents that are not sale-like, with clients on, partners off and price
            // editing forbidden, a contract must be chosen before any products.
            if (!document.isSaleLike() && AppSettings.useClients && !AppSettings.usePartners && !AppSettings.getBooleanPref("RuleEditPrice", true)
                    && document.contract.isEmpty()) {
                AppUtils.showWarning(getString(R.string.NotSelectContract), true);
                return;
            }
            ArrayList<DirectoryState.DirectoryExtra> extras = new ArrayList<>();
            extras.add(new DirectoryState.DirectoryExtra("AT.Document", document.getUuid()));
            extras.add(new DirectoryState.DirectoryExtra("AT.DocumentType", document.type.name()));
            extras.add(new DirectoryState.DirectoryExtra("AT.IsSelectionMode", true));
            extras.add(new DirectoryState.DirectoryExtra("AT.IsBox", isBox));
            extras.add(new DirectoryState.DirectoryExtra("AT.IsAddToDocument", true));
            // The store is passed to the product directory only when the stores feature is
            // licensed and a store is set.
            if (AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.STORES) &&
                    !TextUtils.isEmpty(document.store))
                extras.add(new DirectoryState.DirectoryExtra("AT.DocumentStore", document.store));
            DirectoryState.start(this, DirectoryType.PRODUCTS, extras, null, null);
        }
    }

    // With known addresses for the client or partner, the address directory opens and its result
    // reaches onAddressResult. Otherwise free text is asked for if the rule allows it, and the
    // answer reaches onInputConfirmed with "delivery_address". If neither applies, a warning is
    // shown.
    private void openAddressPicker() {
        if (Database.hasAddresses(document.client, document.partner)) {
            ArrayList<DirectoryState.DirectoryExtra> extras = new ArrayList<>();
            extras.add(new DirectoryState.DirectoryExtra("AT.Client", document.client.getUuid()));
            extras.add(new DirectoryState.DirectoryExtra("AT.Partner", document.partner.getUuid()));
            DirectoryState.start(this, DirectoryType.ADDRESSES, extras, null, addressLauncher);
        } else if (AppSettings.RuleSettings.ruleAddDeliveryAddress) {
            InputDialogFragment.newInstance(getString(R.string.DeliveryAddress), "", InputType.TYPE_CLASS_TEXT,
                    document.address, "delivery_address").show(getSupportFragmentManager(), "");
        } else {
            AppUtils.showWarning(getString(R.string.NoDeliveryAddresses), true);
        }
    }

    private void launchSelectors() {
        // a reload (a new check after a punch) builds the rows again
        ((ViewGroup) findViewById(R.id.llChooseButtons)).removeAllViews();
        // The base-document chooser needs dependent types for this document type and is never
        // shown for multiline cash documents. Table-line documents always get it; others only when
        // the setting is on or a base is already set.
        boolean showDoc = (!document.usesTableLines() || !AppSettings.isMultilineCashDocument()) &&
                !MyApplication.getAppState().getDependents(document.type).isEmpty() &&
                (document.usesTableLines() || AppSettings.showSelectDocumentBase || !document.baseUuid.isEmpty());
        // Rows are added in a fixed order: partner, client, contract, agreement, base document,
        // store, receiving store.
        if (document.hasPartner())
            AppUtils.addChooserButtons(this, ReportFilter.ChooserType.PARTNER, true, true);
        if (document.hasClient() && AppSettings.useClients)
            AppUtils.addChooserButtons(this, ReportFilter.ChooserType.CLIENT, true, true);
        if (document.hasContract() && (!document.usesTableLines() || !AppSettings.isMultilineCashDocument()))
            AppUtils.addChooserButtons(this, ReportFilter.ChooserType.CONTRACT, true, true);
        if (document.hasPartner())
            AppUtils.addChooserButtons(this, ReportFilter.ChooserType.AGREEMENT, true, true);
        if (showDoc) AppUtils.addChooserButtons(this, ReportFilter.ChooserType.DOCUMENT, true, true);

        // Store choosers appear only when isDiscountable() is true; the receiving store is added
        // only for transfers.
        if (document.isDiscountable()) {
            AppUtils.addChooserButtons(this, ReportFilter.ChooserType.STORE, true, true);
            if (document.type == Document.DocumentType.TRANSFER)
                AppUtils.addChooserButtons(this, ReportFilter.ChooserType.SТОRЕ_RECEIVING, true, true);
        }
    }

    // Orders and sales always count as having reports, since btnReports adds built-in reports for
    // them. Other types need reports registered for their table.
    private boolean hasReportsForType() {
        if (document.type == Document.DocumentType.ORDER || document.type == Document.DocumentType.SALE) {
            return true;
        }
        return !Report.findReportsByPage(document.type.getTableName()).isEmpty();
    }

    @SuppressLint("DefaultLocale")
    private void refreshItems() {
        // Types without lines have no list to build.
        if (!document.type.hasLines()) return;
        // A new document that already holds lines is saved and reloaded before display; a failed
        // save shows its message and the list is still built.
        if (document.isNew()) {
            if (!document.lines.isEmpty()) {
                Document.Result res = document.save();
                if (res.ok) {
                    document.load(true);
                } else {
                    if (!TextUtils.isEmpty(res.message))
                        AppUtils.showInfoDialog(this, res.message, null);
                }
            }
        }
        // The adapter is rebuilt from document.lines on each refresh, and its delete action goes
        // through the confirmation dialog.
        rowAdapter = new DocumentRowsAdapter(this, document);
        rowAdapter.setActionListener(this::confirmDeleteRow);
        itemsList.setAdapter(rowAdapter);
        AppUtils.updateScrollButtons(itemsList, scrollUpButton, scrollDownButton);
        updateSums();

        // Restores the position saved before leaving, once, then clears it.
        if (listScrollPosition != 0) {
            itemsList.setSelectionFromTop(listScrollPosition, 0);
            listScrollPosition = 0;
        }
    }

    // Builds the document from the properties in one of four ways: a copy of the document passed
    // in description, a new document made from a base, a blank document preset with a client,
    // partner or store from items, or an existing document opened by uuid. Then it takes the
    // comparison snapshot, starts the scanner polling and builds the chooser rows.
    private void loadDocument(Document.DocumentProperties props) {
        // currentItemId is cleared here and set again in onResume once the document is shown.
        document = null;
        MyApplication.currentItemId = "";
        MyApplication.getAppState();
        printForms = ReferenceDataCache.getPrintForms(props.type.getTableName());
        if (props.isCreate) {
            if (!TextUtils.isEmpty(props.description)) {
                document = Document.create(props.description, props.type, true);
                // The source document is loaded with Document.create and copy(true) makes the new
                // document from it.
                document = document.copy(true);
            } else if (!TextUtils.isEmpty(props.baseUuid)) {
                Document base = Document.create(props.baseUuid, props.baseType, true);
                document = base.copyAs(props.type);
                // For table-line documents, the amount is taken from the base (see
                // fillSumFromBase).
                if (document.usesTableLines()) fillSumFromBase(base);
            } else {
                document = Document.createOfType(props.type);
                for (Document.DocumentItemRef item : props.items) {
                    if (item.ref == DirectoryType.CLIENTS) {
                        document.setClient(item.label);
                    } else if (item.ref == DirectoryType.PARTNERS) {
                        document.partner = new Partner(item.label);
                    } else if (item.ref == DirectoryType.STORES) {
                        document.store = item.label;
                    }
                }
                // The default store is applied only when no store came from the items, a default
                // is configured and isDiscountable() is true.
                if (document.store.isEmpty() && !AppSettings.defaultStore.isEmpty() && document.isDiscountable())
                    document.store = AppSettings.defaultStore;
            }
        } else {
            // An existing document needs a uuid; without one the activity closes straight away.
            if (TextUtils.isEmpty(props.uuid)) {
                AppUtils.showWarning("Document uuid is empty!", true);
                finish();
                return;
            }
            document = Document.create(props.uuid, props.type, true);
            fromUuid = true;
        }
        document.canSave(AppSettings.showHints);
        // The snapshot is taken after any base sum or preset fields are applied, so those changes
        // don't count as edits.
        savedDocument = document.copy(false);
        if (!AppUtils.canScanCodes(document.type)) {
            // The hard scanner setting is global, so opening a type that can't scan turns it off
            // for the app.
            AppSettings.hardScannerActive = false;
        } else {
            // The polling scheduler is started only for document types that can scan codes.
            // onDestroy shuts it down if it exists, and a reload (a new check after a punch) replaces it.
            if (scheduler != null) scheduler.shutdownNow();
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleWithFixedDelay(this::pollScanner, 100, 100, TimeUnit.MILLISECONDS);
        }
        hasReports = hasReportsForType();
        launchSelectors();
        // A return check that has just been created gets a notice.
        if (document.type == Document.DocumentType.CHECK && ((CheckDocument) document).isReturn && document.isNew()) {
            AppUtils.showLongInfoToast(getString(R.string.CreatedCheckReturn), false);
        }
        // Single-line cash documents hide the row list and use the payment field instead.
        AppUtils.setVisibleOrGone(itemsList, !document.usesTableLines() || AppSettings.isMultilineCashDocument());
    }

    // Every chooser launcher is registered here, while onCreate runs, since AndroidX requires
    // registration before the activity is started.
    private void registerLaunchers() {
        storeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), wrapLauncher(this::onStoreResult));
        storeReceivingLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), wrapLauncher(this::onStoreReceivingResult));
        clientLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), wrapLauncher(this::onClientResult));
        contractLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), wrapLauncher(this::onContractResult));
        partnerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), wrapLauncher(this::onPartnerResult));
        agreementLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), wrapLauncher(this::onAgreementResult));
        documentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), wrapLauncher(this::onDocumentResult));
        addressLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), wrapLauncher(this::onAddressResult));
        punchCheckLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), wrapLauncher(this::onPunchCheckResult));
    }

    // Keeps the row in pendingRow until the "delete_row" answer arrives in onYes, and remembers
    // the scroll position so the list comes back to the same place.
    private void confirmDeleteRow(Document.DocumentLine row) {
        if (!document.canSave(true)) return;
        pendingRow = row;
        OkCancelDialogFragment.newInstance("", getString(R.string.Question_DeleteRowDocument), "delete_row")
                .show(getSupportFragmentManager(), "delete_row_dialog");
        listScrollPosition = itemsList.getFirstVisiblePosition();
    }

    // Runs on the UI thread every 100 ms while the hard scanner is active. A field with 13 or more
    // characters is taken as a complete code at once. An 8-character text counts only when it is
    // unchanged since the previous tick: for example, 8 characters typed within one tick are sent
    // on the next tick. Texts of other lengths under 13 stay in the field.
    private void pollHardScanner() {
        if (!AppSettings.hardScannerActive) return;
        // мигаем красным кружком "Сканер в работе"
        if (scanTicks++ % 10 == 0)
            findViewById(R.id.red_circle).setVisibility(findViewById(R.id.red_circle).getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        String currentScanCode = hardScanEdit.getText().toString();
        if ((currentScanCode.length() >= 13)
                || (currentScanCode.length() == 8 && currentScanCode.equals(lastScanCode))) {
            // The field and lastScanCode are cleared before onScanCode runs, so the next tick
            // can't send the same code twice.
            hardScanEdit.setText("");
            lastScanCode = "";
            onScanCode(currentScanCode);
        } else {
            lastScanCode = currentScanCode;
        }
        // Focus goes back to the hidden field unless the user is typing in the payment field.
        if (!hardScanEdit.isFocused() && !paymentEdit.isFocused()) hardScanEdit.requestFocus();
    }

    // Runs on the scheduler thread. It does nothing while the app is in the background and hands
    // the work to the UI thread because it touches views.
    private void pollScanner() {
        if (!MyApplication.getInstance().isInForeground()) return;
        runOnUiThread(this::pollHardScanner);
    }

    private void onAgreementResult(ActivityResult result) {
        // The company is recomputed from the new agreement.
        document.agreement = IntentExtras.getStringExtra(result.getData(), "AT.Item");
        document.company = document.companyName();
    }

    // Takes the uuid, client and contract from the chosen base. A table-line document whose sum
    // differs adopts the base sum and redraws the whole screen. Document.defaultType is then set
    // to this document's type.
    private void onDocumentResult(ActivityResult result) {
        Document base = Document.create(IntentExtras.getStringExtra(result.getData(), "AT.Document"), null, false);
        document.baseUuid = base.getUuid();
        document.client = base.client;
        document.contract = base.contract;
        if (document.usesTableLines() && document.sum != base.sum) {
            document.sum = base.sum;
            if (AppSettings.showHints) {
                AppUtils.showInfoToast(getString(R.string.AmountHasBeenChanged), false);
            }
            refreshAll();
        }
        Document.defaultType = document.type;
    }

    private void onAddressResult(ActivityResult result) {
        String address = IntentExtras.getStringExtra(result.getData(), "AT.Item");
        // The picker returns a directory item, and the stored address is the value looked up for
        // it.
        document.address = Database.lookupValue(DirectoryType.ADDRESSES, address);
    }

    // After a successful punch the check can be printed: the document is reloaded, then printed as
    // a web page when customerName is set, or as a Bluetooth receipt otherwise. The activity then
    // loads a new blank check in place of the old one and runs onResume to redraw for it.
    private void onPunchCheckResult(ActivityResult result) {
        if (IntentExtras.getBooleanExtra(result.getData(), "AT.ResultPunchCheck")) {
            if (IntentExtras.getBooleanExtra(result.getData(), "AT.PrintCheck")) {
                document.load(false);
                if (!((CheckDocument) document).customerName.isEmpty()) {
                    AppUtils.printWebPage(((CheckDocument) document).customerName, this, document.describe(false, true, true));
                } else {
                    BluetoothPrinter.printReceipt(this, document);
                }
            }
            Document.DocumentProperties props = new Document.DocumentProperties();
            props.isCreate = true;
            props.type = Document.DocumentType.CHECK;
            loadDocument(props);
            onResume();
            if (AppSettings.showHints) {
                AppUtils.showInfoToast(getString(R.string.NewDocumentCheckHasBeenCreated), false);
            }
        }
    }

    private void onStoreResult(ActivityResult result) {
        document.store = IntentExtras.getStringExtra(result.getData(), "AT.Item");
    }

    private void onStoreReceivingResult(ActivityResult result) {
        document.targetStore = IntentExtras.getStringExtra(result.getData(), "AT.Item");
    }

    private void onClientResult(ActivityResult result) {
        // With the GPS feature on and the preference enabled, the user is warned when the chosen
        // client has no stored coordinates.
        document.setClient(IntentExtras.getStringExtra(result.getData(), "AT.Item"));
        if (AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.GPS) &&
                AppSettings.getBooleanPref("WarnEmptyClientCoordinates", false) &&
                TextUtils.isEmpty(Database.queryString("lat_lng", "clients",
                        "uuid='" + document.client.getUuid() + "'"))) {
            AppUtils.showPopup(this, "", getString(R.string.ClientCoordinatesNotSpecified), null);
        }
    }

    private void onContractResult(ActivityResult result) {
        document.contract = IntentExtras.getStringExtra(result.getData(), "AT.Item");
        document.company = document.companyName();
    }

    // A different partner clears the agreement, the client and the company. If the new partner has
    // exactly one client, that client is chosen. A contract that is empty or does not match is
    // replaced with the default one.
    private void onPartnerResult(ActivityResult result) {
        String tempPartnerUuid = document.partner.getUuid();
        document.partner = new Partner(IntentExtras.getStringExtra(result.getData(), "AT.Item"));
        if (!tempPartnerUuid.equals(document.partner.getUuid())) {
            document.agreement = "";
            document.client = new Client();
            document.company = "";
        }
        ArrayList<String> clientsCandidates = document.partner.getClientUuids();
        // For example, a partner with the single client A gets A and A's company; with two clients
        // the client stays empty.
        if (clientsCandidates.size() == 1) {
            document.client = new Client(clientsCandidates.get(0));
            document.company = document.companyName();
        }
        if (TextUtils.isEmpty(document.contract) || !document.contractMatches()) {
            document.contract = document.defaultContract();
        }
    }

    private void onScanResult(ScanIntentResult result) {
        // A cancelled camera scan gives null contents and is ignored.
        if (result.getContents() != null)
            onScanCode(result.getContents());
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // a long press that opened the context menu also fires a click
        if (skipItemClick) {
            skipItemClick = false;
            return;
        }
        openRowEditor(id);
    }

    // Each edit of the payment field stores the parsed amount through setDocumentSum. It is
    // attached only outside multiline cash mode. refreshAll's setText also fires it, so the
    // formatted sum is written back to the first line.
    private final TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            setDocumentSum(AppUtils.parseLocalizedDouble(paymentEdit.getText().toString()));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };

    // Registered as a field initializer, so it exists before onCreate runs.
    ActivityResultLauncher<ScanOptions> scanLauncher = registerForActivityResult(new ScanContract(), this::onScanResult);

    // Runs a chooser callback only for RESULT_OK. The contract is read before the callback so a
    // change can be noticed. Prices are reset when the document has lines, the old contract was
    // set and is now different, and the price type is not empty: with price editing allowed the
    // user is asked, otherwise the reset runs at once. The save then runs right away, without
    // waiting for that answer, and on success the chooser labels and info buttons are refreshed.
    private void handleLauncherResult(ActivityResultCallback<ActivityResult> callback, ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            String oldContract = document.contract;
            callback.onActivityResult(result);
            if (document.type.hasLines() && !document.lines.isEmpty() && !oldContract.isEmpty() &&
                    !oldContract.equals(document.contract) && !document.priceType().isEmpty()) {
                if (AppSettings.RuleSettings.ruleEditPrice)
                    OkCancelDialogFragment.newInstance("", getString(R.string.Question_ResetPricesByContract), "reset_prices_by_contract")
                            .show(getSupportFragmentManager(), "reset_prices_by_contract_dialog");
                else
                    resetPricesByContract();
            }
            Document.Result res = document.save();
            if (res.ok) {
                refreshFieldButtons();
                updateInfoButtons();
            } else {
                if (!TextUtils.isEmpty(res.message)) AppUtils.showInfoDialog(this, res.message, null);
            }
        }
    }

    // Writes the current value of each chooser present for this document into its button, with the
    // field name as the hint text. A base uuid that no longer loads shows "object not found"
    // instead of a description.
    private void refreshFieldButtons() {
        if (document.hasClient()) {
            AppUtils.setHintText((TextView) findViewById(R.id.btnChooseClient), document.client.name, getString(R.string.Client));
        }
        if (document.hasContract()) {
            AppUtils.setHintText((TextView) findViewById(R.id.btnChooseContract), Database.lookupValue(DirectoryType.CONTRACTS, document.contract), getString(R.string.Contract));
        }
        if (document.hasPartner()) {
            AppUtils.setHintText((TextView) findViewById(R.id.btnChoosePartner), document.partner.name, getString(R.string.Partner));
            AppUtils.setHintText((TextView) findViewById(R.id.btnChooseAgreement), Database.lookupValue(DirectoryType.AGREEMENTS, document.agreement), getString(R.string.Agreement));
        }
        // Transfers label the first store as the source store.
        String storeLabel = getString(document.type == Document.DocumentType.TRANSFER ? R.string.StoreTransfer : R.string.Store);
        if (document.hasStore()) {
            AppUtils.setHintText((TextView) findViewById(R.id.btnChooseStore), Database.lookupValue(DirectoryType.STORES, document.store), storeLabel);
        }
        if (document.type == Document.DocumentType.TRANSFER) {
            AppUtils.setHintText((TextView) findViewById(R.id.btnChooseStoreReceiving), Database.lookupValue(DirectoryType.STORES, document.targetStore), getString(R.string.StoreReceiving));
        }
        if (!MyApplication.getAppState().getDependents(document.type).isEmpty()) {
            String baseDocument = "";
            if (!document.baseUuid.isEmpty()) {
                Document doc = Document.create(document.baseUuid, null, false);
                baseDocument = doc.isNew() ? getString(R.string.ObjectNotFound) : doc.describe(true, true, false);
            }
            AppUtils.setHintText((TextView) findViewById(R.id.btnChooseDocument), baseDocument, getString(R.string.DocumentBase));
        }
    }

    // Shows the total for types with lines. Table-line documents also show the base document's
    // sum, or 0 when there is no base.
    private void updateSums() {
        if (document.type.hasLines()) {
            ((TextView) findViewById(R.id.tvDocumentSum)).setText("∑: " + AppUtils.formatAmount(document.sum));
        }
        if (document.usesTableLines()) {
            double baseSum = 0;
            if (!document.baseUuid.isEmpty()) {
                baseSum = Document.create(document.baseUuid, null, false).sum;
            }
            ((TextView) findViewById(R.id.tvBaseSum)).setText(getString(R.string.SumOfDocumentBase_Label) + " " + AppUtils.formatAmount(baseSum));
        }
    }

    // Redraws the rows, the payment amount, the chooser labels, the comment, address and shipping
    // date, the check state, the info buttons and the sums from the current document.
    private void refreshAll() {
        refreshItems();
        if (document.usesTableLines() && !AppSettings.isMultilineCashDocument()) {
            paymentEdit.setText(AppUtils.formatAmount(document.sum));
        }
        refreshFieldButtons();
        ((TextView) findViewById(R.id.txtComment)).setText(document.comment);
        ((TextView) findViewById(R.id.txtDeliveryAddress)).setText(AppUtils.resolveName(document.address));
        ((TextView) findViewById(R.id.txtShippingDate)).setText(AppUtils.convertDateFormat(document.shippingDate, true));
        if (document.type == Document.DocumentType.CHECK) {
            CheckBox paid = findViewById(R.id.chkPunched);
            paid.setChecked(((CheckDocument) document).paid);
            if (!((CheckDocument) document).isReturn) {
                ((RadioGroup) findViewById(R.id.rgCheckType)).check(R.id.rbCheckTypeSale);
            } else {
                ((RadioGroup) findViewById(R.id.rgCheckType)).check(R.id.rbCheckTypeReturn);
            }
        }
        updateInfoButtons();
        updateSums();
    }

    // Does nothing for table-line documents. Each row gets the price for the current price type
    // and its product discount when discounts exist; a discount of 0 falls back to the document
    // discount. Each row is saved before the total is updated and the list rebuilt.
    private void resetPricesByContract() {
        if (document.usesTableLines()) return;
        String priceType = document.priceType();
        boolean showDiscount = MyApplication.getAppState().hasDiscounts();
        for (Document.DocumentLine row : document.lines) {
            row.price = document.priceFor(row.product, row.description, priceType, row.ratio);
            row.discount = showDiscount ? row.product.getDiscount(document.client, document.partner) : 0;
            if (row.discount == 0) row.discount = document.discount();
            row.save();
        }
        document.updateSum();
        refreshItems();
        if (AppSettings.showHints) {
            AppUtils.showLongInfoToast(getString(R.string.ResetPricesByContract), true);
        }
    }

    // Confirmation answers, dispatched by the tag given to each OkCancelDialogFragment.
    @Override
    public void onYes(String tag) {
        switch (tag) {
            case "delete_document":
                ArrayList<Document> connections = document.linkedDocuments(null);
                // A document with linked documents can't be deleted; the popup lists each one.
                if (!connections.isEmpty()) {
                    StringBuilder message = new StringBuilder(getString(R.string.RemovalImpossibleDependentDocuments));
                    for (Document obj : connections) {
                        message.append("\n").append(obj.describe(true, true, true));
                    }
                    AppUtils.showPopup(this, "", message.toString(), null);
                } else {
                    if (document.delete()) {
                        // The deleted document is replaced by a new one of the same type before
                        // finish, so the lifecycle handlers that follow work on that instance.
                        document = Document.createOfType(document.type);
                        finish();
                    } else {
                        AppUtils.showWarning(getString(R.string.ErrorDeleteDocument), true);
                    }
                }
                break;
            case "delete_row":
                if (pendingRow != null) {
                    pendingRow.delete();
                    refreshItems();
                    updateButtons();
                    pendingRow = null;
                }
                break;
            case "copy_document":
                // Document.validationError decides whether copying may go on; a non-empty message
                // stops it.
                String error = Document.validationError(this);
                if (!error.isEmpty()) {
                    AppUtils.showInfoDialog(this, error, null);
                } else {
                    finish();
                    Document.openEditor(this, document.type, document.getUuid(), null, null);
                }
                break;
            case "reset_prices_by_contract":
                resetPricesByContract();
                break;
        }
    }

    // Click handler for the layout buttons. Tags are checked first (choose_, clear_, info_), then
    // view ids. Choosing or clearing is refused when the document can't be saved.
    public void btnClick(View view) {
        String tag = (view.getTag() != null) ? view.getTag().toString() : "";
        if ((tag.indexOf("choose_") == 0 || tag.indexOf("clear_") == 0) && !document.canSave(true)) {
            return;
        }
        if (tag.equals(ReportFilter.ChooserType.STORE.tag)) {
            // The store directory opens at the parent group of the current store.
            DirectoryState.start(this, DirectoryType.STORES, null, new DocumentRecord(document.store, DirectoryType.STORES).getParent().getUuid(), storeLauncher);
        } else if (tag.equals(ReportFilter.ChooserType.SТОRЕ_RECEIVING.tag)) {
            DirectoryState.start(this, DirectoryType.STORES, null, new DocumentRecord(document.store, DirectoryType.STORES).getParent().getUuid(), storeReceivingLauncher);
        } else if (tag.equals(ReportFilter.ChooserType.CLIENT.tag)) {
            ArrayList<DirectoryState.DirectoryExtra> extras = new ArrayList<>();
            // The client picker gets the partner so it can show that partner's clients.
            extras.add(new DirectoryState.DirectoryExtra("AT.Partner", document.partner.getUuid()));
            DirectoryState.start(this, DirectoryType.CLIENTS, extras, document.client.getParent().getUuid(), clientLauncher);
        } else if (tag.equals(ReportFilter.ChooserType.CONTRACT.tag)) {
            // Picking a contract needs a client or a partner first. With neither set, the client
            // or partner chooser opens instead, and its result goes through its own launcher.
            if (document.client.hasNoUuid() && document.partner.hasNoUuid()) {
                DirectoryState.start(this, document.hasClient() && AppSettings.useClients ?
                        DirectoryType.CLIENTS : DirectoryType.PARTNERS, null, document.client.getParent().getUuid(),
                        document.hasClient() && AppSettings.useClients ? clientLauncher : partnerLauncher);
            } else {
                ArrayList<DirectoryState.DirectoryExtra> extras = new ArrayList<>();
                extras.add(new DirectoryState.DirectoryExtra("AT.Client", document.client.getUuid()));
                extras.add(new DirectoryState.DirectoryExtra("AT.Partner", document.partner.getUuid()));
                // Tells the contract picker whether this is a purchase document.
                extras.add(new DirectoryState.DirectoryExtra("AT.IsSupplier", AppUtils.isPurchaseDocument(document.type)));
                DirectoryState.start(this, DirectoryType.CONTRACTS, extras, null, contractLauncher);
            }
        } else if (tag.equals(ReportFilter.ChooserType.PARTNER.tag)) {
            DirectoryState.start(this, DirectoryType.PARTNERS, null, document.partner.getParent().getUuid(), partnerLauncher);
        } else if (tag.equals(ReportFilter.ChooserType.AGREEMENT.tag)) {
            // An agreement needs a partner, so the partner picker opens first when none is set.
            if (document.partner.hasNoUuid()) {
                DirectoryState.start(this, DirectoryType.PARTNERS, null, document.partner.getParent().getUuid(), partnerLauncher);
            } else {
                DirectoryState.start(this, DirectoryType.AGREEMENTS, null, document.partner.getUuid(), agreementLauncher);
            }
        } else if (tag.equals(ReportFilter.ChooserType.DOCUMENT.tag)) {
            // The offered base types come from this type's dependents; the choice arrives in
            // onItemChosen with "type_document_base".
            LinkedHashMap<String, String> selectionItems = new LinkedHashMap<>();
            for (Document.DocumentType type : MyApplication.getAppState().getDependents(document.type))
                selectionItems.put(type.name(), type.getName(false));
            ImportListDialog.newInstance(selectionItems, getString(R.string.TypeOfDocumentBase), "type_document_base").show(getSupportFragmentManager(), "type_document_base_dialog");
        } else if (tag.contains("clear_")) {
            // Dependent fields are cleared together: clearing the partner drops the agreement and,
            // with no client set, the contract; clearing the client drops the agreement and the
            // contract. These changes are not saved here; onPause saves a non-blank document.
            if (tag.equals("clear_" + ReportFilter.ChooserType.PARTNER.name())) {
                document.partner = new Partner();
                document.agreement = "";
                if (document.client.hasNoUuid()) document.contract = "";
            } else if (tag.equals("clear_" + ReportFilter.ChooserType.CLIENT.name())) {
                document.client = new Client();
                document.agreement = "";
                document.contract = "";
            } else if (tag.equals("clear_" + ReportFilter.ChooserType.CONTRACT.name())) {
                document.contract = "";
            } else if (tag.equals("clear_" + ReportFilter.ChooserType.AGREEMENT.name())) {
                document.agreement = "";
            } else if (tag.equals("clear_" + ReportFilter.ChooserType.DOCUMENT.name())) {
                document.baseUuid = "";
                // For table-line documents, the first line's link is reset so the amount no longer
                // points at a base.
                if (document.usesTableLines() && !document.lines.isEmpty()) {
                    document.lines.get(0).link.document = new Document();
                    document.lines.get(0).save();
                }
            } else if (tag.equals("clear_" + ReportFilter.ChooserType.STORE.name())) {
                document.store = "";
            } else if (tag.equals("clear_" + ReportFilter.ChooserType.SТОRЕ_RECEIVING.name())) {
                document.targetStore = "";
            }
            refreshFieldButtons();
            updateInfoButtons();
        } else if (tag.equals("info_" + ReportFilter.ChooserType.STORE.name())) {
            AppUtils.showStoreRemains(this, document.store);
        } else if (tag.equals("info_" + ReportFilter.ChooserType.SТОRЕ_RECEIVING.name())) {
            AppUtils.showStoreRemains(this, document.targetStore);
        } else if (tag.equals("info_" + ReportFilter.ChooserType.CLIENT.name())) {
            AppUtils.openDirectoryItem(this, DirectoryType.CLIENTS, document.client.getUuid());
        } else if (tag.equals("info_" + ReportFilter.ChooserType.CONTRACT.name())) {
            AppUtils.openDirectoryItem(this, DirectoryType.CONTRACTS, document.contract);
        } else if (tag.equals("info_" + ReportFilter.ChooserType.PARTNER.name())) {
            AppUtils.openDirectoryItem(this, DirectoryType.PARTNERS, document.partner.getUuid());
        } else if (tag.equals("info_" + ReportFilter.ChooserType.AGREEMENT.name())) {
            AppUtils.openDirectoryItem(this, DirectoryType.AGREEMENTS, document.agreement);
        } else if (tag.equals("info_" + ReportFilter.ChooserType.DOCUMENT.name())) {
            // The info button opens the base document only if its uuid still loads.
            Document base = Document.create(document.baseUuid, null, false);
            if (base.isNew()) {
                AppUtils.showWarning(getString(R.string.CantGetDocumentById), true);
            } else {
                Document.openByUuid(this, base.type, base.getUuid());
            }
        } else if (view.getId() == R.id.btnAddRow) {
            if (!document.canSave(true)) return;
            openProductPicker();
        } else if (view.getId() == R.id.btnBoxes) {
            // Switches between box and product rows and rebuilds buttons and list.
            isBox = !isBox;
            if (AppSettings.showHints) {
                AppUtils.showInfoToast(getString(R.string.table) + " \"" + getString(isBox ? R.string.Boxes : R.string.Products2) + "\"", false);
            }
            updateButtons();
            refreshItems();
        } else if (view.getId() == R.id.btnScrollUp) {
            AppUtils.scrollListToEdge(itemsList, true);
        } else if (view.getId() == R.id.btnScrollDown) {
            AppUtils.scrollListToEdge(itemsList, false);
        } else if (view.getId() == R.id.btnComment) {
            // When AppUtils.isOwnDevice() is true and a USB or universal hard scanner is
            // configured, this button simulates a scan instead of editing the comment.
            if (AppUtils.isOwnDevice() && (AppSettings.scannerType == AppSettings.ScannerType.USB_HID
                    || AppSettings.scannerType == AppSettings.ScannerType.HARD_UNIVERSAL)) {
                AppUtils.simulateScanner(this, AppSettings.scannerType);
            } else {
                if (!document.canSave(true)) return;
                InputDialogFragment.newInstance(getString(R.string.Comment), "", InputType.TYPE_CLASS_TEXT,
                        document.comment, "comment").show(getSupportFragmentManager(), "");
            }
        } else if (view.getId() == R.id.btnScanner) {
            onScannerButton();
        } else if (view.getId() == R.id.btnAddresses) {
            if (!document.canSave(true)) return;
            openAddressPicker();
        } else if (view.getId() == R.id.btnProperties) {
            // Properties and categories are addressed by the document path, so a new document is
            // saved first; the screen is read-only when the document can't be saved.
            if (document.isNew()) document.save();
            Intent intent = new Intent(this, ChoosePropertiesActivity.class);
            intent.putExtra("AT.ExtraUuid", document.getPath());
            intent.putExtra("AT.ReadOnly", !document.canSave(false));
            startActivity(intent);
        } else if (view.getId() == R.id.btnCategories) {
            if (document.isNew()) document.save();
            Intent intent = new Intent(this, ChooseCategoriesActivity.class);
            intent.putExtra("AT.ExtraUuid", document.getPath());
            intent.putExtra("AT.ReadOnly", !document.canSave(false));
            startActivity(intent);
        } else if (view.getId() == R.id.btnRecommendedProducts) {
            if (!document.canSave(true)) return;
            addRecommendedProducts();
        } else if (view.getId() == R.id.btnDocumentDate) {
            // The chosen date comes back through onDatePicked with the tag "document_date".
            if (!document.canSave(true)) return;
            if (AppSettings.showHints) {
                Toast.makeText(this, getString(R.string.DocumentDate), Toast.LENGTH_SHORT).show();
            }
            DatePickerFragment.newInstance(AppUtils.parseDateToCalendar(document.date, AppUtils.DayBoundary.Udefined),
                    "document_date").show(getSupportFragmentManager(), "date_picker");
        } else if (view.getId() == R.id.btnShippingDate) {
            if (!document.canSave(true)) return;
            if (AppSettings.showHints) {
                Toast.makeText(this, getString(R.string.ShippingDate), Toast.LENGTH_SHORT).show();
            }
            DatePickerFragment.newInstance(AppUtils.parseDateToCalendar(document.shippingDate, AppUtils.DayBoundary.Udefined),
                    "document_shipping_date").show(getSupportFragmentManager(), "date_picker");
        } else if (view.getId() == R.id.btnPunchCheck) {
            // Checks with no lines do nothing. A nonzero lineCount shows the "already checked"
            // warning; otherwise the check is saved and sent to the punch screen, whose result
            // reaches onPunchCheckResult.
            if (!document.lines.isEmpty()) {
                if (((CheckDocument) document).lineCount != 0) {
                    AppUtils.showWarning(getString(R.string.ThisDocumentHasAlreadyBeenChecked), false);
                } else {
                    document.save();
                    Intent intent = new Intent(this, PunchCheckActivity.class);
                    intent.putExtra("AT.Document", document.getUuid());
                    punchCheckLauncher.launch(intent);
                }
            }
        } else if (view.getId() == R.id.btnDiscount) {
            if (!document.canSave(true)) return;
            // A signed decimal discount is asked for; onInputConfirmed applies it to every row.
            InputDialogFragment.newInstance(getString(R.string.Discount), "", InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, "", "discount").show(getSupportFragmentManager(), "");
        } else if (view.getId() == R.id.btnCreateDocumentOnBase) {
            // Creating a document from this one needs a non-blank document; the chosen type
            // arrives in onItemChosen with "type_new_document".
            if (document.isBlank()) {
                AppUtils.showWarning(getString(R.string.TheDocumentMustNotBeEmpty), false);
            } else {
                ImportListDialog.newInstance(Document.typeLabels(document), getString(R.string.TypeOfDocumentBeingCreated), "type_new_document")
                        .show(getSupportFragmentManager(), "type_new_document_dialog");
            }
        } else if (view.getId() == R.id.btnCopyDocument) {
            if (document.isBlank()) {
                AppUtils.showWarning(getString(R.string.TheDocumentMustNotBeEmpty), false);
            } else {
                String message = getString(R.string.Question_CopyDocument);
                OkCancelDialogFragment.newInstance("", message, "copy_document").show(getSupportFragmentManager(), "copy_document_dialog");
            }
        } else if (view.getId() == R.id.btnReports) {
            // Order and sales reports are always offered, calculations only for sales and orders,
            // and then any reports registered for this document table.
            LinkedHashMap<String, String> reports = new LinkedHashMap<>();
            reports.put(Report.ReportType.ORDERS.name(), Report.ReportType.ORDERS.getTitle(0, true));
            reports.put(Report.ReportType.SALES.name(), Report.ReportType.SALES.getTitle(0, true));
            if (document.type == Document.DocumentType.SALE || document.type == Document.DocumentType.ORDER) {
                reports.put(Report.ReportType.Calculations.name(), Report.ReportType.Calculations.getTitle(0, true));
            }
            reports.putAll(Report.findReportsByPage(document.type.getTableName()));
            ImportListDialog.newInstance(reports, getString(R.string.Reports), "reports").show(getSupportFragmentManager(), "reports_dialog");
        } else if (view.getId() == R.id.btnPrint) {
            // A single print form opens at once; several open a chooser whose choice arrives as
            // "print_forms".
            if (printForms.size() == 1) {
                Intent intent = new Intent(this, PrintActivity.class);
                intent.putExtra("AT.ExtraUuid", document.getPath());
                intent.putExtra("AT.PrintFormId", printForms.keySet().iterator().next());
                startActivity(intent);
            } else {
                ImportListDialog.newInstance(printForms, getString(R.string.PrintForms), "print_forms")
                        .show(getSupportFragmentManager(), "print_forms_dialog");
            }
        } else if (view.getId() == R.id.btnDependence) {
            Intent intent = new Intent(this, ReportsActivity.class);
            intent.putExtra("AT.ReportType", Report.ReportType.DEPENDENCE.name());
            intent.putExtra("AT.Document", document.getUuid());
            intent.putExtra("AT.RunReportOnOpen", true);
            startActivity(intent);
        } else if (view.getId() == R.id.btnAddVisitMarker) {
            // A visit is saved only when the position check returns no error message.
            String positionError = TrackerManager.checkPositionError();
            if (!positionError.isEmpty()) {
                AppUtils.showWarning(positionError, true);
            } else if (TrackerManager.saveVisit(GPSTracker.TrackingMode.FOREGROUND)) {
                AppUtils.showInfoToast(getString(R.string.CurrentPositionSavedSuccessfully), true);
            }
        } else if (view.getId() == R.id.btnMap) {
            openMap();
        } else if (view.getId() == R.id.btnDeleteDocument) {
            // A new document has nothing stored to delete, so the screen just closes.
            if (!document.isNew()) {
                OkCancelDialogFragment.newInstance("", getString(R.string.Question_DeleteDocument), "delete_document").show(getSupportFragmentManager(), "delete_document_dialog");
            } else {
                finish();
            }
        } else if (view.getId() == R.id.btnSettings) {
            startActivity(new Intent(this, PrefsActivity.class));
        } else if (view.getId() == R.id.btnHelp) {
            AppUtils.openHelp(this, "", "");
        } else if (view.getId() == R.id.tvHeadFieldsOnOff) {
            // Shows or hides the header fields and flips the label to the opposite action.
            headFieldsVisible = !headFieldsVisible;
            if (headFieldsVisible) {
                ((TextView) findViewById(R.id.tvHeadFieldsOnOff)).setText(R.string.HeadFieldsOff);
                findViewById(R.id.llHeadFields).setVisibility(View.VISIBLE);
            } else {
                ((TextView) findViewById(R.id.tvHeadFieldsOnOff)).setText(R.string.HeadFieldsOn);
                findViewById(R.id.llHeadFields).setVisibility(View.GONE);
            }
        } else if (view.getId() == R.id.chkPunched) {
            ((CheckDocument) document).paid = ((CheckBox) view).isChecked();
        } else if (view.getId() == R.id.rbCheckTypeSale) {
            ((CheckDocument) document).isReturn = false;
        } else if (view.getId() == R.id.rbCheckTypeReturn) {
            ((CheckDocument) document).isReturn = true;
        }
    }

    // Tags match those given to the date pickers in btnClick. A shipping date redraws everything
    // and the buttons, because its text is shown only when set; a document date changes only the
    // title.
    @Override
    public void onDatePicked(Calendar newDate, String tag) {
        switch (tag) {
            case "document_shipping_date":
                document.shippingDate = AppUtils.formatCalendar(newDate);
                document.save();
                refreshAll();
                updateButtons();
                break;
            case "document_date":
                document.date = AppUtils.formatCalendar(newDate);
                document.save();
                updateTitle();
                break;
        }
    }

    // Text and number answers, by tag. Comment and address are saved at once and the buttons
    // redrawn, since their visibility depends on the text being non-empty.
    @Override
    public void onInputConfirmed(String result, String tag) {
        switch (tag) {
            case "comment":
                document.comment = result;
                ((TextView) findViewById(R.id.txtComment)).setText(document.comment);
                document.save();
                updateButtons();
                break;
            case "delivery_address":
                document.address = result;
                document.save();
                refreshAll();
                updateButtons();
                break;
            case "discount":
                double discount = AppUtils.parseLocalizedDouble(result);
                // Discounts above 99.99 are ignored without a message: 100 is rejected and 99.99
                // applied. Negative values pass, since the input allows a sign.
                if (discount <= 99.99) {
                    document.setAllDiscounts(discount);
                    refreshItems();
                }
                break;
        }
    }

    @Override
    public void onNo(String tag) {
    }

    // With coordinates, the resolved address is shown and the map opens at "lat,lng". Without
    // them, any geocoding errors are shown together in a popup.
    @Override
    public void onGeocoded(LatLng coords, String address, ArrayList<String> errors) {
        if (!AppUtils.isEmptyLatLng(coords)) {
            TrackerManager.LocationState.resolveAddress(coords);
            Intent intent = new Intent(this, MapActivity.class);
            intent.putExtra("AT.PointOnMap", coords.latitude + "," + coords.longitude);
            if (!address.isEmpty())
                AppUtils.showLongInfoToast(address, true);
            startActivity(intent);
        } else if (!errors.isEmpty()) {
            AppUtils.showPopup(this, "", AppUtils.joinLines(errors), null);
        }
    }

    // Finds the views, then reads the properties from the saved state first and from the intent
    // otherwise. A null result leaves a blank document and returns before the launchers, the item
    // click handler and the context menu are set up.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document);
        AppUtils.hideActionBar(this);
        usbScanHandler = new BarcodeScanDetector(this);
        itemsList = (ListView) findViewById(R.id.lvItems);
        scrollUpButton = findViewById(R.id.btnScrollUp);
        scrollDownButton = findViewById(R.id.btnScrollDown);
        AppUtils.setListDivider(itemsList);
        paymentEdit = findViewById(R.id.txtPayment);
        hardScanEdit = findViewById(R.id.txtHardScaner);
        Document.DocumentProperties props = null;
        if (savedInstanceState != null) {
            wasResume = savedInstanceState.getBoolean("wasResume");
            isBox = savedInstanceState.getBoolean("is_box");
            // From Android 13 the typed getSerializable overloads are used; older versions cast
            // the result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                props = savedInstanceState.getSerializable("AT.DocumentProperties", Document.DocumentProperties.class);
            } else {
                props = (Document.DocumentProperties) savedInstanceState.getSerializable("AT.DocumentProperties");
            }
        } else if (IntentExtras.hasExtra(getIntent(), "AT.DocumentProperties")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                props = getIntent().getSerializableExtra("AT.DocumentProperties", Document.DocumentProperties.class);
            } else {
                props = (Document.DocumentProperties) getIntent().getSerializableExtra("AT.DocumentProperties");
            }
        }
        if (props == null) {
            document = new Document();
            AppUtils.showWarning("Document properties is null!", true);
            return;
        } else {
            loadDocument(props);
            registerLaunchers();
        }
        itemsList.setOnItemClickListener(this::onItemClick);
        registerForContextMenu(itemsList);
        // The payment watcher is attached only outside multiline cash mode, matching the payment
        // field's visibility.
        if (!AppSettings.isMultilineCashDocument()) {
            paymentEdit.addTextChangedListener(amountWatcher);
        }
    }

    // The long press acts at once instead of adding menu entries, and sets skipItemClick to
    // swallow the click that follows. An index outside document.lines leaves row null and shows a
    // warning.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        skipItemClick = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Document.DocumentLine row = null;
        try {
            row = document.lines.get(info.position);
        } catch (Exception e) {
            // ignore
        }
        if (row == null) {
            AppUtils.showWarning("Row is null!", true);
        } else if (document.type == Document.DocumentType.VISIT_PLAN) {
            operationClientUuid = row.link.client.getUuid();
            LinkedHashMap<String, String> selectionItems = new LinkedHashMap<>();
            for (Document.DocumentType type : Document.allTypes()) {
                if (AppUtils.isStockDocument(type) && AppUtils.isDocumentVisible(type))
                    selectionItems.put(type.name(), type.getName(false));
            }
            ImportListDialog.newInstance(selectionItems, getString(R.string.Operations), "operation_client").show(getSupportFragmentManager(), "operation_client_dialog");
        } else if (document.usesTableLines()) {
            // Table-line rows open their linked document; product rows open the product card.
            if (!row.link.document.isBlank()) Document.openByUuid(this, null, row.link.document.getUuid());
        } else {
            AppUtils.openDirectoryItem(this, DirectoryType.PRODUCTS, row.product.getUuid());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.currentItemId = "";
        // A GPS point is recorded when GPS is licensed and a stored document differs from the
        // snapshot taken at load.
        if (AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.GPS) && !document.isNew() && !document.equals(savedDocument)) {
            GPSTracker.saveDocumentPoint(document, GPSTracker.TrackingMode.FOREGROUND);
        }
        // Stops the polling thread so it can't touch the views after destruction.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
        }
        usbScanHandler.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In USB HID mode each key's display label is passed to the scan detector, and the key
        // still reaches the default handling.
        if (AppSettings.scannerType == AppSettings.ScannerType.USB_HID && usbScanHandler != null) {
            usbScanHandler.addDigit(event.getDisplayLabel());
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    // Saves a non-blank document and shows a warning if the save fails. The row count is kept for
    // onResume, and other screens are flagged for refresh when the document changed or a base list
    // was opened.
    @Override
    public void onPause() {
        super.onPause();
        if (!document.isBlank()) {
            Document.Result res = document.save();
            if (!res.ok && !TextUtils.isEmpty(res.message)) {
                AppUtils.showWarning(res.message, true);
            }
        }
        lastItemCount = itemsList.getCount();
        if (refreshOnPause || !document.equals(savedDocument))
            MyApplication.pendingRefresh = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored document is reloaded so that rows and fields changed by the editor and picker
        // screens are shown.
        if (!document.isNew()) document = Document.create(document.getUuid(), document.type, true);
        updateTitle();
        refreshAll();
        MyApplication.currentItemId = document.getUuid();
        // Box mode is dropped when document totals have been turned off meanwhile.
        if (isBox && !AppSettings.useDocumentTotal) {
            isBox = false;
            refreshItems();
        }
        updateButtons();
        // New orders can start scanning on their first resume only, when the UseDocumentScan
        // preference is on.
        if (!wasResume && document.isNew() && document.type == Document.DocumentType.ORDER && AppSettings.getBooleanPref("UseDocumentScan", false)) {
            startScan();
        }
        // When rows were added elsewhere, the list jumps to the last one; for example, 5 rows at
        // pause and 6 now selects index 5.
        if (wasResume && itemsList.getCount() > lastItemCount) {
            itemsList.setSelectionFromTop(itemsList.getCount() - 1, 0);
        }
        wasResume = true;
        MyApplication.lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("wasResume", wasResume);
        outState.putBoolean("is_box", isBox);
        // Only a stored document is written back, as isCreate false with its type and uuid, so
        // onCreate reopens it from the database.
        if (!document.isNew()) {
            Document.DocumentProperties props = new Document.DocumentProperties();
            props.isCreate = false;
            props.type = document.type;
            props.uuid = document.getUuid();
            outState.putSerializable("AT.DocumentProperties", props);
        }
    }

    // List choices, dispatched by the tag given to each ImportListDialog.
    @Override
    public void onItemChosen(String item, String tag) {
        switch (tag) {
            case "type_document_base":
                // The chosen base list opens through documentLauncher, so its result reaches
                // onDocumentResult.
                Document.openList(this, Document.parseType(item), documentLauncher, document.client.getUuid());
                refreshOnPause = true;
                break;
            case "type_new_document":
                // Saved before the editor opens, so the new document is built from the stored
                // version of this one.
                document.save();
                Document.openEditor(this, Document.parseType(item), null, document, null);
                finish();
                break;
            case "print_forms":
                Intent intent1 = new Intent(this, PrintActivity.class);
                intent1.putExtra("AT.ExtraUuid", document.getPath());
                intent1.putExtra("AT.PrintFormId", item);
                startActivity(intent1);
                break;
            case "reports":
                // Names of built-in types parse directly; any other entry must be a numeric
                // universal report id, and 0 or a non-number shows an error.
                Report.ReportType type = Report.parseType(item);
                int universalId = 0;
                if (type == Report.ReportType.UNDEFINED) {
                    universalId = AppUtils.parseIntOr(item, 0);
                    if (universalId == 0) {
                        AppUtils.showWarning("Error getting report type!", true);
                        return;
                    } else
                        type = Report.ReportType.UNIVERSAL;
                }
                Intent intent = new Intent(this, ReportsActivity.class);
                intent.putExtra("AT.ReportType", type.name());
                intent.putExtra("AT.UniversalReportId", universalId);
                intent.putExtra("AT.RunReportOnOpen", true);
                if (type == Report.ReportType.ORDERS || type == Report.ReportType.SALES) {
                    intent.putExtra("AT.Client", document.client.getUuid());
                } else if (type == Report.ReportType.Calculations) {
                    intent.putExtra("AT.Document", document.getUuid());
                } else if (type == Report.ReportType.UNIVERSAL) {
                    // Universal reports get only the extras their parameter clause mentions; for
                    // example, a clause with "client" and "store" receives AT.Client and AT.Store.
                    String clause = Report.getParams(universalId, document.type.getTableName());
                    if (AppUtils.containsWord(clause, "client", false))
                        intent.putExtra("AT.Client", document.client.getUuid());
                    if (AppUtils.containsWord(clause, "partner", false))
                        intent.putExtra("AT.Partner", document.partner.getUuid());
                    if (AppUtils.containsWord(clause, "store", false))
                        intent.putExtra("AT.Store", document.store);
                    if (AppUtils.containsWord(clause, "document", false))
                        intent.putExtra("AT.Document", document.getUuid());
                }
                startActivity(intent);
                break;
            case "operation_client":
                Document.DocumentType type2 = Document.parseType(item);
                // An operation type that parses creates that document for the long-pressed client.
                if (type2 != Document.DocumentType.UNDEFINED) {
                    ArrayList<Document.DocumentItemRef> items = new ArrayList<>();
                    items.add(new Document.DocumentItemRef(DirectoryType.CLIENTS, operationClientUuid));
                    Document.openEditor(this, type2, null, null, items);
                }
                break;
        }
    }

    // Saves a new document first, then resolves the code. Products are added through the product
    // dialog or directly, depending on the setting; a client code sets the client and refreshes
    // the header. Codes of other found types only rebuild the list.
    protected void onScanCode(String scancode) {
        if (document.isNew()) document.save();
        BarcodeScanDetector.ScanResult result = new BarcodeScanDetector.ScanResult(scancode);
        if (!result.found) {
            AppUtils.showWarning(getString(R.string.Scancode) + " '" + result.scancode + "' " + getString(R.string.Word_NotFound), true);
        } else {
            if (result.type == DirectoryType.PRODUCTS) {
                if (AppSettings.displayDialogWhenScanning) {
                    Intent intent = new Intent(this, ChooseProductActivity.class);
                    intent.putExtra("AT.Document", document.getUuid());
                    intent.putExtra("AT.DocumentType", document.type.name());
                    intent.putExtra("AT.Scancode", result);
                    intent.putExtra("AT.IsBox", isBox);
                    startActivity(intent);
                } else {
                    document.addProduct((Product) result.toRecord(), result.description, result.unit, isBox);
                    refreshItems();
                    updateButtons();
                }
                return;
            } else if (result.type == DirectoryType.CLIENTS) {
                document.setClient(result.item);
                document.save();
                refreshFieldButtons();
                updateInfoButtons();
                updateButtons();
            }
            refreshItems();
        }
    }
}
