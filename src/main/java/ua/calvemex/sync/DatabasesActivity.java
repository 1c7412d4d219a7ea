/*
 * Manages the local databases registered in TrackingDatabase. It lists each one with its file size
 * and lets the user add, rename, inspect, delete or activate a database. refreshDatabaseList
 * rebuilds the whole table from the `databases` registry on every resume and after every change.
 * Each row's radio button and three image buttons carry the database uuid as their tag. The
 * buttons are told apart in onClick by fixed ids: 1 for edit, 2 for statistics, 3 for delete.
 * Deletion takes two steps: onClick stores the uuid in selectedDatabase and shows a confirmation,
 * and onYes deletes the file and the registry entry. Edits and statistics open a database by
 * constructing DatabaseHelper, then close and null the static DatabaseHelper.database.
 */
package ua.calvemex.sync;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import app.base.BaseEdgeToEdgeActivity;
import ua.calvemex.sync.DirectoryState.DirectoryType;

public class DatabasesActivity extends BaseEdgeToEdgeActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, OkCancelDialogFragment.OkCancelDialogListener {

    /**
     * An empty databaseId means a new database is being added. Otherwise the dialog is pre-filled
     * with that database's alias for renaming. Both buttons call helpers that also hide the soft
     * keyboard.
     */
    private void showEditDialog(String databaseId) {
        View v = getLayoutInflater().inflate(R.layout.new_edit_database, null);
        EditText txtDatabaseName = v.findViewById(R.id.txtDatabaseName);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.Database));
        alert.setView(v);
        alert.setCancelable(true);

        if(!databaseId.isEmpty()) {
            String alias = TrackingDatabase.getDatabaseAlias(databaseId);
            txtDatabaseName.setText(alias);
        }

        alert.setNegativeButton(getString(R.string.Cancel), (dialog, whichButton) ->
        {
            onEditCancel(txtDatabaseName, dialog, whichButton);
        });

        alert.setPositiveButton("OK", (dialog, whichButton) -> {

            onEditConfirm(txtDatabaseName, databaseId, dialog, whichButton);

        });

        AlertDialog dialog = alert.create();
        Window window = dialog.getWindow();
        AppUtils.focusWithAdjustPan(window, txtDatabaseName);
        dialog.show();
    }

    private void onEditCancel(EditText txtDatabaseName, DialogInterface dialog, int whichButton) {
        AppUtils.toggleKeyboard(this, txtDatabaseName, false);
    }

    /**
     * An empty alias only shows a warning. The standard AlertDialog button still dismisses the
     * dialog, so nothing is saved.
     */
    private void onEditConfirm(EditText txtDatabaseName, String databaseId, DialogInterface dialog, int whichButton) {

        String alias = txtDatabaseName.getText().toString();
        if (alias.isEmpty()) {
            AppUtils.showWarning(getString(R.string.DBNameCannotBeBlank), false);

        } else {
            if (databaseId.isEmpty()) {
                // The registry creates the new entry and returns its id. Constructing
                // DatabaseHelper with that id and the alias prepares the database itself, and the
                // static handle is then closed and nulled so it does not stay open.
                String newDatabaseId = TrackingDatabase.saveDatabase("", alias);

                new DatabaseHelper(this, newDatabaseId, alias);

                if (DatabaseHelper.database != null) {
                    DatabaseHelper.database.close();
                }
                DatabaseHelper.database = null;
            } else {
                // Renaming updates two places: the alias in the registry, and the 'alias' property
                // in the database's own info table, which is written with a bound parameter.
                TrackingDatabase.setAlias(databaseId, alias);

                SQLiteOpenHelper databaseHelper = new DatabaseHelper(this, databaseId, "");

                String sql = "REPLACE INTO info (`property`, `value`) VALUES('alias', ?);";
                try {
                    SQLiteDatabase database = databaseHelper.getWritableDatabase();
                    database.execSQL(sql, new Object[]{alias});
                } catch (Exception e) {
                    // A failure to write the info table is only logged. The registry rename above
                    // still stands, and the list is refreshed.
                    AppUtils.logError(e.toString(), "90413828-e968-11e8-9f32-f2801f1b9fd1");
                }

                if (DatabaseHelper.database != null) {
                    DatabaseHelper.database.close();
                }
                DatabaseHelper.database = null;
            }
            refreshDatabaseList();
            AppUtils.toggleKeyboard(this, txtDatabaseName, false);
        }
    }

    @SuppressLint("ResourceType")
    private void refreshDatabaseList() {

        TableLayout tlDatabases = findViewById(R.id.tlDatabase);
        tlDatabases.removeAllViews();

        // Header row, with a 5-pixel bottom margin that separates it from the data rows.
        TableRow tableRow = new TableRow(this);
        tlDatabases.addView(tableRow);
        tableRow.setBackgroundResource(R.color.HeadTableLight);

        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 5);
        tableRow.setLayoutParams(layoutParams);

        TextView tvName = new TextView(this);
        tvName.setTextSize(16);
        tvName.setText(getString(R.string.Database) + "  ");
        tvName.setTypeface(null, Typeface.BOLD);
        tableRow.addView(tvName);

        TextView tvSize = new TextView(this);
        tvSize.setTextSize(16);
        tvSize.setText(getString(R.string.Size) + " ");
        tvSize.setTypeface(null, Typeface.BOLD);
        tableRow.addView(tvSize);

        // Data rows are sorted by alias. The active database's radio button is checked and shown
        // in bold.
        Cursor cursorFiles = TrackingDatabase.query("SELECT * FROM `databases` ORDER BY alias");
        if (cursorFiles != null) {

            int rowCounter = 0;

            try {

                while(cursorFiles.moveToNext()) {

                    String id = AppUtils.getCursorString(cursorFiles, "uuid");
                    String alias = AppUtils.getCursorString(cursorFiles, "alias");
                    boolean isActive = AppUtils.getCursorBoolean(cursorFiles, "is_active");

                    TableRow tableRow0 = new TableRow(this);
                    TableRow.LayoutParams mLayoutParams = new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.MATCH_PARENT);
                    tableRow0.setLayoutParams(mLayoutParams);
                    tableRow0.setGravity(Gravity.CENTER_VERTICAL);
                    tlDatabases.addView(tableRow0);

                    rowCounter += 1;

                    if (rowCounter % 2 == 0) {
                        tableRow0.setBackgroundResource(R.color.EvenRow);
                    }

                    RadioButton txtDatabaseName = new RadioButton(this);
                    txtDatabaseName.setTextSize(16);
                    txtDatabaseName.setTag(id);
                    txtDatabaseName.setText(alias + "  ");

                    if (isActive) {
                        txtDatabaseName.setChecked(true);
                        txtDatabaseName.setTypeface(null, Typeface.BOLD);
                    }

                    // The listener is attached after setChecked, so pre-checking the active
                    // database during the rebuild does not fire a database switch.
                    txtDatabaseName.setOnCheckedChangeListener(this);

                    tableRow0.addView(txtDatabaseName);

                    String databaseSizeStr = "";
                    // A file that cannot be sized leaves the size cell blank after logging the
                    // error.
                    try {
                        File file = AppHelper.getExistingFile(AppHelper.getDatabasesPath(), TrackingDatabase.getDatabaseFileName(id));
                        databaseSizeStr = AppUtils.formatFileSize(file);
                    } catch (Exception e) {
                        AppUtils.logError(e.toString(), "90413580-e968-11e8-9f32-f2801f1b9fd1");
                    }

                    TextView tvSize0 = new TextView(this);
                    tvSize0.setTextSize(16);
                    tvSize0.setGravity(Gravity.RIGHT);
                    tvSize0.setText(databaseSizeStr + "  ");

                    if (isActive) {
                        tvSize0.setTypeface(null, Typeface.BOLD);
                    }

                    tableRow0.addView(tvSize0);

                    ImageButton btnEdit = new ImageButton(this);
                    // The literal ids 1, 2 and 3 are what onClick dispatches on. Every row reuses
                    // the same three ids, and the row is identified by the tag instead.
                    btnEdit.setId(1);
                    btnEdit.setImageResource(R.drawable.edit_small);
                    btnEdit.setBackgroundColor(Color.TRANSPARENT);
                    btnEdit.setTag(id);
                    btnEdit.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    btnEdit.setOnClickListener(this);
                    tableRow0.addView(btnEdit);

                    // The info and clear buttons get their look from the themed context style
                    // rather than from an image set here.
                    ContextThemeWrapper buttonInfoContext = new ContextThemeWrapper(this, R.style.ButtonInfo);

                    ImageButton btnInfo = new ImageButton(buttonInfoContext);
                    btnInfo.setBackgroundColor(Color.TRANSPARENT);
                    btnInfo.setId(2);
                    btnInfo.setTag(id);
                    btnInfo.setOnClickListener(this);
                    tableRow0.addView(btnInfo);

                    ContextThemeWrapper buttonClearContext = new ContextThemeWrapper(this, R.style.ButtonClear);
                    ImageButton btnClear = new ImageButton(buttonClearContext);
                    btnClear.setBackgroundColor(Color.TRANSPARENT);
                    btnClear.setId(3);
                    btnClear.setTag(id);
                    btnClear.setOnClickListener(this);
                    tableRow0.addView(btnClear);

                    // Icons are a tenth of MyApplication.imageWidth; for example, a width of 720
                    // gives 72-pixel buttons. One layout-params object, taken from the edit
                    // button, is shared by all three buttons.
                    int iconSize = MyApplication.imageWidth / 10; ViewGroup.LayoutParams params = btnEdit.getLayoutParams();
                    params.height = iconSize;
                    params.width = iconSize;

                    btnEdit.setLayoutParams(params);
                    btnInfo.setLayoutParams(params);
                    btnClear.setLayoutParams(params);

                    // After addView the params belong to the TableRow, a LinearLayout, so the cast
                    // holds. Because the object is shared, setting the 5-pixel left margin once
                    // applies it to all three buttons.
                    LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) btnInfo.getLayoutParams();
                    buttonLayoutParams.setMargins(5, 0, 0, 0);

                    btnEdit.setLayoutParams(buttonLayoutParams);
                    btnInfo.setLayoutParams(buttonLayoutParams);
                    btnClear.setLayoutParams(buttonLayoutParams);
                }
            } finally {
                cursorFiles.close();
            }
        }
    }

    /**
     * Relies on the DatabaseHelper constructor leaving the opened database in
     * DatabaseHelper.database, and closes that handle at the end. The popup starts with the id and
     * then has one line per table, such as "- Prices: " followed by the row count formatted by
     * formatLong.
     */
    private void showDatabaseStats(String databaseId) {

        new DatabaseHelper(this, databaseId, "");

        StringBuilder databaseStats = new StringBuilder();
        databaseStats.append("Id: ").append(databaseId).append("\n");


        // Insertion order fixes the order of the popup lines. A repeated table key replaces the
        // title but keeps its first position.
        Map<String, String> tableList = new LinkedHashMap<>();

        DirectoryType[] directoryTypes = DirectoryType.values();
        for (DirectoryType directoryType : directoryTypes) {


            String sourceId = directoryType.getKey();
            String sourceName = directoryType.getTitle();

            // UNDEFINED and CURRENCIES are never counted. Partners, addresses and partner segments
            // are left out as well when partners are not in use.
            if (directoryType != DirectoryType.UNDEFINED && directoryType != DirectoryType.CURRENCIES) {
                if(!(!AppSettings.usePartners && (
                        directoryType == DirectoryType.PARTNERS ||
                        directoryType == DirectoryType.ADDRESSES ||
                        directoryType == DirectoryType.PARTNER_SEGMENTS))){

                    tableList.put(sourceId, sourceName);
                }
            }
        }

        if (AppSettings.usePartners) {
            tableList.put("partner_discounts", this.getString(R.string.PartnerDiscounts));
        }

        tableList.put("prices", this.getString(R.string.Prices));
        tableList.put("scancodes", this.getString(R.string.Scancodes));
        tableList.put("contract_prices", this.getString(R.string.ContractPrices));

        // Each document type contributes its own table, titled by the type's name.
        java.util.ArrayList<Document.DocumentType> documentTypes = Document.allTypes();
        for (Document.DocumentType type : documentTypes) {

            String sourceId = type.getTableName();
            String sourceName = type.getName(false);
            tableList.put(sourceId, sourceName);
        }

        Cursor cursor = null;

        for (Map.Entry<String, String> entry : tableList.entrySet()) {

            try {
                // A table that cannot be queried is logged, and its line is left out.
                cursor = DatabaseHelper.database.rawQuery("SELECT COUNT(*) AS count FROM `" + entry.getKey() + "`", null);
            } catch (Exception e) {
                AppUtils.logError(e.toString(), "1f96dc4e-e969-11e8-9f32-f2801f1b9fd1");
            }

            if (cursor != null) {

                try {

                    if (cursor.moveToNext()) {
                        int count = AppUtils.getCursorInt(cursor, "count");
                        databaseStats.append("\n- ").append(entry.getValue()).append(": ").append(AppUtils.formatLong(count));
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        if(DatabaseHelper.database != null) {
            DatabaseHelper.database.close();
            DatabaseHelper.database = null;
        }

        AppUtils.showPopup(this, this.getString(R.string.BaseStatistics), databaseStats.toString(), null);
    }

    private String selectedDatabase = "";

    /**
     * Only the "delete_database" tag acts here. The database file is the stored uuid plus ".db",
     * deleted through the context. The registry entry is removed afterwards and the list is
     * rebuilt.
     */
    @Override
    public void onYes(String tag) {
        switch (tag) {

            case "delete_database":
                String databaseFileName = selectedDatabase + ".db";
                getApplicationContext().deleteDatabase(databaseFileName);

                TrackingDatabase.removeDatabase(selectedDatabase);
                refreshDatabaseList();
                break;
        }
    }

    /**
     * Declining the confirmation leaves the database and the list unchanged.
     */
    @Override
    public void onNo(String tag) {

    }

    /**
     * Fires when a radio button is checked; isChecked is not consulted. The tag holds the uuid set
     * in refreshDatabaseList. The database is marked active and switched to, the list is rebuilt
     * so only it appears checked, and then the settings are reloaded for the new database.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        Object tagObject = buttonView.getTag();
        if (tagObject == null) {
            return;
        }

        String databaseAlias = buttonView.getTag().toString();
        if (TextUtils.isEmpty(databaseAlias)) {
            return;
        }

        TrackingDatabase.setActive(databaseAlias);
        TrackingDatabase.switchDatabase(databaseAlias);

        refreshDatabaseList();

        String alias = TrackingDatabase.getDatabaseAlias(databaseAlias);
        AppUtils.showInfoToast(getString(R.string.EnabledDB) + " '" + alias + "'", false);

        AppSettings.loadAllSettings();

        // Pictures are reloaded only when the licence enables that feature for the newly active
        // database.
        if(AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.PICTURES)){
            Database.reloadPictures();
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void onClick(View v) {
        Object vTag = v.getTag();

        if (vTag == null) {
            return;
        }

        String databaseAlias = v.getTag().toString();

        if (TextUtils.isEmpty(databaseAlias)) {
            return;
        }

        if (v.getId() == 1) {
            showEditDialog(databaseAlias);

        } else if (v.getId() == 2) {
            showDatabaseStats(databaseAlias);

        } else if (v.getId() == 3) {
            // The registry is counted again at click time, and the last remaining database can
            // never be deleted.
            Cursor cursorFiles = TrackingDatabase.query("SELECT * FROM `databases` ORDER BY alias");

            if (cursorFiles != null) {
                try {
                    if (cursorFiles.getCount() == 1) {
                        AppUtils.showWarning(getString(R.string.CanNotDeleteTheLastDatabase), true);

                    } else {
                        selectedDatabase = databaseAlias;
                        String message = getString(R.string.Question_DeleteDatabase);
                        String tag = "delete_database";

                        OkCancelDialogFragment okCancelDialogFragment = OkCancelDialogFragment.newInstance("", message, tag);
                        okCancelDialogFragment.show(getSupportFragmentManager(), "delete_database_dialog");
                    }
                } finally {
                    cursorFiles.close();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.databases);
        AppUtils.hideActionBar(this);
    }

    public void btnClick(View v) {

        int id = v.getId();
        if (id == R.id.btnAddDatabase) {
            showEditDialog("");

        } else if (id == R.id.btnHelp) {
            AppUtils.openHelp(this, "", "");
        }
    }

    /**
     * Rebuilding here keeps the list current whenever the screen returns to the foreground.
     */
    @Override
    public void onResume() {

        super.onResume();
        refreshDatabaseList();
    }
}
