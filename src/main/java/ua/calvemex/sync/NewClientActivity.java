/*
 * Screen that creates a new client, or edits an existing one together with its contract. onCreate
 * reads a client uuid from the intent: a non-empty value switches to edit mode, loads the Client
 * and puts its uuid in MyApplication.currentItemId, which onStop clears. loadForm fills the
 * company and price-type spinners and, in edit mode, the text fields and the first contract row.
 * Pressing back with a non-empty name asks whether to save; yes saves and finishes, no only
 * finishes. saveClient inserts a client plus a basic contract, or updates both rows by uuid.
 */
package ua.calvemex.sync;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.UUID;

import app.base.BaseEdgeToEdgeActivity;
import app.base.IntentExtras;

public class NewClientActivity extends BaseEdgeToEdgeActivity implements OkCancelDialogFragment.OkCancelDialogListener {
    /**
     * null means create mode. It is set in onCreate before loadForm reads it.
     */
    private Client          editingClient;
    /**
     * Uuid of the contract loaded in edit mode, used as the key when saving. It stays empty when
     * the client has no contract rows.
     */
    private String          contractUuid = "";
    private Spinner         companySpinner;
    private Spinner         priceTypeSpinner;

    private void loadForm() {
        // Spinners are filled before any selection so selectSpinnerItem has items to match.
        AppUtils.fillDirectorySpinner(companySpinner,  DirectoryState.DirectoryType.COMPANIES,  "", true, "name");
        AppUtils.fillDirectorySpinner(priceTypeSpinner, DirectoryState.DirectoryType.PRICE_TYPES, "", true, "name");
        // Если редактируем существующего клиента — заполняем поля
        if (editingClient != null) {
            ((TextView) findViewById(R.id.txtName)).setText(editingClient.name);
            ((TextView) findViewById(R.id.txtAddress)).setText(editingClient.address);
            ((TextView) findViewById(R.id.txtTelephone)).setText(editingClient.telephone);
            // Подгружаем основной договор
            Cursor cursorContracts = Database.rawQuery(
                "SELECT uuid, company, is_supplier, price_type, discount FROM `contracts` WHERE client = '"
                    + AppUtils.escapeSql(editingClient.getUuid()) + "' ORDER BY is_basic DESC");
            // The cursor is closed in finally even if reading a column throws.
            if (cursorContracts != null) {
                try {
                    // ORDER BY is_basic DESC puts the basic contract first, and only that first
                    // row is read. With no rows the contract controls keep their defaults.
                    if (cursorContracts.moveToNext()) {
                        contractUuid = AppUtils.getCursorString(cursorContracts, "uuid");
                        String  companyUuid  = AppUtils.getCursorString(cursorContracts, "company");
                        String  priceType    = AppUtils.getCursorString(cursorContracts, "price_type");
                        double  discount     = AppUtils.getCursorDouble(cursorContracts, "discount");
                        AppUtils.selectSpinnerItem(companySpinner,   companyUuid);
                        AppUtils.selectSpinnerItem(priceTypeSpinner, priceType);
                        ((TextView) findViewById(R.id.txtDiscount)).setText("" + discount);
                        // Only the supplier button is checked here; otherwise the radio group is
                        // left untouched.
                        if(AppUtils.getCursorBoolean(cursorContracts, "is_supplier")) {
                            ((RadioButton) findViewById(R.id.rbSupplier)).setChecked(true);
                        }
                    }
                } finally {
                    cursorContracts.close();
                }
            }
        }
    }

