/*
 * Shows the details of one contract or agreement, whose uuid arrives in the "AT.Item" extra.
 * onResume drives the whole flow: it reads the uuid and decides whether it is an agreement. It
 * then calls loadContractDetails, which fills the labels from either the agreements or the
 * contracts table, and loadPriceGroups, which lists the agreement's price group to price type
 * pairs. Last comes updateRowVisibility, which reads companyName and contractCode, so it must run
 * after the details are loaded. The contract-prices link opens a report for the same uuid, and
 * every load reruns each time the screen resumes.
 */
package ua.calvemex.sync;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.base.BaseEdgeToEdgeActivity;
import app.base.IntentExtras;

public class ContractActivity extends BaseEdgeToEdgeActivity {

    /**
     * Shared between the load methods and updateRowVisibility. These fields are rewritten on every
     * onResume.
     */
    String contractUuid = "";
    String companyName = "";
    String contractCode = "";
    /**
     * Chooses the source table, the selected columns, the client/partner labels and which rows
     * stay visible.
     */
    boolean isAgreement;

    /**
     * Counts contract_prices rows for this uuid, with the uuid quoted by sqlEscapeString. Any
     * count above zero makes the prices link visible.
     */
    private boolean hasContractPrices() {

        long count = Database.queryLong("COUNT(*)", "contract_prices", "contract_prices.contract=" + DatabaseUtils.sqlEscapeString(this.contractUuid));

        return count > 0;
    }

    /**
     * isAgreement ends up true when the agreements lookup for this uuid returns a non-zero value.
     * It ends up false when the lookup returns 0.
     */
    private void loadAgreementFlag(){
        if(!AppSettings.usePartners){
            isAgreement = false;
        }
        long count = Database.queryLong("_id", "agreements", "uuid=" + DatabaseUtils.sqlEscapeString(contractUuid));
        isAgreement = (count != 0);
    }

