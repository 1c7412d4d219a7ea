/*
 * Edits one ReportFilter shared through FilterCache under the key passed in the "AT.FilterKey"
 * extra. onCreate gets or creates that filter, registers the picker launchers, builds the chooser
 * rows with updateVisibility and fills them with refreshViews. btnClick routes each tap by view
 * tag or id: it opens a directory, document or date picker, clears a value or copies a checkbox
 * flag. The picker and date callbacks write into the filter and call refreshViews again. On OK,
 * readControls copies typed text and checkbox states into the filter before saveAndReturn hands
 * the key back.
 */
package ua.calvemex.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;

import app.base.FilterCache;
import app.base.IntentExtras;

/**
 * Screen for editing a ReportFilter taken from FilterCache by the "AT.FilterKey" extra; a new
 * ReportFilter is put there when the cache has none for that key. On OK the same key is handed back so
 * the caller can read the edited filter from the cache.
 */
public class FilterActivity extends AppCompatActivity implements OkCancelDialogFragment.OkCancelDialogListener, DatePickerFragment.DatePickedListener {

    /**
     * The filter being edited, set in onCreate before any other method runs; every handler reads
     * and writes it directly.
     */
    private ReportFilter filter;
    /**
     * Cache key taken from the launching intent; it is returned unchanged in the OK result so the
     * caller can find the same filter.
     */
    private String filterKey;

    /**
     * One launcher per picker-backed filter type, filled by registerPickers. openDirectory and
     * openDocuments look a launcher up by type, so a type must be registered here before it is
     * opened.
     */
    private final EnumMap<FilterValue.FilterType, ActivityResultLauncher<Intent>> pickerLaunchers = new EnumMap<>(FilterValue.FilterType.class);

    /**
     * Called from onCreate, because AndroidX requires registerForActivityResult to run before the
     * activity is started. The document picker returns its choice under "AT.Document"; all five
     * directory pickers use "AT.Item".
     */
    private void registerPickers() {
        registerPicker(FilterValue.FilterType.COMPANY, "AT.Item");
        registerPicker(FilterValue.FilterType.CLIENT, "AT.Item");
        registerPicker(FilterValue.FilterType.PARTNER, "AT.Item");
        registerPicker(FilterValue.FilterType.PRODUCT, "AT.Item");
        registerPicker(FilterValue.FilterType.STORE, "AT.Item");
        registerPicker(FilterValue.FilterType.DOCUMENT, "AT.Document");
    }

