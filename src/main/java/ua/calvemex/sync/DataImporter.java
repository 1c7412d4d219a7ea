package ua.calvemex.sync;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.r_2;
import app.base.ProgressDialogFragment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ua.calvemex.at.json_reserialize.JsonContractPrice;

public class DataImporter {
    // number of records between progress updates
    final int batchSize = 50;

    public boolean demo;
    private boolean jsonFormat;
    private String dataDir;
    private ArrayList<SyncTables.DataFile> dataFiles = new ArrayList<>();
    private final ArrayList<String> errors = new ArrayList<>();
    private String fileName = "";

    private r_2 activity;
    private Context context;
    private View view;
    private boolean cancelled;
    private DownloadScope scope;

    enum DownloadScope {
        ALL(MyApplication.getInstance().getString(R.string.ToDownloadAll)),
        PRODUCTS(MyApplication.getInstance().getString(R.string.ToDownloadProducts)),
        CLIENTS(MyApplication.getInstance().getString(R.string.Clients)),
        DOCUMENTS(MyApplication.getInstance().getString(R.string.Documents));

        public String label;
        DownloadScope(String label) {
            this.label = label;
        }
    }

    public DataImporter(r_2 activity, Context context, View view, boolean cancelled,
                        DownloadScope scope) {
        this.activity = activity;
        this.context = context.getApplicationContext();
        this.view = view;
        this.cancelled = cancelled;
        this.scope = scope;
    }

    // load companies from local file
    private String importCompanies() {
        SyncTables.DataFile dataType = SyncTables.DataFile.COMPANIES;
        String dataFileName = dataType.getFileName(jsonFormat);
        File dataFile = AppHelper.getExistingFile(dataDir, dataFileName);
        if(dataFile == null) {
            return "";
        }
        // delete old data
        DatabaseHelper2.executeSql("DELETE FROM `companies`");

        int lineCounter = 0;
        if(jsonFormat) {
            try {
                // load new data
                reportProgress(dataType, 0,0);
                String text = AppHelper.readFileText(dataFile);
                JSONArray companies = new JSONArray(text);
                int i = 0;
                for(; i<companies.length(); i++) {
                    lineCounter++;
                    JSONObject company = companies.getJSONObject(i);
                    AbstractMap<String, Object> map = new LinkedHashMap<>();
                    map.put("uuid", company.getString("uuid"));
                    map.put("name", AppUtils.escapeSql(company.getString("name")));
                    String sql = AppUtils.buildInsertSql("companies", map, false);
                    DatabaseHelper2.database.execSQL(sql);
                }
            } catch (JSONException e) {
                String str = describeError(e.toString(), R.string.ErrorJsonParsing, dataFileName,
                    lineCounter);
                String messageId = "f609db1a-ef31-11ec-8ea0-0242ac120002";
                AppUtils.logError(str + "\n" + e, messageId);
                return str;
            } catch (Exception e) {
                String str = describeLineError(e.toString(), R.string.ErrorLoadingData,
                    dataFileName, lineCounter);
                logError(e, dataFileName, lineCounter, "11985782-dedb-11ed-b5ea-0242ac120002");
                return str;
            }
        }
        else {
            try {
                // load new data
                BufferedReader br = new BufferedReader(new FileReader(dataFile));
                String line;
                while ((line = br.readLine()) != null) {
                    lineCounter++;
                    if (lineCounter==1) {
                        line = stripBom(line);
                    }
                    if (!line.isEmpty()) {
                        String[] fields = AppUtils.splitPipe(line);
                        String uuid;
                        String name;
                        try {
                            uuid = fields[0];
                            name = fields[1];
                        }
                        catch(Exception e) {
                            String str = describeLineError(e.toString(), R.string.ErrorTextParsing,
                                dataFileName, lineCounter);
                            String messageId = "11b7a058-eeed-11ec-8ea0-0242ac120002";
                            AppUtils.logError(str + "\n" + e, messageId);
                            return str;
                        }
                        String sql = "INSERT INTO companies (uuid, name) VALUES(?, ?);";
                        DatabaseHelper2.database.execSQL(sql, new Object[]{uuid, name});
                    }
                }
                br.close();
            } catch (Exception e) {
                AppUtils.logError(e.toString(), "5a73e272-e8a0-11e8-9f32-f2801f1b9fd1");
                return describeLineError(e.toString(), R.string.ErrorLoadingData, dataFileName,
                    lineCounter);
            }
            dataFile.delete();
        }
        return "";
    }