    private void updateRowVisibility() {

        AppUtils.setVisibleOrGone(findViewById(R.id.trCompany), !companyName.isEmpty());
        AppUtils.setVisibleOrGone(findViewById(R.id.trCode), !contractCode.isEmpty());
        // The price type row shows when partners are not used, or for agreements. The debt row
        // shows only for contracts, because the agreement query yields a constant 0 as account.
        AppUtils.setVisibleOrGone(findViewById(R.id.trPriceType), !AppSettings.usePartners || isAgreement);
        AppUtils.setVisibleOrGone(findViewById(R.id.trDept), !isAgreement);

        TextView tvShowContractPrices = findViewById(R.id.tvShowContractPrices);
        AppUtils.setVisibleOrGone(tvShowContractPrices, hasContractPrices());
        // Underlines the link text. This runs even when the link itself is hidden.
        tvShowContractPrices.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    private void loadContractDetails(String uuid){

        String tableName = (isAgreement ? "agreements":"contracts");

        // Both branches produce an "account" column, a real one for contracts and a constant 0 for
        // agreements, so the cursor reads below work for either table. The CASE turns a missing
        // price type from the LEFT JOIN into an empty string instead of null.
        String query = "SELECT " +
        "contract_table.code, " +
        "contract_table.name, " +
        "companies.name AS company, " +
        "CASE WHEN pricetypes.name IS NULL THEN '' ELSE pricetypes.name END AS price_type, " +
        "contract_table.discount, " +
        "pricetypes.name AS pricetype_name" + (!isAgreement ?
            ", contract_table.client, " +
            "contract_table.partner, " +
            "contract_table.account":
            ", contract_table.partner, " +
            "0 AS account"
        ) +
        " FROM `" + tableName + "` AS contract_table " +
        "LEFT JOIN `companies` ON contract_table.company = companies.uuid " +
        "LEFT JOIN `pricetypes` ON pricetypes.uuid = contract_table.price_type " +
        "WHERE contract_table.uuid =" + DatabaseUtils.sqlEscapeString(uuid);

        // These defaults remain when no row matches, so the views then show empty text, a debt of
        // 0 and a discount of 0.
        String contractName = "";
        String clientName = "";
        String partnerName = "";
        double discount = 0d;
        double debt = 0d;
        String priceType = "";

        Cursor cursor = Database.rawQuery(query);

        if(cursor != null) {
            try {
                // Only the first matching row is read.
                if(cursor.moveToNext()) {
                    contractCode = AppUtils.getCursorString(cursor,"code");
                    contractName = AppUtils.getCursorString(cursor,"name");
                    companyName = AppUtils.getCursorString(cursor,"company");
                    // For contracts, the client and partner names come from their own directories.
                    // For agreements, the partner's name goes into the client slot, whose label is
                    // switched to Partner below. partnerName then stays empty, so the partner row
                    // is hidden.
                    if(!isAgreement) {
                        clientName = Database.lookupValue(DirectoryState.DirectoryType.CLIENTS, AppUtils.getCursorString(cursor, "client"));
                        partnerName = Database.lookupValue(DirectoryState.DirectoryType.PARTNERS, AppUtils.getCursorString(cursor, "partner"));
                    } else {
                        clientName = Database.lookupValue(DirectoryState.DirectoryType.PARTNERS, AppUtils.getCursorString(cursor,"partner"));
                    }

                    priceType = AppUtils.getCursorString(cursor,"price_type");
                    debt = AppUtils.getCursorDouble(cursor,"account");
                    discount = AppUtils.getCursorDouble(cursor, "discount");
                }
            } finally {
                cursor.close();
            }
        }

        TextView tvCode = findViewById(R.id.tvCode);
        tvCode.setText(contractCode);

        TextView tvName = findViewById(R.id.tvName);
        tvName.setText(contractName);

        TextView tvCompany = findViewById(R.id.tvCompany);
        tvCompany.setText(companyName);

        if(!isAgreement) {
            TextView tvClientLabel = findViewById(R.id.tvClientLabel);
            tvClientLabel.setText(getString(R.string.Client_label));
        } else {
            TextView tvClientLabel = findViewById(R.id.tvClientLabel);
            tvClientLabel.setText(getString(R.string.Partner_label));
        }

        TextView tvClient = findViewById(R.id.tvClient);
        tvClient.setText(clientName);

        TextView tvPartner = findViewById(R.id.tvPartner);
        tvPartner.setText(partnerName);

        TextView tvPriceType = findViewById(R.id.tvPriceType);
        tvPriceType.setText(priceType);

        TextView tvDept = findViewById(R.id.tvDept);
        tvDept.setText(AppUtils.formatAmount(debt));

        TextView tvDiscount = findViewById(R.id.tvDiscount);
        // Shows the raw double followed by a percent sign, for example 5.0 becomes "5.0%".
        tvDiscount.setText(discount + "%");

        AppUtils.setVisibleOrGone(findViewById(R.id.trPartner), !partnerName.isEmpty());
        // The discount row is hidden only when the discount is exactly 0.
        AppUtils.setVisibleOrGone(findViewById(R.id.trDiscount), (discount != 0));
    }

    /**
     * Lists price group and price type pairs from agreement_pricegroups, sorted by group name. The
     * whole section is hidden for contracts when partners are in use, and also when no rows come
     * back.
     */
    private void loadPriceGroups(){

        TextView tvPricesByPriceGroups = findViewById(R.id.tvPricesByPriceGroups);
        TableLayout tlPricesByPriceGroups = findViewById(R.id.tlPricesByPriceGroups);
        if(AppSettings.usePartners && !isAgreement){
            tvPricesByPriceGroups.setVisibility(View.GONE);
            tlPricesByPriceGroups.setVisibility(View.GONE);
            return;
        }
        // Drops every child except the first. Because onResume reruns this method, rows from the
        // previous pass would otherwise be duplicated.
        AppUtils.removeViewsFrom(tlPricesByPriceGroups,1);

        String query =  "SELECT " +
                " pricegroups.name AS price_group_name, " +
                " pricetypes.name AS price_type_name " +
                "FROM `agreement_pricegroups` " +
                "LEFT JOIN `pricegroups` ON agreement_pricegroups.price_group = pricegroups.uuid " +
                "LEFT JOIN `pricetypes` ON agreement_pricegroups.price_type = pricetypes.uuid " +
                "WHERE agreement_pricegroups.agreement="+ DatabaseUtils.sqlEscapeString(contractUuid) + " " +
                "ORDER BY pricegroups.name";

        Cursor cursor = Database.rawQuery(query);
        boolean isEmpty = true;

        if(cursor != null) {
            int rowCounter = 0;
            try {

                while(cursor.moveToNext()) {
                    isEmpty = false;
                    TableRow tableRow = new TableRow(this);
                    tlPricesByPriceGroups.addView(tableRow);

                    rowCounter++;

                    // Shades every second data row: rows 2, 4, 6 and so on.
                    if (rowCounter % 2 == 0) {
                        tableRow.setBackgroundResource(R.color.EvenRow);
                    }

                    TextView tvPriceGroupName = new TextView(this);
                    tvPriceGroupName.setTextSize(16);
                    String priceGroupName = AppUtils.getCursorString(cursor, "price_group_name");
                    // The trailing space keeps the group name apart from the price type column.
                    tvPriceGroupName.setText(priceGroupName + " ");
                    tableRow.addView(tvPriceGroupName);

                    TextView tvPriceTypeName = new TextView(this);
                    tvPriceTypeName.setTextSize(16);
                    String priceTypeName = AppUtils.getCursorString(cursor, "price_type_name");
                    tvPriceTypeName.setText(priceTypeName);
                    tableRow.addView(tvPriceTypeName);
                }
            } finally {
                cursor.close();
            }
        }

        // Also covers a null cursor, since isEmpty is only cleared when a row is read.
        if(isEmpty){
            tvPricesByPriceGroups.setVisibility(View.GONE);
            tlPricesByPriceGroups.setVisibility(View.GONE);
        }
    }

    /**
     * The tapped view is identified by its id. The prices link opens ReportsActivity with the
     * contract-prices report type and this uuid, and asks it to run the report on open.
     */
    public void btnClick(View v) {

        int id = v.getId();
        if (id == R.id.tvShowContractPrices) {
            Intent intent = new Intent(this, ReportsActivity.class);
            intent.putExtra("AT.ReportType", Report.ReportType.CONTRACT_PRICES.name());
            intent.putExtra("AT.Item", contractUuid);
            intent.putExtra("AT.RunReportOnOpen", true);
            startActivity(intent);

        } else if (id == R.id.btnHelp) {
            AppUtils.openHelp(this, "", "");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contract_info);
        AppUtils.hideActionBar(this);
    }

    /**
     * All loading happens here rather than in onCreate, so each return to the screen reloads the
     * data from the database. loadAgreementFlag must run before the title and the loads, because
     * all of them branch on isAgreement.
     */
    @Override
    public void onResume() {

        super.onResume();
        contractUuid = IntentExtras.getStringExtra(getIntent(), "AT.Item");
        loadAgreementFlag();

        TextView tvTitle = findViewById(R.id.tvTitle);

        tvTitle.setText(getString(isAgreement ?
            R.string.Agreement :
            R.string.Contract
        ));

        // Only agreements relabel the prices link; contracts keep the layout's own text.
        if(isAgreement) {
            TextView tvShowContractPrices = findViewById(R.id.tvShowContractPrices);
            tvShowContractPrices.setText(getString(R.string.PricesThisAgreement));
        }

        loadContractDetails(contractUuid);
        loadPriceGroups();
        updateRowVisibility();

        String contractType = isAgreement ?
                getString(R.string.Agreement) :
                getString(R.string.Contract);
        setTitle(getString(R.string._app_name) + " - " + contractType);
    }
}