    /**
     * Shared result handler for every picker. Only RESULT_OK changes anything: the string extra
     * under extraKey becomes the condition for that type, and the views are redrawn. A cancelled
     * picker leaves the filter untouched.
     */
    private void onPickerResult(FilterValue.FilterType type, String extraKey, ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            filter.setCondition(type, IntentExtras.getStringExtra(result.getData(), extraKey));
            refreshViews();
        }
    }

    /**
     * Opens DirectoryActivity in selection mode at the folder that holds the current choice. The
     * stored string is wrapped in a DocumentRecord of the folder type, and its parent's uuid is
     * passed as the starting folder. Each caller in btnClick passes true for allowChooseFolder.
     */
    private void openDirectory(FilterValue.FilterType type, DirectoryState.DirectoryType folderType, boolean allowChooseFolder) {
        Intent intent = new Intent(this, DirectoryActivity.class);
        intent.putExtra("AT.DirectoryType", folderType.name());
        intent.putExtra("AT.CurrentParent", new DocumentRecord(filter.getStringValue(type), folderType).getParent().getUuid());
        intent.putExtra("AT.IsSelectionMode", true);
        intent.putExtra("AT.AllowChooseFolder", allowChooseFolder);
        pickerLaunchers.get(type).launch(intent);
    }

    /**
     * The document picker is always opened on sale documents. Its result comes back through the
     * DOCUMENT launcher and is read from the "AT.Document" extra.
     */
    private void openDocuments() {
        Document.DocumentType type = Document.DocumentType.SALE;
        Intent intent = new Intent(this, DocsActivity.class);
        intent.putExtra("AT.DocumentType", type.name());
        intent.putExtra("AT.IsSelectionMode", true);
        pickerLaunchers.get(FilterValue.FilterType.DOCUMENT).launch(intent);
    }

    /**
     * The lambda captures type and extraKey, so one callback method serves every picker without a
     * switch on the request.
     */
    private void registerPicker(FilterValue.FilterType type, String extraKey) {
        ActivityResultLauncher<Intent> launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onPickerResult(type, extraKey, result)
        );
        pickerLaunchers.put(type, launcher);
    }

    /**
     * readControls runs first so text still sitting in the edit fields reaches the filter before
     * the key is returned. The result intent carries only the key, not the filter.
     */
    private void saveAndReturn() {
        readControls();
        MyApplication.pendingRefresh = true;
        Intent data = new Intent();
        data.putExtra("AT.FilterKey", filterKey);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Pushes the filter's state into the views. Stored ids are turned into display names with
     * Database.lookupValue and shown as hint text under each chooser's title. Every callback that
     * changes the filter calls this method afterwards.
     */
    private void refreshViews() {
        String value;
        value = Database.lookupValue(DirectoryState.DirectoryType.COMPANIES, filter.getStringValue(FilterValue.FilterType.COMPANY));
        AppUtils.setHintText(findViewById(R.id.btnChooseCompany), value, getString(R.string.Company));

        value = Database.lookupValue(DirectoryState.DirectoryType.STORES, filter.getStringValue(FilterValue.FilterType.STORE));
        AppUtils.setHintText(findViewById(R.id.btnChooseStore), value, getString(R.string.Store));

        value = Database.lookupValue(DirectoryState.DirectoryType.CLIENTS, filter.getStringValue(FilterValue.FilterType.CLIENT));
        AppUtils.setHintText(findViewById(R.id.btnChooseClient), value, getString(R.string.ClientOrGroup));

        value = Database.lookupValue(DirectoryState.DirectoryType.PARTNERS, filter.getStringValue(FilterValue.FilterType.PARTNER));
        AppUtils.setHintText(findViewById(R.id.btnChoosePartner), value, getString(R.string.PartnerOrGroup));

        value = Database.lookupValue(DirectoryState.DirectoryType.PRODUCTS, filter.getStringValue(FilterValue.FilterType.PRODUCT));
        AppUtils.setHintText(findViewById(R.id.btnChooseProduct), value, getString(R.string.ProductOrGroup));

        value = Database.lookupValue(DirectoryState.DirectoryType.STORES, filter.getStringValue(FilterValue.FilterType.STORE));
        AppUtils.setHintText(findViewById(R.id.btnChooseStore), value, getString(R.string.Store));

        // Both range dates are shown in their toDbString(true) form under their own titles.
        AppUtils.setHintText(findViewById(R.id.btnChooseDateBegin), filter.dateBegin.toDbString(true), getString(R.string.DateBegin));
        AppUtils.setHintText(findViewById(R.id.btnChooseDateEnd), filter.dateEnd.toDbString(true), getString(R.string.DateEnd));
        if (findViewById(R.id.btnChooseDocument)!=null) {
            Object obj = filter.getValue(FilterValue.FilterType.DOCUMENT);
            // A document value that is not truthy, or the blank Document that getValue gives for
            // an unset condition, shows an empty hint. Otherwise the value is a Document.
            if (!FilterValue.isTruthy(obj) || ((Document) obj).isBlank())
                AppUtils.setHintText(findViewById(R.id.btnChooseDocument), "", getString(R.string.Document));
            else {
                AppUtils.setHintText(findViewById(R.id.btnChooseDocument), ((Document) obj).describe(true, true, true), getString(R.string.Document));
            }
        }

        // The price-type spinner is selected by uuid, and only when the stored value is a
        // DocumentRecord; any other value leaves the spinner as built.
        if (filter.hasCondition(FilterValue.FilterType.PRICETYPE)){
            Object obj = filter.getValue(FilterValue.FilterType.PRICETYPE);
            if (obj instanceof DocumentRecord)
                AppUtils.selectSpinnerItem(findViewById(ReportFilter.ChooserType.PRICE_TYPE.buttonId), ((DocumentRecord) obj).getUuid());
        }

        // Each checkbox is only ever set to checked here, never unchecked. A false flag leaves
        // whatever state the checkbox already has.
        if (filter.existingProductsOnly)
            ((CheckBox) findViewById(R.id.chkExistingProductsOnly)).setChecked(filter.existingProductsOnly);

        if (filter.showRest)
            ((CheckBox) findViewById(R.id.chkShowRest)).setChecked(filter.showRest);

        if (filter.currentDeviceDocumentsOnly)
            ((CheckBox) findViewById(R.id.chkCurrentPdaDocumentsOnly)).setChecked(filter.currentDeviceDocumentsOnly);
        if (filter.documentsWithDebtOnly)
            ((CheckBox) findViewById(R.id.chkDocumentsWithDebtOnly)).setChecked(filter.documentsWithDebtOnly);

        // The hierarchy checkbox mirrors the static ReportFilter.initialized, which is shared by
        // all filters rather than held by this one.
        if (ReportFilter.initialized)
            ((CheckBox) findViewById(R.id.chkOnHierarchy)).setChecked(ReportFilter.initialized);

        if (filter.wholeWords)
            ((CheckBox) findViewById(R.id.chkWholeWords)).setChecked(filter.wholeWords);

        ((TextView) findViewById(R.id.tvCode)).setText(filter.getValue(FilterValue.FilterType.CODE).toString());
        ((TextView) findViewById(R.id.tvName)).setText(filter.getValue(FilterValue.FilterType.NAME).toString());
        ((TextView) findViewById(R.id.tvArticle)).setText(filter.getValue(FilterValue.FilterType.ARTICLE).toString());
        ((TextView) findViewById(R.id.tvScancode)).setText(filter.getValue(FilterValue.FilterType.SCANCODE).toString());
        ((TextView) findViewById(R.id.tvTelephone)).setText(filter.getValue(FilterValue.FilterType.TELEPHONE).toString());

        // Map filters also show a single date, a view-mode radio group, a GPS-only checkbox and an
        // optional agent spinner.
        if (filter.source  == ReportFilter.FilterSource.GOOGLEMAP){
            AppUtils.setHintText(findViewById(R.id.btnChooseDate), filter.dateMap.toDbString(true), getString(R.string.DateBegin));
            // An empty view mode selects "all markers". "Visits" and "Documents" select their
            // radio buttons, and any other value leaves the group unchanged.
            if (filter.getValue(FilterValue.FilterType.VIEW_MODE_MAP).toString().isEmpty())
                ((RadioButton) findViewById(R.id.rbAllMarkers)).setChecked(true);
            else{
                if (filter.getValue(FilterValue.FilterType.VIEW_MODE_MAP).toString().equals("Visits"))
                    ((RadioButton) findViewById(R.id.rbVisits)).setChecked(true);
                else if (filter.getValue(FilterValue.FilterType.VIEW_MODE_MAP).toString().equals("Documents"))
                    ((RadioButton) findViewById(R.id.rbDocuments)).setChecked(true);
            }
            if (filter.onlyGpsCoordinates)
                ((CheckBox) findViewById(R.id.chkGpsCoordinatesOnly)).setChecked(filter.onlyGpsCoordinates);

            // The agent spinner exists only when updateVisibility added it, so a missing view is
            // skipped. The spinner is then selected by the stored device string.
            if (filter.hasCondition(FilterValue.FilterType.AGENT)) {
                Spinner spinner = findViewById(ReportFilter.ChooserType.AGENT.buttonId);
                if (spinner != null) {
                    TrackerManager.findDevice(filter.getValue(FilterValue.FilterType.AGENT).toString());
                    AppUtils.selectSpinnerItem(spinner, filter.getValue(FilterValue.FilterType.AGENT).toString());
                }
            }
            // Sets the date hint again under the plain Date title, replacing the DateBegin title
            // applied above.
            AppUtils.setHintText(findViewById(R.id.btnChooseDate), filter.dateMap.toDbString(true), getString(R.string.Date));
        }

    }

    /**
     * Decides which controls exist for this filter. The code, article, scancode and telephone rows
     * are considered only when a NAME condition exists. The chooser container is emptied from
     * index 0 and rebuilt, so calling this again does not duplicate rows.
     */
    private void updateVisibility() {
        AppUtils.setVisibleOrGone(findViewById(R.id.llSearchByText), filter.hasCondition(FilterValue.FilterType.NAME));

        if (filter.hasCondition(FilterValue.FilterType.NAME)) {
            AppUtils.setVisibleOrGone(findViewById(R.id.trCode), filter.hasCondition(FilterValue.FilterType.CODE));
            AppUtils.setVisibleOrGone(findViewById(R.id.trArticle), filter.hasCondition(FilterValue.FilterType.ARTICLE));
            AppUtils.setVisibleOrGone(findViewById(R.id.trScancode), filter.hasCondition(FilterValue.FilterType.SCANCODE));
            AppUtils.setVisibleOrGone(findViewById(R.id.trTelephone), filter.hasCondition(FilterValue.FilterType.TELEPHONE));
        }
        ViewGroup vgFilters = findViewById(R.id.llChooseButtons);
        AppUtils.removeViewsFrom(vgFilters, 0);
        if (filter.hasCondition(FilterValue.FilterType.COMPANY)) {
            AppUtils.addChooserButtons(this, ReportFilter.ChooserType.COMPANY, true, false);
        }
        if (filter.hasCondition(FilterValue.FilterType.STORE)) {
            AppUtils.addChooserButtons(this, ReportFilter.ChooserType.STORE, true, false);
        }
        if (filter.hasCondition(FilterValue.FilterType.CLIENT)) {
            AppUtils.addChooserButtons(this, ReportFilter.ChooserType.CLIENT, true, false);
        }
        if (filter.hasCondition(FilterValue.FilterType.PARTNER)) {
            AppUtils.addChooserButtons(this, ReportFilter.ChooserType.PARTNER, true, false);
        }
        if (filter.hasCondition(FilterValue.FilterType.PRODUCT)) {
            AppUtils.addChooserButtons(this, ReportFilter.ChooserType.PRODUCT, true, false);
        }
        if (filter.hasCondition(FilterValue.FilterType.DOCUMENT)) {
            AppUtils.addChooserButtons(this, ReportFilter.ChooserType.DOCUMENT, true, false);
        }
        // Non-map filters with a DATE condition get a begin and end pair; map filters get the
        // single date chooser below instead.
        if (filter.hasCondition(FilterValue.FilterType.DATE) && filter.source  != ReportFilter.FilterSource.GOOGLEMAP) {
            AppUtils.addChooserButtons(this, ReportFilter.ChooserType.DATE_BEGIN, true, false);
            AppUtils.addChooserButtons(this, ReportFilter.ChooserType.DATE_END, true, false);
        }

        if (filter.source  == ReportFilter.FilterSource.GOOGLEMAP) {
            AppUtils.addChooserButtons(this, ReportFilter.ChooserType.DATE, true, false);
            if (filter.hasCondition(FilterValue.FilterType.AGENT)) {
                // Agent and price type are spinner rows built by addChooseButton, not buttons from
                // addChooserButtons.
                addChooseButton(ReportFilter.ChooserType.AGENT);
            }
        }

        if (filter.hasCondition(FilterValue.FilterType.PRICETYPE)) {
            addChooseButton(ReportFilter.ChooserType.PRICE_TYPE);
        }
        // The show-rest checkbox only applies to price-list reports.
        AppUtils.setVisibleOrGone(findViewById(R.id.chkShowRest), filter.reportType == Report.ReportType.PRICE_LIST);
        AppUtils.setVisibleOrGone(findViewById(R.id.chkCurrentPdaDocumentsOnly), (filter.hasCondition(FilterValue.FilterType.CURRENT_DEVICE_DOCUMENTS_ONLY) ));
        AppUtils.setVisibleOrGone(findViewById(R.id.chkDocumentsWithDebtOnly), (filter.hasCondition(FilterValue.FilterType.DOCUMENTS_WITH_DEBT_ONLY) ));

        AppUtils.setVisibleOrGone(findViewById(R.id.chkExistingProductsOnly), (filter.hasCondition(FilterValue.FilterType.EXISTING_PRODUCTS_ONLY) ));
        AppUtils.setVisibleOrGone(findViewById(R.id.llGps),  filter.source  == ReportFilter.FilterSource.GOOGLEMAP);

        if (filter.hasCondition(FilterValue.FilterType.EXISTING_PRODUCTS_ONLY)) {
            // When the ruleOnlyExistingGoods setting is on, the checkbox stays visible but is
            // disabled, so the user cannot change its value.
            findViewById(R.id.chkExistingProductsOnly).setEnabled(!AppSettings.RuleSettings.ruleOnlyExistingGoods);
        }
        AppUtils.setVisibleOrGone(findViewById(R.id.llGps),  filter.source  == ReportFilter.FilterSource.GOOGLEMAP);
    }

    /**
     * Only the "save_filter" confirmation is handled. The filter is read from the controls and
     * saved, then saveAndReturn reads the controls again and closes with the key.
     */
    @Override
    public void onYes(String id) {
        switch (id) {
            case "save_filter": {
                readControls();
                filter.save();
                saveAndReturn();
                break;
            }
        }
    }

    /**
     * Inflates a spinner row and appends it to the chooser container. The template spinner is
     * given the type's tag and buttonId, and the clear button gets the tag "clear_" plus the type
     * name and a fresh id. Because both template ids are replaced, a second row inflated later
     * (for example, agent then price type on a map filter) is found by the same lookups instead of
     * the first row.
     */
    public void addChooseButton(ReportFilter.ChooserType type) {
        LinearLayout vgFilters = findViewById(R.id.llChooseButtons);
        TableRow layout = (TableRow) LayoutInflater.from(this).inflate(R.layout.choose_spinner, null, false);
        vgFilters.addView(layout);

        // Finds the spinner of the row just added, since any earlier row's spinner has already had
        // its id replaced.
        Spinner spPriceType = vgFilters.findViewById(R.id.sp_template);
        spPriceType.setTag(type.tag);
        spPriceType.setId(type.buttonId);

        AppUtils.setSpinnerHint(spPriceType, "", getString(type.titleId));

        // Looked up across the whole activity; earlier clear buttons no longer carry
        // R.id.btnClear, so this finds the new one.
        View btnClear = findViewById(R.id.btnClear);
        btnClear.setTag("clear_" + type.name());
        btnClear.setId(View.generateViewId());

        if (type == ReportFilter.ChooserType.PRICE_TYPE) {
            AppUtils.fillDirectorySpinner(spPriceType, DirectoryState.DirectoryType.PRICE_TYPES, "", true, "name");
        } else if (type == ReportFilter.ChooserType.AGENT){
            // Position 0 is a blank entry, and the agent at list index i gets id i + 1, so each
            // entry's id equals its position in the adapter. For example, the second device (index
            // 1) gets id 2 and sits at position 2.
            ArrayList<ItemEntry> spinnerItems = new ArrayList<>();
            spinnerItems.add(new ItemEntry(0, "", ""));
            for (int i = 0; i < TrackerManager.agentDevices.size(); i++)
                spinnerItems.add(new ItemEntry(i + 1, TrackerManager.agentDevices.get(i).device, TrackerManager.agentDevices.get(i).name));
            spPriceType.setAdapter(new ItemSpinnerAdapter(MyApplication.getInstance(), spinnerItems));

            String agentDevice = filter.getValue(FilterValue.FilterType.AGENT).toString();
            // Selects the stored agent device, or the value from getKeyBase when no agent is
            // stored yet.
            AppUtils.selectSpinnerItem(spPriceType, TextUtils.isEmpty(agentDevice) ? AppSettings.LicenseManager.getKeyBase() : agentDevice);
        }

        // Runs once when the main thread's queue is next idle, after the spinner has been laid out
        // and selected, and sets the title hint again. Returning false removes the handler after
        // that single run.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            public boolean queueIdle() {
                AppUtils.setSpinnerHint(spPriceType, getString(type.titleId));
                return false; // не слушать сообщения дальше
            }
        });


        // Writes the spinner choice into the filter as soon as it changes. For price types the row
        // id is converted to a uuid through the directory. For agents the row id is used as the
        // adapter position, which holds because of the id numbering above.
        spPriceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (type == ReportFilter.ChooserType.PRICE_TYPE) {
                    filter.setCondition(FilterValue.FilterType.PRICETYPE, Database.getUuidById(id, DirectoryState.DirectoryType.PRICE_TYPES));
                } else if (type == ReportFilter.ChooserType.AGENT){
                    ItemEntry itemEntry = ((ItemSpinnerAdapter) spPriceType.getAdapter()).getItem((int) id);
                    if (itemEntry != null) {
                        filter.setCondition(FilterValue.FilterType.AGENT, itemEntry.name);
                    }
                }
                AppUtils.setSpinnerHint(spPriceType, getString(type.titleId));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Text conditions are copied only for types the filter has, so absent fields do not create new
     * conditions. Every checkbox is read whether or not it is visible. For map filters, the view
     * mode is taken from the tag of the checked radio button.
     */
    protected void readControls() {

        if (filter.hasCondition(FilterValue.FilterType.CODE))
            filter.setCondition(FilterValue.FilterType.CODE, ((TextView) findViewById(R.id.tvCode)).getText().toString());
        if (filter.hasCondition(FilterValue.FilterType.NAME))
            filter.setCondition(FilterValue.FilterType.NAME, ((TextView) findViewById(R.id.tvName)).getText().toString());
        if (filter.hasCondition(FilterValue.FilterType.ARTICLE))
            filter.setCondition(FilterValue.FilterType.ARTICLE, ((TextView) findViewById(R.id.tvArticle)).getText().toString());
        if (filter.hasCondition(FilterValue.FilterType.SCANCODE))
            filter.setCondition(FilterValue.FilterType.SCANCODE, ((TextView) findViewById(R.id.tvScancode)).getText().toString());
        if (filter.hasCondition(FilterValue.FilterType.TELEPHONE))
            filter.setCondition(FilterValue.FilterType.TELEPHONE, ((TextView) findViewById(R.id.tvTelephone)).getText().toString());
        filter.showRest = ((CheckBox) findViewById(R.id.chkShowRest)).isChecked();
        filter.wholeWords = ((CheckBox) findViewById(R.id.chkWholeWords)).isChecked();
        filter.existingProductsOnly = ((CheckBox) findViewById(R.id.chkExistingProductsOnly)).isChecked();
        filter.currentDeviceDocumentsOnly = ((CheckBox) findViewById(R.id.chkCurrentPdaDocumentsOnly)).isChecked();
        filter.documentsWithDebtOnly = ((CheckBox) findViewById(R.id.chkDocumentsWithDebtOnly)).isChecked();

        ReportFilter.initialized = ((CheckBox) findViewById(R.id.chkOnHierarchy)).isChecked();

        if(filter.source  == ReportFilter.FilterSource.GOOGLEMAP) {
            filter.setCondition(FilterValue.FilterType.VIEW_MODE_MAP, AppUtils.getCheckedTag((RadioGroup) findViewById(R.id.rgMapViewMode)));
            filter.onlyGpsCoordinates = ((CheckBox) findViewById(R.id.chkGpsCoordinatesOnly)).isChecked();
        }
    }

    /**
     * Chooser buttons are matched by their tag first, then the date buttons, checkboxes and dialog
     * buttons by view id. Clear buttons are recognised by the "clear_" prefix that addChooseButton
     * and the chooser rows give them.
     */
    public void btnClick(View v) {
        int c = v.getId();
        String tag = (v.getTag() != null ? v.getTag().toString() : "");
        if (tag.equals(ReportFilter.ChooserType.COMPANY.tag)) {
            openDirectory(FilterValue.FilterType.COMPANY, DirectoryState.DirectoryType.COMPANIES, true);
        } else if (tag.equals(ReportFilter.ChooserType.STORE.tag)) {
            openDirectory(FilterValue.FilterType.STORE, DirectoryState.DirectoryType.STORES, true);
        } else if (tag.equals(ReportFilter.ChooserType.CLIENT.tag)) {
            openDirectory(FilterValue.FilterType.CLIENT, DirectoryState.DirectoryType.CLIENTS, true);
        } else if (tag.equals(ReportFilter.ChooserType.PARTNER.tag)) {
            openDirectory(FilterValue.FilterType.PARTNER, DirectoryState.DirectoryType.PARTNERS, true);
        } else if (tag.equals(ReportFilter.ChooserType.PRODUCT.tag)) {
            openDirectory(FilterValue.FilterType.PRODUCT, DirectoryState.DirectoryType.PRODUCTS, true);
        } else if (tag.equals(ReportFilter.ChooserType.DOCUMENT.tag)) {
            openDocuments();
        } else if (c == R.id.btnChooseDateBegin) {
            // The filter's own date is used when it is set; otherwise the picker opens at the
            // start of today. The end and map dates are handled the same way.
            Calendar dateBegin = !filter.dateBegin.isUnset() ? ReportFilter.DateBound.getCalendar(filter.dateBegin) : AppUtils.calculatePeriodBoundary(Calendar.getInstance(), MyApplication.DateRange.BeginOfDay);
            DatePickerFragment.newInstance(dateBegin, "date_begin").show(getSupportFragmentManager(), "");
        } else if (c == R.id.btnChooseDateEnd) {
            // The end date uses getCalendarCopy, while begin and map dates go through
            // DateBound.getCalendar. With no end date set, the picker defaults to the end of
            // today.
            Calendar dateEnd = !filter.dateEnd.isUnset() ? filter.dateEnd.getCalendarCopy() : AppUtils.calculatePeriodBoundary(Calendar.getInstance(), MyApplication.DateRange.EndOfDay);
            DatePickerFragment.newInstance(dateEnd, "date_end").show(getSupportFragmentManager(), "");
        } else if (tag.equals(ReportFilter.ChooserType.DATE.tag)) {
            Calendar dateEnd = !filter.dateMap.isUnset() ? ReportFilter.DateBound.getCalendar(filter.dateMap) : AppUtils.calculatePeriodBoundary(Calendar.getInstance(), MyApplication.DateRange.EndOfDay);
            DatePickerFragment.newInstance(dateEnd, "date").show(getSupportFragmentManager(), "");
        } else if (tag.contains("clear_")) {
            if (tag.equals("clear_" + ReportFilter.ChooserType.COMPANY.name())) {
                filter.setValue(new DocumentRecord(DirectoryState.DirectoryType.COMPANIES));
            } else if (tag.equals("clear_" + ReportFilter.ChooserType.PRODUCT.name())) {
                filter.setValue(new DocumentRecord(DirectoryState.DirectoryType.PRODUCTS));
            } else if (tag.equals("clear_" + ReportFilter.ChooserType.STORE.name())) {
                filter.setValue(new DocumentRecord(DirectoryState.DirectoryType.STORES));
            } else if (tag.equals("clear_" + ReportFilter.ChooserType.CLIENT.name())) {
                filter.setValue(new DocumentRecord(DirectoryState.DirectoryType.CLIENTS));
            } else if (tag.equals("clear_" + ReportFilter.ChooserType.PARTNER.name())) {
                filter.setValue(new DocumentRecord(DirectoryState.DirectoryType.PARTNERS));
            } else if (tag.equals("clear_" + ReportFilter.ChooserType.DOCUMENT.name())) {
                filter.setCondition(FilterValue.FilterType.DOCUMENT, "");
            } else if (tag.equals("clear_" + ReportFilter.ChooserType.PRICE_TYPE.name())) {
                filter.setValue(new DocumentRecord(DirectoryState.DirectoryType.PRICE_TYPES));
                // The spinner is blanked explicitly so that it shows only its title after the
                // value is cleared.
                AppUtils.setSpinnerText(findViewById(ReportFilter.ChooserType.PRICE_TYPE.buttonId), "", getString(ReportFilter.ChooserType.PRICE_TYPE.titleId));
            } else if (tag.equals("clear_" + ReportFilter.ChooserType.AGENT.name())) {
                filter.setCondition(FilterValue.FilterType.AGENT, "");
                AppUtils.setSpinnerText(findViewById(ReportFilter.ChooserType.AGENT.buttonId), "", getString(ReportFilter.ChooserType.AGENT.titleId));
            } else if (tag.equals("clear_" + ReportFilter.ChooserType.DATE_BEGIN.name())) {
                filter.dateBegin.reset();
            } else if (tag.equals("clear_" + ReportFilter.ChooserType.DATE_END.name())) {
                filter.dateEnd.reset();
            } else if (tag.equals("clear_" + ReportFilter.ChooserType.DATE.name())) {
                filter.dateMap.reset();
            }
            refreshViews();
        } else if (c == R.id.chkWholeWords) {
            filter.wholeWords = ((CheckBox) findViewById(c)).isChecked();
        } else if (c == R.id.chkOnHierarchy) {
            ReportFilter.initialized = ((CheckBox) findViewById(c)).isChecked();
        } else if (c == R.id.chkShowRest){
            filter.showRest = ((CheckBox) findViewById(c)).isChecked();
        } else if (c == R.id.chkExistingProductsOnly) {
            filter.existingProductsOnly = ((CheckBox) findViewById(c)).isChecked();
        } else if (c == R.id.chkCurrentPdaDocumentsOnly) {
            filter.currentDeviceDocumentsOnly = ((CheckBox) findViewById(c)).isChecked();
        } else if (c == R.id.chkDocumentsWithDebtOnly) {
            filter.documentsWithDebtOnly = ((CheckBox) findViewById(c)).isChecked();
        } else if (c == R.id.chkGpsCoordinatesOnly) {
            filter.onlyGpsCoordinates = ((CheckBox) findViewById(c)).isChecked();
        }  else if (c == R.id.btnOk) {
            saveAndReturn();
        } else if (c == R.id.btnCancel) {
            // Finishes without calling setResult, so the caller receives RESULT_CANCELED and no
            // key.
            finish();
        } else if (c == R.id.btnSaveFilter) {
            // Asks for confirmation first; a yes arrives in onYes with the id "save_filter".
            OkCancelDialogFragment.newInstance("", getString(R.string.Question_SaveFilter), "save_filter").show(getSupportFragmentManager(), "save_filter_dialog");
        }
    }

    @Override
    public void onNo(String id) {
    }

    /**
     * The tag given when the picker was opened selects which date is set: "date_begin", "date_end"
     * or "date" for the map.
     */
    @Override
    public void onDatePicked(Calendar dateTime, String tag) {
        if (tag.equals("date_begin")) {
            filter.dateBegin.setCalendar(dateTime);
        } else if (tag.equals("date_end")) {
            filter.dateEnd.setCalendar(dateTime);
        } else if (tag.equals("date")) {
            filter.dateMap.setCalendar(dateTime);
        }

        // Swaps the two dates when the begin date is after the end date, so the range stays
        // ordered. For example, a begin of the 10th and an end of the 5th become the 5th to the
        // 10th. Both dates must be set.
        if (!filter.dateBegin.isUnset() && !filter.dateEnd.isUnset() && ReportFilter.DateBound.getCalendar(filter.dateBegin).compareTo(ReportFilter.DateBound.getCalendar(filter.dateEnd)) > 0) {
            // The end date is read into dt before it is overwritten, so both values survive the
            // swap.
            Calendar dt = ReportFilter.DateBound.getCalendar(filter.dateEnd);
            filter.dateEnd.setCalendar(filter.dateBegin.getCalendarCopy());
            filter.dateBegin.setCalendar(dt);
        }
        refreshViews();
    }

    /**
     * The content view must be set before any findViewById call. The filter must exist before
     * registerPickers, updateVisibility and refreshViews run, because all of them read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filter);

        Intent data = getIntent();
        filterKey = data.getStringExtra("AT.FilterKey");
        filter = FilterCache.getInstance().getFilter(filterKey);
        // With no cached filter, a default one is created and stored under the same key, so the
        // key returned on OK always resolves in the cache.
        if (filter == null) {
            filter = new ReportFilter();
            FilterCache.getInstance().putFilter(filterKey, filter);
        }

        registerPickers();
        updateVisibility();

        // For map filters, a radio change writes the view mode at once, using the button's tag; a
        // button without a tag changes nothing.
        if (filter.source  == ReportFilter.FilterSource.GOOGLEMAP) {
            ((RadioGroup) findViewById(R.id.rgMapViewMode)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    View radioButton = findViewById(checkedId);
                    if (radioButton.getTag() != null)
                        filter.setCondition(FilterValue.FilterType.VIEW_MODE_MAP, radioButton.getTag().toString());
                }
            });
        }
        refreshViews();
    }

    /**
     * The framework restores widget state after onCreate, so refreshViews runs again to show the
     * filter's values.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        refreshViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the key under the same name as the intent extra.
        outState.putString("AT.FilterKey", filterKey);
        super.onSaveInstanceState(outState);
    }
}