    /**
     * Reads every field first, then returns without writing if the trimmed name is empty. Text
     * values pass through escapeSql before going into the SQL builders; company and price type are
     * the uuids that Database.getUuidById returns for the selected spinner ids.
     */
    private void saveClient() {
        // A checked tag of "1" means supplier; any other tag means buyer.
        boolean is_supplier  = AppUtils.getCheckedTag((RadioGroup) findViewById(R.id.rgBuyerSupplier)).equals("1");
        String  name         = ((TextView) findViewById(R.id.txtName)).getText().toString().trim();
        String  address      = ((TextView) findViewById(R.id.txtAddress)).getText().toString().trim();
        String  telephone    = ((TextView) findViewById(R.id.txtTelephone)).getText().toString().trim();
        String  company      = Database.getUuidById(companySpinner.getSelectedItemId(), DirectoryState.DirectoryType.COMPANIES);
        String  price_type   = Database.getUuidById(priceTypeSpinner.getSelectedItemId(), DirectoryState.DirectoryType.PRICE_TYPES);
        String  discount     = ((TextView) findViewById(R.id.txtDiscount)).getText().toString();
        if (name.isEmpty()) {
            return;
        }

        // Create mode writes the client first, then its contract pointing at the new client uuid.
        // If the client insert fails, a warning is shown and no contract is written.
        if (editingClient == null) {
            // Parent group comes from the AT.CurrentParent intent extra.
            String   parent_uuid = IntentExtras.getStringExtra(getIntent(),"AT.CurrentParent");
            String   uuid        = UUID.randomUUID().toString();
            // Both new rows get the CreatedOnPDA status, converted by exportStatusToInt.
            MyApplication.ClientStatus status      = MyApplication.ClientStatus.CreatedOnPDA;
            AbstractMap<String, Object> fields = new LinkedHashMap<>();
            fields.put("uuid",        uuid);
            fields.put("code",        "-//-");
            fields.put("parent",      parent_uuid);
            fields.put("name",        AppUtils.escapeSql(name));
            fields.put("name_upper",  AppUtils.escapeSql(name.toUpperCase()));
            fields.put("address",     AppUtils.escapeSql(address));
            fields.put("telephone",   AppUtils.escapeSql(telephone));
            fields.put("status",      AppUtils.exportStatusToInt(status));

            if(!Database.executeSql(AppUtils.buildInsertSql("clients", fields, false))) {
                AppUtils.showWarning(getString(R.string.ErrorWriteToDB), true);
                return;
            }

            // Основной договор нового клиента
            String   contract_uuid = UUID.randomUUID().toString();
            fields = new LinkedHashMap<>();
            fields.put("uuid",        contract_uuid);
            fields.put("code",        "-//-");
            fields.put("company",     company);
            fields.put("client",      uuid);
            fields.put("is_supplier", AppUtils.boolToInt(is_supplier));
            // is_basic 1 makes this the contract that loadForm reads first.
            fields.put("is_basic",    1);
            fields.put("name",        getString(R.string.BaseContract));
            fields.put("price_type",  price_type);
            fields.put("discount",    AppUtils.escapeSql(discount));
            fields.put("status",      AppUtils.exportStatusToInt(status));
            if (!Database.executeSql(AppUtils.buildInsertSql("contracts", fields, false))) {
                AppUtils.showWarning(getString(R.string.ErrorWriteToDB), true);
            }
        } else {
            // Edit mode updates only name, name_upper, address and telephone on the client row.
            // Parent and status stay as they were.
            AbstractMap<String, Object> fields = new LinkedHashMap<>();
            fields.put("name",       AppUtils.escapeSql(name));
            fields.put("name_upper", AppUtils.escapeSql(name.toUpperCase()));
            fields.put("address",    AppUtils.escapeSql(address));
            fields.put("telephone",  AppUtils.escapeSql(telephone));
            if (!Database.executeSql(AppUtils.buildUpdateSql("clients", fields, "uuid = '" + AppUtils.escapeSql(editingClient.getUuid()) + "'"))) {
                AppUtils.showWarning(getString(R.string.ErrorWriteToDB), true);
                return;
            }

            fields = new LinkedHashMap<>();
            fields.put("company",       company);
            fields.put("is_supplier",   AppUtils.boolToInt(is_supplier));
            fields.put("price_type",    price_type);
            fields.put("discount",      AppUtils.escapeSql(discount));
            // Updated by the contractUuid that loadForm found.
            if (!Database.executeSql(AppUtils.buildUpdateSql("contracts", fields, "uuid = '" + AppUtils.escapeSql(contractUuid) + "'"))) {
                AppUtils.showWarning(getString(R.string.ErrorWriteToDB), true);
                return;
            }
        }
    }
    @Override
    public void onYes(String tag) {
        // The tag matches the dialog shown by the back handler. The screen finishes after
        // saveClient whether or not anything was written.
        switch (tag) {
            case "save_client":
                saveClient();
                finish();
                break;
        }
    }

    @Override
    public void onNo(String tag) {
        switch (tag) {
            case "save_client":
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_client);
        AppUtils.hideActionBar(this);
        companySpinner = findViewById(R.id.spCompanies);
        priceTypeSpinner = findViewById(R.id.spPriceTypes);
        // Если передан uuid — режим редактирования
        String clientUuid = IntentExtras.getStringExtra(getIntent(), "AT.Item");
        // An empty extra means create mode.
        if (!clientUuid.isEmpty()) {
            editingClient = new Client(clientUuid);
            MyApplication.currentItemId = editingClient.getUuid();
        }
        loadForm();
        // Listeners are attached after loadForm and refresh the spinner hint after each selection.
        companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                AppUtils.setSpinnerHint(companySpinner, getString(R.string.Company));
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        priceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                AppUtils.setSpinnerHint(priceTypeSpinner, getString(R.string.PriceType));
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });

        // Back is intercepted: with a non-empty trimmed name the user is asked to save, and the
        // answer arrives in onYes or onNo. An empty name closes the screen at once.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                String name = ((TextView) findViewById(R.id.txtName)).getText().toString().trim();
                if (!name.isEmpty()) {
                    OkCancelDialogFragment
                        .newInstance("", getString(R.string.Question_SaveClient), "save_client")
                        .show(getSupportFragmentManager(), "save_client_dialog");
                } else {
                    finish();
                }
            }
        });
    }
    @Override
    public void onStop() {
        super.onStop();
        // Clears the id set in onCreate; in create mode it was never set.
        MyApplication.currentItemId = "";
    }
}