    // import contract prices from local json file
    private String importContractPrices() {
        SyncTables.DataFile dataType = SyncTables.DataFile.CONTRACT_PRICES;
        if(ProgressDialogFragment.isCancelled()) {
            return "";
        }
        String dataFileName = dataType.getFileName(true);
        File dataFile = AppHelper.getExistingFile(dataDir, dataFileName);
        int cnt = 0;
        if(dataFile == null) {
            return "";
        }
        // delete old data
        DatabaseHelper2.executeSql("DELETE FROM `contract_prices`");

        // import new data
        reportProgress(dataType, 0,0);
        y2.e_2 mapper = new y2.e_2();
        int maxCnt = countRecords(dataFile);
        try {
            FileInputStream inStream = new FileInputStream(dataFile);
            g3.a_2 reader = new g3.a_2(new InputStreamReader(inStream));
            // open contract array
            reader.d();  // [
            while (reader.u()) {
                cnt++;
                // convert to contract_price object
                JsonContractPrice jsonContractPrice = (JsonContractPrice)mapper.g(reader,
                    JsonContractPrice.class);
                if(!jsonContractPrice.check_constructor) {
                    // save error
                    errors.add(dataFileName + ": check_constructor is false");
                    // exit on cancel when error is reported
                    if(ProgressDialogFragment.isCancelled()) {
                        return "";
                    }
                }
                // pass control to ui
                if (cnt % batchSize == 0) {
                    if(ProgressDialogFragment.isCancelled()) {
                        return "";
                    }
                    reportProgress(SyncTables.DataFile.CONTRACT_PRICES, cnt,maxCnt);
                }
                // import new contract price
                AbstractMap<String, Object> map = new LinkedHashMap<>();
                map.put("contract", jsonContractPrice.contract);
                map.put("product", jsonContractPrice.product);
                map.put("price", jsonContractPrice.price);
                if(!jsonContractPrice.description.isEmpty()) {
                    map.put("description", jsonContractPrice.description);
                }
                if(!jsonContractPrice.price_type.isEmpty()) {
                    map.put("price_type", jsonContractPrice.price_type);
                }
                String sql = AppUtils.buildInsertSql("contract_prices", map, false);
                DatabaseHelper2.database.execSQL(sql);
            }
            reader.l();  // ]
            reader.close();
            inStream.close();
        } catch (g3.d_2 e) {
            errors.add(describeError(e.toString(), R.string.ErrorJsonParsing, dataFileName, cnt));
        } catch (Exception e) {
            errors.add(e.toString());
        }
        return "";
    }

    // import contracts from local file
    private String importContracts() {
        // is cancelled?
        if(ProgressDialogFragment.isCancelled()) {
            return "";
        }
        SyncTables.DataFile dataType = SyncTables.DataFile.CONTRACTS;
        String dataFileName = dataType.getFileName(jsonFormat);
        File dataFile = AppHelper.getExistingFile(dataDir, dataFileName);
        if(dataFile == null) {
            return "";
        }
        // delete old data
        DatabaseHelper2.executeSql("DELETE FROM `contracts` WHERE status <> " +
                AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedOnPDA) + " AND status <> " +
                AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedToCenter));
        int lineCounter = 0;
        int lineCount;
        try {
            // load new data
            BufferedReader reader = new BufferedReader(new FileReader(dataFile));
            // count lines
            lineCount = countLines(dataFile);

            String currency = "";
            String isCalculation = "";
            String status;
            String line;
            while ((line = reader.readLine()) != null) {
                lineCounter++;
                // first line can have BOM
                if (lineCounter==1) {
                    line = stripBom(line);
                }
                // check for cancel
                if(lineCounter%batchSize==0) {
                    if(ProgressDialogFragment.isCancelled()) {
                        return "";
                    }
                    reportProgress(SyncTables.DataFile.CONTRACTS, lineCounter, lineCount);
                }
                if (line.isEmpty()) {
                    continue;
                }
                String[] fields = AppUtils.splitPipe(line);
                String id;
                String code;
                String company;
                String client;
                String isSupplier;
                String isBasic;
                String name;
                String priceType;
                String discount;
                String account;
                try {
                    id = fields[0];
                    code = fields[1];
                    company = fields[2];
                    client = fields[3];
                    isSupplier = fields[4];
                    isBasic = fields[5];
                    name = fields[6];
                    priceType = fields[7];
                    discount = fields[8];
                    account = fields[9];
                    int indexCurrency = 10;
                    // currency and is_calculation may be missing at the end of the line
                    if(fields.length > indexCurrency) {
                        currency = fields[indexCurrency++];
                    }
                    if(fields.length > indexCurrency) {
                        isCalculation = fields[indexCurrency];
                    }
                } catch (Exception e) {
                    // a malformed line ends the import
                    logParseError(e, dataFileName, lineCounter);
                    break;
                }
                status = demo
                    ? "" + AppUtils.exportStatusToInt(MyApplication.ClientStatus.DemoData)
                    : "" + AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedInCenter);

                String sql = "REPLACE INTO `contracts` (uuid, code, company, client, " +
                        "is_supplier, is_basic, name, price_type, discount, account, " +
                        "currency, is_calculation, status) " +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
                DatabaseHelper2.database.execSQL(sql, new Object[]{id, code, company, client,
                        isSupplier, isBasic, name, priceType, discount, account, currency,
                        isCalculation, status});
            }
            // 100% on progress bar
            reportProgress(SyncTables.DataFile.CONTRACTS, lineCounter, lineCount);
            reader.close();
        } catch (Exception e) {
            logError(e, dataFileName, lineCounter, "11987136-dedb-11ed-b5ea-0242ac120002");
        }
        dataFile.delete();
        return "";
    }
}
