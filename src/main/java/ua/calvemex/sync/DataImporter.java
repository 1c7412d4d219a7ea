/*
 * Imports an exchange package from the centre into the local SQLite database, off the main thread.
 * startExchange queues runImport on the application's serial executor. runImport empties the in
 * directory, fetches a zip (the bundled demo asset, an HTTP download or an FTP download) and
 * unzips it. It chooses the text or JSON format by whether any .json file appeared, narrows
 * loadedTables to the kinds whose files exist, and runs downloadAll inside one transaction that
 * commits only when downloadAll returns true and no cancel was requested. downloadAll calls the
 * per-table importers in a fixed order; each deletes the rows it replaces, reads pipe-separated
 * lines or JSON, and adds messages to the shared errors list. finish then runs on the main thread
 * to restore the screen, record the import and show the errors or, in automatic mode, start the
 * upload.
 */
package ua.calvemex.sync;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import app.base.JsonUtils;
import app.base.ProgressDialogFragment;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ua.calvemex.sync.Document.DocumentType;
import ua.calvemex.sync.TrackerSync.FileType;
import ua.calvemex.sync.AppSettings.Feature;
import ua.calvemex.sync.AppSettings.LicenseManager;
import ua.calvemex.at.json_reserialize.JsonClient;
import ua.calvemex.at.json_reserialize.JsonContractPrice;
import ua.calvemex.at.json_reserialize.JsonDocument;
import ua.calvemex.at.json_reserialize.JsonPrice;
import ua.calvemex.at.json_reserialize.JsonProduct;
import ua.calvemex.at.json_reserialize.JsonProperty;
import ua.calvemex.at.json_reserialize.JsonRemain;
import ua.calvemex.at.json_reserialize.JsonReports;

import static ua.calvemex.sync.TrackerSync.FileType.*;

/**
 * Each instance serves one run. runImport resets errors and loadedTables at its start, while
 * dataDir, jsonFormat and fileName are filled during the run and read again by finish, which runs
 * later on the main thread.
 */
public class DataImporter {
    // number of records between progress updates
    final int batchSize = 50;
    /**
     * Step size for the progress and cancel checks in loadAgreementPricegroups and loadAgreements.
     * There the check runs at index 0, 50, 100 and so on, because the test is made before the
     * first row.
     */
    private static final int ROWS_PAGE = 50;

    /**
     * True when the bundled demo package is imported. Rows then get the DemoData status, print
     * forms and reports are skipped, the JsonMode setting is left unchanged, and finish reloads
     * the demo pictures and fixes the default price type.
     */
    public boolean demo;
    /**
     * Set by runImport after unzipping: true when the in directory holds any .json file. Each
     * importer picks its parser from it, and several importers work in only one of the two formats
     * and return at once in the other.
     */
    private boolean jsonFormat;
    /**
     * The '<app dir>/in' directory where the package is downloaded and unpacked. runImport sets it
     * before anything else, and every importer and finish resolve their files against it.
     */
    private String dataDir;
    /**
     * Messages gathered over the whole run. Importers append to it directly, through logError and
     * logParseError, or by returning a text that downloadAll adds. finish shows the entries joined
     * in one popup, even after a successful run.
     */
    private final ArrayList<String> errors = new ArrayList<>();
    /**
     * Name of the package zip that was fetched. finish writes it into the imports table, and
     * findImport later matches that table against new package names.
     */
    private String fileName = "";
    /**
     * Kinds of data this run may load: first typesFor(scope), then only the kinds whose file
     * filterAvailable finds. downloadAll checks it before most importers, but rules, settings,
     * companies, stores, price groups, price types, currencies, categories, print forms,
     * prohibitions and commit docs load whenever their file exists.
     */
    private ArrayList<TrackerSync.FileType> loadedTables = new ArrayList<>();

    /**
     * May be null. reportProgress then shows nothing, runImport skips showProgress, and finish
     * neither restores the screen nor shows messages.
     */
    private FragmentActivity activity;
    /**
     * Only the application context is kept; it supplies strings for the progress text.
     */
    private Context context;
    private View view;
    // true only for the background run (AppHelper.startBackgroundSync): automatic mode, with no
    // progress shown, LastAutoExchange stamped and the upload started after the import
    private boolean cancelled;
    /**
     * Chooses the kinds of data through typesFor and decides whether calculations are cleared when
     * no file for them arrives. finish also writes its name to the imports table, where findImport
     * matches it.
     */
    private DownloadScope scope;

    /**
     * The labels are read from the application's string resources when the enum constants are
     * created, so the application instance must be available the first time the enum is used.
     */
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

    /**
     * Result of filterAvailable: the kinds whose files exist, and a message that runImport adds to
     * errors when it is not empty. filterAvailable always returns an empty message.
     */
    private static class ImportPlan {
        public final ArrayList<TrackerSync.FileType> types;
        public final String message;

        private ImportPlan(ArrayList<TrackerSync.FileType> types, String message) {
            this.types = types;
            this.message = message;
        }
    }

    /**
     * Only stores its arguments and reads nothing from disk; the package is fetched and loaded
     * later, once startExchange runs.
     */
    public DataImporter(FragmentActivity activity, Context context, View view, boolean cancelled,
                        DownloadScope scope) {
        this.activity = activity;
        this.context = context.getApplicationContext();
        this.view = view;
        this.cancelled = cancelled;
        this.scope = scope;
    }

    // load companies from local file
    private String importCompanies() {
        // Replaces every company with the contents of the companies file, in JSON or text form.
        // Returns an error text that makes downloadAll abort the run, or "" when the file is
        // absent or loaded.
        TrackerSync.FileType dataType = TrackerSync.FileType.COMPANIES;
        String dataFileName = dataType.getFileName(jsonFormat);
        File dataFile = AppHelper.getExistingFile(dataDir, dataFileName);
        // A missing file returns before the DELETE, so the companies already stored stay as they
        // are.
        if(dataFile == null) {
            return "";
        }
        // delete old data
        Database.executeSql("DELETE FROM `companies`");

        // Counts objects or lines read so far, so that an error message can name the record that
        // failed.
        int lineCounter = 0;
        // JSON form: a single array of objects with uuid and name, read whole into memory. Missing
        // keys make getString throw a JSONException.
        if(jsonFormat) {
            try {
                // load new data
                reportProgress(dataType, 0,0);
                // The whole file is read as text and parsed in one step, unlike the streaming Gson
                // readers used for the larger tables.
                String text = AppHelper.readFileText(dataFile);
                JSONArray companies = new JSONArray(text);
                int i = 0;
                for(; i<companies.length(); i++) {
                    lineCounter++;
                    JSONObject company = companies.getJSONObject(i);
                    AbstractMap<String, Object> map = new LinkedHashMap<>();
                    map.put("uuid", company.getString("uuid"));
                    // The name goes through escapeSql because buildInsertSql returns a complete
                    // SQL statement and execSQL runs it without bound values.
                    map.put("name", AppUtils.escapeSql(company.getString("name")));
                    String sql = AppUtils.buildInsertSql("companies", map, false);
                    Database.database.execSQL(sql);
                }
            } catch (JSONException e) {
                // A parse error returns at once. Rows inserted before it stay until runImport
                // rolls back, because downloadAll treats the returned text as fatal.
                String str = describeError(e.toString(), R.string.ErrorJsonParsing, dataFileName,
                    lineCounter);
                String messageId = "f609db1a-ef31-11ec-8ea0-0242ac120002";
                AppUtils.logError(str + "\n" + e, messageId);
                return str;
            } catch (Exception e) {
                // Any other failure, such as a database error, is logged through logError, which
                // also adds the text to errors, and the same text is returned.
                String str = describeLineError(e.toString(), R.string.ErrorLoadingData,
                    dataFileName, lineCounter);
                logError(e, dataFileName, lineCounter, "11985782-dedb-11ed-b5ea-0242ac120002");
                return str;
            }
        }
        else {
            // Text form: one company per line, written as uuid|name. A BOM is removed from the
            // first line and empty lines are skipped.
            try {
                // load new data
                BufferedReader br = new BufferedReader(new FileReader(dataFile));
                // The reader is closed only when the loop ends normally; on an exception it is
                // left to the catch below.
                String line;
                while ((line = br.readLine()) != null) {
                    lineCounter++;
                    // Only the first line can carry the byte-order mark, so stripBom runs only
                    // there.
                    if (lineCounter==1) {
                        line = stripBom(line);
                    }
                    if (!line.isEmpty()) {
                        // A line such as "abc" gives a single field, so fields[1] throws in the
                        // inner try and the whole import ends with a parse error naming that line.
                        String[] fields = AppUtils.splitPipe(line);
                        String uuid;
                        String name;
                        try {
                            // The inner try exists only to turn a short line into
                            // ErrorTextParsing, instead of the generic ErrorLoadingData below.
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
                        // Values are bound as parameters here, so the line does not go through
                        // escapeSql in this branch.
                        String sql = "INSERT INTO companies (uuid, name) VALUES(?, ?);";
                        Database.database.execSQL(sql, new Object[]{uuid, name});
                    }
                }
                br.close();
            } catch (Exception e) {
                // A read or SQL failure returns an error and leaves the text file in place; finish
                // deletes every remaining .txt file at the end.
                AppUtils.logError(e.toString(), "5a73e272-e8a0-11e8-9f32-f2801f1b9fd1");
                return describeLineError(e.toString(), R.string.ErrorLoadingData, dataFileName,
                    lineCounter);
            }
            // Only the text branch deletes its file; the JSON file is left for finish, which
            // removes all .json files.
            dataFile.delete();
        }
        return "";
    }

    // import contract prices from local json file
    private String importContractPrices() {
        // Rebuilds contract_prices from the JSON file by streaming it with Gson one element at a
        // time, so the file is never held in memory as a whole. Always returns ""; problems reach
        // errors only, which downloadAll does not treat as fatal.
        TrackerSync.FileType dataType = TrackerSync.FileType.CONTRACT_PRICES;
        // A cancel requested earlier skips the method before anything is deleted.
        if(ProgressDialogFragment.isCancelled()) {
            return "";
        }
        // Contract prices come only as JSON, so the file name is asked for with true, whatever
        // jsonFormat says.
        String dataFileName = dataType.getFileName(true);
        File dataFile = AppHelper.getExistingFile(dataDir, dataFileName);
        // Counts elements read, both for the percentage and for naming the element in a
        // malformed-JSON message.
        int cnt = 0;
        // A missing file returns before the DELETE, so the stored contract prices stay.
        if(dataFile == null) {
            return "";
        }
        // delete old data
        Database.executeSql("DELETE FROM `contract_prices`");

        // import new data
        reportProgress(dataType, 0,0);
        // One Gson instance maps every element; fromJson on the reader consumes exactly one array
        // element each time.
        Gson mapper = new Gson();
        // countRecords reads the whole file once only to count elements. It wraps an IOException,
        // malformed JSON included, in a RuntimeException, and since the call is outside the try
        // that exception reaches runImport's catch and the run is rolled back.
        int maxCnt = countRecords(dataFile);
        // The streams opened below are closed only on the normal path; the catches below do not
        // close them.
        try {
            FileInputStream inStream = new FileInputStream(dataFile);
            JsonReader reader = new JsonReader(new InputStreamReader(inStream));
            // open contract array
            reader.beginArray();  // [
            // hasNext is false at the closing bracket, so an empty array "[]" inserts nothing and
            // leaves the table empty.
            while (reader.hasNext()) {
                cnt++;
                // convert to contract_price object
                JsonContractPrice jsonContractPrice = (JsonContractPrice)mapper.fromJson(reader,
                    JsonContractPrice.class);
                // A record whose check_constructor is false is noted in errors but still inserted;
                // only a cancel seen at that moment stops the loop.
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
                    // The cancel check and the progress report run on every 50th record. With 120
                    // records the updates come at 50 and 100, and no final update at 120 follows.
                    if(ProgressDialogFragment.isCancelled()) {
                        return "";
                    }
                    reportProgress(TrackerSync.FileType.CONTRACT_PRICES, cnt,maxCnt);
                }
                // import new contract price
                AbstractMap<String, Object> map = new LinkedHashMap<>();
                // contract, product and price are always written; the two optional columns below
                // are left out of the insert when empty.
                map.put("contract", jsonContractPrice.contract);
                map.put("product", jsonContractPrice.product);
                map.put("price", jsonContractPrice.price);
                // description and price_type are added only when not empty, so an empty string
                // never overwrites the column's default.
                if(!jsonContractPrice.description.isEmpty()) {
                    map.put("description", jsonContractPrice.description);
                }
                if(!jsonContractPrice.price_type.isEmpty()) {
                    map.put("price_type", jsonContractPrice.price_type);
                }
                String sql = AppUtils.buildInsertSql("contract_prices", map, false);
                Database.database.execSQL(sql);
            }
            reader.endArray();  // ]
            reader.close();
            inStream.close();
        } catch (MalformedJsonException e) {
            // A malformed-JSON failure names the last element counted; with cnt 0 describeError
            // leaves out the exception text.
            errors.add(describeError(e.toString(), R.string.ErrorJsonParsing, dataFileName, cnt));
        } catch (Exception e) {
            // Any other failure adds only the exception text, without the file name.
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
        // Loads the text contracts file, one contract per pipe-separated line. Contracts in
        // CreatedOnPDA or ExportedToCenter status are kept by the DELETE, and every other contract
        // is removed first.
        TrackerSync.FileType dataType = TrackerSync.FileType.CONTRACTS;
        String dataFileName = dataType.getFileName(jsonFormat);
        File dataFile = AppHelper.getExistingFile(dataDir, dataFileName);
        if(dataFile == null) {
            return "";
        }
        // delete old data
        Database.executeSql("DELETE FROM `contracts` WHERE status <> " +
                AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedOnPDA) + " AND status <> " +
                AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedToCenter));
        // lineCounter counts physical lines, blank ones included, the same way countLines does, so
        // the percentage reaches 100 on the last line.
        int lineCounter = 0;
        int lineCount;
        try {
            // load new data
            BufferedReader reader = new BufferedReader(new FileReader(dataFile));
            // count lines
            lineCount = countLines(dataFile);

            // Declared outside the loop but reset at the start of each line's parse below.
            String currency = "";
            String isCalculation = "";
            String status;
            String line;
            // Each line is
            // uuid|code|company|client|is_supplier|is_basic|name|price_type|discount|account,
            // optionally followed by currency and is_calculation.
            while ((line = reader.readLine()) != null) {
                lineCounter++;
                // first line can have BOM
                if (lineCounter==1) {
                    line = stripBom(line);
                }
                // check for cancel
                if(lineCounter%batchSize==0) {
                    // The cancel check runs before the empty-line skip, so blank lines still count
                    // toward the 50-line steps.
                    if(ProgressDialogFragment.isCancelled()) {
                        return "";
                    }
                    reportProgress(TrackerSync.FileType.CONTRACTS, lineCounter, lineCount);
                }
                // Empty lines are skipped after the progress step but before splitting.
                if (line.isEmpty()) {
                    continue;
                }
                // The line is split without escapeSql because the values are bound as parameters
                // in the REPLACE below.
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
                    // The ten mandatory fields are read inside the try, so a line with fewer than
                    // ten fields jumps to the catch.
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
                    // Both optional values are reset on every line; without this, a short line
                    // would take the currency of the line before it.
                    currency = "";
                    isCalculation = "";
                    // With exactly 10 fields both optional values stay empty. With 11 fields
                    // currency comes from index 10. With 12, is_calculation also comes from index
                    // 11.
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
                // Rows are marked DemoData or CreatedInCenter. Neither status is kept by the
                // DELETE at the top, so the next import replaces these rows.
                status = demo
                    ? "" + AppUtils.exportStatusToInt(MyApplication.ClientStatus.DemoData)
                    : "" + AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedInCenter);

                // REPLACE lets a contract whose key is already present be overwritten instead of
                // failing the insert.
                String sql = "REPLACE INTO `contracts` (uuid, code, company, client, " +
                        "is_supplier, is_basic, name, price_type, discount, account, " +
                        "currency, is_calculation, status) " +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
                Database.database.execSQL(sql, new Object[]{id, code, company, client,
                        isSupplier, isBasic, name, priceType, discount, account, currency,
                        isCalculation, status});
            }
            // 100% on progress bar
            reportProgress(TrackerSync.FileType.CONTRACTS, lineCounter, lineCount);
            // Closed only on the normal path; an exception leaves the reader to the catch.
            reader.close();
        } catch (Exception e) {
            // A read or SQL failure is recorded in errors, but the method still deletes the file
            // and returns "", so downloadAll goes on.
            logError(e, dataFileName, lineCounter, "11987136-dedb-11ed-b5ea-0242ac120002");
        }
        // Runs after the catch too, so a file that failed halfway is still removed.
        dataFile.delete();
        return "";
    }

    /**
     * Loads one document type from its file: a JSON array of documents with nested lines, or a
     * text file of [HEAD] and [ROWS] sections. Errors go to errors and end the method early;
     * downloadAll does not check them and goes on to the next type.
     */
    private void importDocument(TrackerSync.FileType fileType, Document.DocumentType docType) {
        if (ProgressDialogFragment.isCancelled())
            return;
        // The local fileName shadows the field that finish records, so the package name is not
        // affected.
        String fileName = fileType.getFileName(jsonFormat);
        File file = AppHelper.getExistingFile(dataDir, fileName);
        String table = docType.getTableName();
        // Removes the property values of documents in this table that are in neither CreatedOnPDA
        // nor ExportedToCenter status. It runs even when no file arrived, because the file check
        // comes later.
        if (MyApplication.getAppState().isPropertyTable(table))
            Database.executeSql("DELETE FROM `property_values` WHERE object IN ( " +
                    "SELECT uuid FROM `" + table + "` WHERE status <> " +
                    AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedOnPDA) + " AND status <> " +
                    AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedToCenter) + ")");
        // The same rule applied to category values, in tables that carry categories.
        if (MyApplication.getAppState().isCategoryTable(table))
            Database.executeSql("DELETE FROM `category_values` WHERE object IN ( " +
                    "SELECT uuid FROM `" + table + "` WHERE status <> " +
                    AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedOnPDA) + " AND status <> " +
                    AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedToCenter) + ")");
        // For orders and sales, debt is zeroed on every row left in the table, so only documents
        // in the new file get a debt again.
        if (AppUtils.isOrderOrSale(docType))
            Database.executeSql("UPDATE `" + table + "` SET debt=0");
        // Without a file the method ends here, before updateIdentities, after the cleanup above
        // has already run.
        if (file == null)
            return;
        // JSON form: a top-level array of document objects, streamed with Gson one document at a
        // time.
        if (jsonFormat) {
            int number = 0;
            reportProgress(fileType, 0, 0);
            Gson mapper = new Gson();
            // countRecords runs outside the try, so its RuntimeException for a malformed or
            // unreadable file reaches runImport and rolls the run back.
            int totalCount = countRecords(file);
            try {
                FileInputStream inputStream = new FileInputStream(file);
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
                // The streams are closed only on the normal path; the catches return without
                // closing them.
                reader.beginArray();
                while (reader.hasNext()) {
                    number++;
                    JsonDocument document = mapper.fromJson(reader, JsonDocument.class);
                    // A document with check_constructor false stops this type at once, leaving the
                    // documents already inserted in place.
                    if (!document.check_constructor) {
                        errors.add(fileName + ": check_constructor is false");
                        return;
                    }
                    // Every 50th document checks for cancel and updates the progress text.
                    if (number % 50 == 0) {
                        if (ProgressDialogFragment.isCancelled())
                            return;
                        reportProgress(fileType, number, totalCount);
                    }
                    // Existing lines of the document are cleared before its header and lines are
                    // written, so a document sent again does not gather duplicate lines.
                    if (docType.hasLines()) {
                        String deleteLinesSql = "DELETE FROM `" + table + "_lines` WHERE document = ?";
                        try {
                            Database.database.execSQL(deleteLinesSql, new Object[]{document.uuid});
                        }
                        catch (Exception ex) {
                            errors.add(describeLineError(ex.toString(), R.string.ErrorLoadingData, fileName, 0));
                            return;
                        }
                    }
                    AbstractMap<String, Object> values = new LinkedHashMap<String, Object>();
                    // Status is a string holding a number: DemoData in demo mode, otherwise
                    // CreatedInCenter, or ExportedAndExistingInCenter when document_pda is true.
                    String status = "";
                    // Demo takes priority over document_pda, so demo documents never get a centre
                    // status.
                    if (demo)
                        status += AppUtils.exportStatusToInt(MyApplication.ClientStatus.DemoData);
                    else if (!document.document_pda)
                        status += AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedInCenter);
                    else
                        status += AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedAndExistingInCenter);
                    values.put("uuid", document.uuid);
                    values.put("code", document.code.trim());
                    values.put("date", AppUtils.normalizeDate(document.date));
                    values.put("base", document.base);
                    values.put("comment", AppUtils.escapeSql(document.comment));
                    values.put("posting", document.posting);
                    values.put("status", status);
                    // is_protected is written only outside demo mode; demo documents keep the
                    // column default.
                    if (!demo)
                        values.put("is_protected", AppUtils.boolToInt(document.is_protected));
                    // The header columns written depend on the document type through the AppUtils
                    // predicates, e.g. an inventory operation gets no client, contract, partner or
                    // agreement.
                    if (AppUtils.isTradeDocumentWithCash(docType)) {
                        values.put("sum", document.sum);
                        values.put("currency", document.currency);
                        values.put("currency_rate", document.currency_rate);
                    }
                    if (AppUtils.isOrderOrSale(docType)) {
                        // A zero debt is left out of the insert, so those documents keep the 0 set
                        // by the UPDATE above or the column default.
                        if (document.debt != 0)
                            values.put("debt", document.debt);
                    }
                    if (AppUtils.isSaleOrPurchase(docType))
                        values.put("company", document.company);
                    if (AppUtils.isTradeDocument(docType))
                        values.put("store", document.store);
                    // Counterparty columns are written for every type that is not an inventory
                    // operation.
                    if (!AppUtils.isInventoryOperation(docType)) {
                        values.put("client", document.client);
                        values.put("contract", document.contract);
                        values.put("partner", document.partner);
                        values.put("agreement", document.agreement);
                    }
                    if (AppUtils.isOrderOrSaleOnly(docType))
                        values.put("address", AppUtils.escapeSql(document.address));
                    if (AppUtils.isSaleOrOrder(docType))
                        values.put("shipping_date", AppUtils.normalizeDate(document.shipping_date));
                    // A zero colour is treated as no colour and left out.
                    if (document.background_color != 0)
                        values.put("background_color", document.background_color);
                    // The header row is written before its lines, all in the transaction runImport
                    // opened.
                    String insertSql = AppUtils.buildInsertSql(table, values, true);
                    Database.database.execSQL(insertSql);
                    // Product lines; price_type is always stored empty here, whatever the source
                    // holds.
                    for (JsonDocument.RowProduct product: document.products) {
                        AbstractMap<String, Object> lineValues = new LinkedHashMap<String, Object>();
                        lineValues.put("document", document.uuid);
                        lineValues.put("product", product.getProduct());
                        lineValues.put("description", product.getDescription());
                        lineValues.put("unit", product.getUnit());
                        lineValues.put("count", product.count);
                        lineValues.put("price", product.price);
                        lineValues.put("discount", product.discount);
                        lineValues.put("sum", product.sum);
                        // Written as an empty string and not taken from the JSON line.
                        lineValues.put("price_type", "");
                        lineValues.put("is_box", AppUtils.boolToInt(product.is_box));
                        String lineSql = AppUtils.buildInsertSql(table + "_lines", lineValues, false);
                        Database.database.execSQL(lineSql);
                    }
                    // Linked-document lines (table_name, base, sum) go into the same _lines table
                    // as the product lines.
                    for (JsonDocument.RowDocuments documentLine: document.documents) {
                        AbstractMap<String, Object> lineValues = new LinkedHashMap<String, Object>();
                        lineValues.put("document", document.uuid);
                        lineValues.put("table_name", documentLine.getTableName());
                        lineValues.put("base", documentLine.getBase());
                        lineValues.put("sum", documentLine.sum);
                        String lineSql = AppUtils.buildInsertSql(table + "_lines", lineValues, false);
                        Database.database.execSQL(lineSql);
                    }
                    // A cash document without linked documents gets one line built from its own
                    // base and sum, so it always has at least one line.
                    if (AppUtils.isCashOperation(docType) && document.documents.isEmpty()) {
                        AbstractMap<String, Object> lineValues = new LinkedHashMap<String, Object>();
                        lineValues.put("document", document.uuid);
                        lineValues.put("base", document.base);
                        lineValues.put("sum", document.sum);
                        String lineSql = AppUtils.buildInsertSql(table + "_lines", lineValues, false);
                        Database.database.execSQL(lineSql);
                    }
                    // Property and category rows get the table name in table_name and the document
                    // uuid in object; a row that fails to insert is skipped silently inside these
                    // helpers.
                    insertPropertyValues(document.properties, table, document.uuid);
                    insertCategoryValues(document.categories, table, document.uuid);
                }
                // On success the JSON branch updates identities and returns here, leaving the file
                // for finish to delete with the other .json files.
                Document.updateIdentities(docType);
                reader.endArray();
                reader.close();
                inputStream.close();
                return;
            }
            catch (MalformedJsonException ex) {
                // The malformed-JSON message names the document counted last; with number 0 it
                // carries no exception text.
                errors.add(describeError(ex.toString(), R.string.ErrorJsonParsing, fileName, number));
                return;
            }
            catch (Exception ex) {
                // Any other failure adds only the exception text; identities are not updated.
                errors.add(ex.toString());
                return;
            }
        }
        else {
            // Text form: a [HEAD] marker starts header lines and [ROWS] starts line records.
            // Parsing begins in header mode, so lines before any marker count as headers.
            int number = 0;
            // Counted with countLines before the file is opened for reading, so the total covers
            // blank and marker lines too.
            int totalCount = countLines(file);
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                // Flips with each marker line and decides whether a line goes to saveDocument or
                // to insertDocumentLine.
                boolean parsingHead = true;
                String line;
                while ((line = reader.readLine()) != null) {
                    number++;
                    // number counts every physical line, markers included, and is the line number
                    // shown in error texts.
                    if (number == 1)
                        line = stripBom(line);
                    // The cancel check runs every 50 physical lines, before markers and blank
                    // lines are skipped.
                    if (number % 50 == 0) {
                        if (ProgressDialogFragment.isCancelled())
                            return;
                        reportProgress(fileType, number, totalCount);
                    }
                    // Markers match after trimming and regardless of case, so " [rows] " also
                    // switches to rows.
                    if (line.trim().equalsIgnoreCase("[HEAD]")) {
                        parsingHead = true;
                        continue;
                    }
                    if (line.trim().equalsIgnoreCase("[ROWS]")) {
                        parsingHead = false;
                        continue;
                    }
                    // The location text is rebuilt for every line and appended to any error from
                    // parsing or saving that line.
                    String fileAndLine = "(" + MyApplication.getInstance().getString(R.string.file) + ": " +
                            fileName + ", " + MyApplication.getInstance().getString(R.string.line) + ": " + number + ")";
                    // The whole line is escaped before parsing, so fields that saveDocument and
                    // insertDocumentLine put into SQL text arrive escaped.
                    line = AppUtils.escapeSql(line);
                    if (line.isEmpty())
                        continue;
                    // A line counts as a header only while the last marker seen was [HEAD], or
                    // when no marker has been seen.
                    if (parsingHead) {
                        // parse fills the static ExchangeRecord fields and saveDocument reads
                        // them, so the two calls must stay in this order for the same line.
                        ExchangeRecord.parse(line, fileAndLine);
                        String exchangeError = ExchangeRecord.errorText;
                        if (!exchangeError.isEmpty()) {
                            errors.add(exchangeError);
                            return;
                        }
                        // saveDocument also clears the lines of this document; the [ROWS] that
                        // follow then refill them.
                        String documentError = saveDocument(docType, fileAndLine);
                        if (!documentError.isEmpty()) {
                            errors.add(documentError);
                            return;
                        }
                    }
                    // Row lines go to insertDocumentLine together with the document uuid kept in
                    // ExchangeRecord.code.
                    if (!parsingHead) {
                        // Rows attach to ExchangeRecord.code, the uuid of the last header parsed;
                        // rows before any header use whatever that static field holds.
                        String lineError = insertDocumentLine(line, ExchangeRecord.code, docType, fileAndLine);
                        if (!lineError.isEmpty()) {
                            errors.add(lineError);
                            return;
                        }
                    }
                }
                // A final report after the loop lets the progress reach 100 percent.
                reportProgress(fileType, number, totalCount);
                reader.close();
            }
            catch (Exception ex) {
                // A failure is logged and recorded, and the method returns; the file stays and
                // identities are not updated.
                logError(ex, fileName, number, "119855b6-dedb-11ed-b5ea-0242ac120002");
                return;
            }
        }
        // Only a clean read of the text file reaches here; every early return above skips both the
        // delete and the identity update.
        file.delete();
        Document.updateIdentities(docType);
    }

    /**
     * Runs every importer in dependency order inside the transaction runImport opened. It returns
     * false so that the run rolls back on errors from the first seven steps, from the gated
     * reference and client loaders, and from document preparation. Errors from categories, print
     * forms, prohibitions, recommended products, prices, contract prices, remains and reports are
     * only recorded.
     */
    private boolean downloadAll() {
        // Rules and settings come first and load whenever their file exists; importSettings ends
        // by reloading all settings, which later steps read, such as the default price type in
        // loadPriceTypes.
        String error = importRules();
        if (!error.isEmpty()) {
            errors.add(error);
            return false;
        }

        // The settings importer also empties and refills view_order and document_dependencies.
        error = importSettings();
        if (!error.isEmpty()) {
            errors.add(error);
            return false;
        }

        // From here to the currencies, each loader returns "" when its file is missing, so a
        // package without them passes.
        error = importCompanies();
        if (!error.isEmpty()) {
            errors.add(error);
            return false;
        }

        error = importStores();
        if (!error.isEmpty()) {
            errors.add(error);
            return false;
        }

        error = loadPriceGroups();
        if (!error.isEmpty()) {
            errors.add(error);
            return false;
        }

        error = loadPriceTypes();
        if (!error.isEmpty()) {
            errors.add(error);
            return false;
        }

        error = loadCurrencies();
        if (!error.isEmpty()) {
            errors.add(error);
            return false;
        }

        // Categories, print forms and prohibitions only record their errors; the run continues
        // without them.
        error = loadCategories();
        if (!error.isEmpty()) {
            errors.add(error);
        }

        error = loadPrintForms();
        if (!error.isEmpty()) {
            errors.add(error);
        }

        error = loadProhibitions();
        if (!error.isEmpty()) {
            errors.add(error);
        }

        // From here on most loaders run only when their kind is in loadedTables, which means it
        // belongs to the scope and filterAvailable found its file.
        if (this.loadedTables.contains(TrackerSync.FileType.AGREEMENT_PRICEGROUPS)) {
            error = loadAgreementPricegroups(this.dataDir);
            if (!error.isEmpty()) {
                errors.add(error);
                return false;
            }
        }

        // loadAgreements runs before downloadPartners. It clears only agreements without a partner
        // and downloadPartners only those with one, so neither removes the other's rows.
        if (this.loadedTables.contains(TrackerSync.FileType.AGREEMENTS)) {
            error = loadAgreements();
            if (!error.isEmpty()) {
                errors.add(error);
                return false;
            }
        }

        // Properties load before products and clients, whose JSON records carry property values
        // that refer to them.
        if (this.loadedTables.contains(TrackerSync.FileType.PROPERTIES)) {
            error = importProperties();
            if (!error.isEmpty()) {
                errors.add(error);
                return false;
            }
        }

        // In JSON mode loadProducts also fills descriptions, units, scancodes, prices and remains
        // from nested data; the three text-only loaders below therefore run only for the text
        // format.
        if (this.loadedTables.contains(TrackerSync.FileType.PRODUCTS)) {
            error = loadProducts();
            if (!error.isEmpty()) {
                errors.add(error);
                return false;
            }
        }

        // Units, descriptions and scancodes come as separate files only in the text format.
        if (!this.jsonFormat && this.loadedTables.contains(TrackerSync.FileType.UNITS)) {
            error = importUnits();
            if (!error.isEmpty()) {
                errors.add(error);
                return false;
            }
        }

        if (!this.jsonFormat && this.loadedTables.contains(TrackerSync.FileType.DESCRIPTIONS)) {
            error = loadDescriptions();
            if (!error.isEmpty()) {
                errors.add(error);
                return false;
            }
        }

        if (!this.jsonFormat && this.loadedTables.contains(TrackerSync.FileType.SCANCODES)) {
            error = importScancodes();
            if (!error.isEmpty()) {
                errors.add(error);
                return false;
            }
        }

        // In JSON mode importClients also deletes centre-owned contracts and loads the nested
        // contracts, addresses, recommended products and discounts.
        if (this.loadedTables.contains(TrackerSync.FileType.CLIENTS)) {
            error = importClients();
            if (!error.isEmpty()) {
                errors.add(error);
                return false;
            }
        }

        // importContracts always parses pipe-separated text; its file name still depends on
        // jsonFormat.
        if (this.loadedTables.contains(TrackerSync.FileType.CONTRACTS)) {
            error = importContracts();
            if (!error.isEmpty()) {
                errors.add(error);
                return false;
            }
        }

        // Partner segments load before the partners that refer to them; both run only when
        // PARTNERS is in loadedTables.
        if (this.loadedTables.contains(TrackerSync.FileType.PARTNERS)) {
            error = loadPartnerSegments();
            if (!error.isEmpty()) {
                errors.add(error);
                return false;
            }

            error = downloadPartners();
            if (!error.isEmpty()) {
                errors.add(error);
                return false;
            }
        }

        // Recommended products come as a separate file only in text mode; in JSON they are nested
        // in clients and partners.
        if (!this.jsonFormat && this.loadedTables.contains(TrackerSync.FileType.RECOMMENDED_PRODUCTS)) {
            error = loadRecommendedProducts();
            if (!error.isEmpty()) {
                errors.add(error);
            }
        }

        // importAddresses and importPropertyValues return at once in JSON mode and put their
        // errors straight into errors.
        if (this.loadedTables.contains(TrackerSync.FileType.ADDRESSES)) {
            importAddresses();
        }

        // In the text format this replaces every property value, including those loaded for
        // documents earlier.
        if (this.loadedTables.contains(TrackerSync.FileType.PROPERTY_VALUES)) {
            importPropertyValues();
        }

        // Prices load after products. In JSON mode loadProducts fills prices itself and leaves the
        // prices_cut rebuild to downloadPrices whenever PRICES is loaded.
        if (this.loadedTables.contains(TrackerSync.FileType.PRICES)) {
            error = downloadPrices();
            if (!error.isEmpty()) {
                errors.add(error);
            }
        }

        // Contract prices refer to contracts loaded above and always return "", so this check
        // never adds anything.
        if (this.loadedTables.contains(TrackerSync.FileType.CONTRACT_PRICES)) {
            error = importContractPrices();
            if (!error.isEmpty()) {
                errors.add(error);
            }
        }

        // importRemains also rebuilds remains_cut when its file is absent.
        if (this.loadedTables.contains(TrackerSync.FileType.REMAINS)) {
            error = importRemains();
            if (!error.isEmpty()) {
                errors.add(error);
            }
        }

        // prepareDocumentImport must come before the document imports; it deletes the centre-owned
        // documents of every kind about to load, so documents the centre stopped sending
        // disappear.
        error = prepareDocumentImport();
        if (!error.isEmpty()) {
            errors.add(error);
            return false;
        }
        // Document errors are recorded inside importDocument and never stop the run.
        if (this.loadedTables.contains(TrackerSync.FileType.ORDERS)) {
            importDocument(TrackerSync.FileType.ORDERS, Document.DocumentType.ORDER);
        }
        if (this.loadedTables.contains(TrackerSync.FileType.SALES)) {
            importDocument(TrackerSync.FileType.SALES, Document.DocumentType.SALE);
        }
        if (this.loadedTables.contains(TrackerSync.FileType.SALE_RETURNS)) {
            importDocument(TrackerSync.FileType.SALE_RETURNS, Document.DocumentType.SALE_RETURN);
        }
        if (this.loadedTables.contains(TrackerSync.FileType.PURCHASE_ORDERS)) {
            importDocument(TrackerSync.FileType.PURCHASE_ORDERS, Document.DocumentType.PURCHASE_ORDER);
        }
        if (this.loadedTables.contains(TrackerSync.FileType.PURCHASES)) {
            importDocument(TrackerSync.FileType.PURCHASES, Document.DocumentType.PURCHASE);
        }
        if (this.loadedTables.contains(TrackerSync.FileType.PURCHASE_RETURNS)) {
            importDocument(TrackerSync.FileType.PURCHASE_RETURNS, Document.DocumentType.PURCHASE_RETURN);
        }
        // Visit plans are not part of prepareDocumentImport, and importVisitPlans keeps plans
        // already on the device.
        if (this.loadedTables.contains(TrackerSync.FileType.VISIT_PLANS)) {
            importVisitPlans();
        }

        // Cash documents go through importDocument in JSON mode and through importLines in text
        // mode, where each line is a whole header record without [HEAD]/[ROWS] sections.
        if (this.jsonFormat) {
            if (this.loadedTables.contains(TrackerSync.FileType.CASH)) {
                importDocument(TrackerSync.FileType.CASH, Document.DocumentType.CASH);
            }
            if (this.loadedTables.contains(TrackerSync.FileType.CASH_MINUS)) {
                importDocument(TrackerSync.FileType.CASH_MINUS, Document.DocumentType.CASH_MINUS);
            }
        } else {
            if (this.loadedTables.contains(TrackerSync.FileType.CASH)) {
                importLines(TrackerSync.FileType.CASH, Document.DocumentType.CASH);
            }
            if (this.loadedTables.contains(TrackerSync.FileType.CASH_MINUS)) {
                importLines(TrackerSync.FileType.CASH_MINUS, Document.DocumentType.CASH_MINUS);
            }
        }

        // importReports may return null when cancelled, so TextUtils.isEmpty is used instead of
        // isEmpty().
        if (this.loadedTables.contains(TrackerSync.FileType.REPORTS)) {
            error = importReports();
            if (!TextUtils.isEmpty(error)) {
                errors.add(error);
            }
        }
        // Commit records load after the documents so that updateCommitted can match them against
        // the rows just imported.
        importCommitDocs();
        updateCommitted();

        // Without a calculations file, a run whose scope covers documents empties the table so
        // that old calculations do not remain; the PRODUCTS and CLIENTS scopes leave it as it is.
        if (this.loadedTables.contains(TrackerSync.FileType.CALCULATIONS)) {
            importCalculations();
        } else if (this.scope == DownloadScope.ALL || this.scope == DownloadScope.DOCUMENTS) {
            Database.executeSql("DELETE FROM `calculations`");
        }
        // True means only that no fatal step failed; recorded errors are still shown by finish.
        return true;
    }

    /**
     * Loads the JSON partners file; each partner may carry nested contracts, agreements,
     * addresses, recommended products, discounts and calculations. All failures go to errors and
     * it returns "" in every case, so downloadAll always continues.
     */
    private String downloadPartners() {
        if (app.base.ProgressDialogFragment.isCancelled()) {
            return "";
        }
        // Partners come only as JSON, so the name is asked for with true.
        String fileName = TrackerSync.FileType.PARTNERS.getFileName(true);
        File file = AppHelper.getExistingFile(this.dataDir, fileName);
        if (file != null) {
            // Tables filled only from this file are emptied, agreements only where they have a
            // partner. Contracts, addresses and recommended products are inserted below without a
            // delete here.
            Database.executeSql("DELETE FROM `partners`");
            Database.executeSql("DELETE FROM `agreements` WHERE partner <> ''");
            Database.executeSql("DELETE FROM `partner_calculations`");
            Database.executeSql("DELETE FROM `partner_discounts`");
            try {
                reportProgress(TrackerSync.FileType.PARTNERS, 0, 0);
                // The whole file is parsed into memory as one JSONArray.
                JSONArray jsonArray = new JSONArray(AppHelper.readFileText(file));
                for (int i = 0; i < jsonArray.length(); ++i) {
                    // Progress and cancel are checked at index 0, 50, 100 and so on, before each
                    // such partner.
                    if (i % 50 == 0) {
                        if (app.base.ProgressDialogFragment.isCancelled()) {
                            return "";
                        }
                        reportProgress(TrackerSync.FileType.PARTNERS, i, jsonArray.length());
                    }
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String uuid = jsonObject.getString("uuid");
                    // getBooleanByPath reads is_folder leniently; a folder gets only the common
                    // columns.
                    boolean isFolder = JsonUtils.getBooleanByPath(jsonObject, "is_folder");
                    // Each partner row is marked DemoData or CreatedInCenter.
                    String status = demo ?
                            "" + AppUtils.exportStatusToInt(MyApplication.ClientStatus.DemoData) :
                            "" + AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedInCenter);

                    AbstractMap<String, Object> dataSet = new LinkedHashMap<>();
                    dataSet.put("uuid", uuid);
                    dataSet.put("code", JsonUtils.getStringByPath(jsonObject, "code"));
                    dataSet.put("is_folder", AppUtils.boolToInt(isFolder));
                    dataSet.put("parent", JsonUtils.getStringByPath(jsonObject, "parent"));
                    dataSet.put("name", AppUtils.escapeSql(jsonObject.getString("name")));
                    dataSet.put("name_upper", AppUtils.escapeSql(jsonObject.getString("name").toUpperCase()));
                    dataSet.put("status", status);
                    // Address, telephone and account are written only for partners that are not
                    // folders.
                    if (!isFolder) {
                        dataSet.put("address", AppUtils.escapeSql(JsonUtils.getStringByPath(jsonObject, "address")));
                        String phone = AppUtils.escapeSql(JsonUtils.getStringByPath(jsonObject, "telephone"));
                        if (!TextUtils.isEmpty(phone)) {
                            dataSet.put("telephone", phone);
                            // telephone_search keeps the digits only, e.g. "+38 (050) 123-45"
                            // becomes "3805012345".
                            dataSet.put("telephone_search", phone.replaceAll("\\D+", ""));
                        }
                        dataSet.put("account", JsonUtils.getDoubleByPath(jsonObject, "account"));
                    }

                    // The partner row is written before its nested rows, all of which carry its
                    // uuid.
                    String sql = AppUtils.buildInsertSql("partners", dataSet, true);
                    Database.database.execSQL(sql);

                    // Each nested array is optional and guarded by has(); a missing required key
                    // such as uuid or name makes getString throw a JSONException that ends the
                    // whole load.
                    if (jsonObject.has("contracts")) {
                        JSONArray contractsArray = jsonObject.getJSONArray("contracts");
                        for (int j = 0; j < contractsArray.length(); ++j) {
                            JSONObject contract = contractsArray.getJSONObject(j);
                            String contractStatus = demo ?
                                    "" + AppUtils.exportStatusToInt(MyApplication.ClientStatus.DemoData) :
                                    "" + AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedInCenter);

                            AbstractMap<String, Object> contractDataSet = new LinkedHashMap<>();
                            contractDataSet.put("uuid", contract.getString("uuid"));
                            contractDataSet.put("code", JsonUtils.getStringByPath(contract, "code"));
                            contractDataSet.put("company", JsonUtils.getStringByPath(contract, "company"));
                            contractDataSet.put("client", JsonUtils.getStringByPath(contract, "client"));
                            contractDataSet.put("partner", uuid);
                            // The supplier flag is read from the "supplier" key here, while
                            // importClients also accepts is_supplier.
                            contractDataSet.put("is_supplier", AppUtils.boolToInt(JsonUtils.getBooleanByPath(contract, "supplier")));
                            contractDataSet.put("is_basic", AppUtils.boolToInt(JsonUtils.getBooleanByPath(contract, "is_basic")));
                            contractDataSet.put("name", AppUtils.escapeSql(contract.getString("name")));
                            contractDataSet.put("price_type", JsonUtils.getStringByPath(contract, "price_type"));
                            contractDataSet.put("discount", JsonUtils.getDoubleByPath(contract, "discount"));
                            contractDataSet.put("account", JsonUtils.getDoubleByPath(contract, "account"));
                            contractDataSet.put("currency", JsonUtils.getStringByPath(contract, "currency"));
                            contractDataSet.put("is_calculation", AppUtils.boolToInt(JsonUtils.getBooleanByPath(contract, "is_calculation")));
                            contractDataSet.put("status", contractStatus);

                            String contractSql = AppUtils.buildInsertSql("contracts", contractDataSet, true);
                            Database.database.execSQL(contractSql);
                        }
                    }

                    // Agreements keep their company from a required key, so a missing company ends
                    // the load.
                    boolean containsAgreements = jsonObject.has("agreements");
                    if (containsAgreements) {
                        JSONArray agreementsArray = jsonObject.getJSONArray("agreements");
                        for (int j = 0; j < agreementsArray.length(); ++j) {
                            JSONObject agreement = agreementsArray.getJSONObject(j);

                            AbstractMap<String, Object> agreementDataSet = new LinkedHashMap<>();
                            agreementDataSet.put("uuid", agreement.getString("uuid"));
                            agreementDataSet.put("segment", JsonUtils.getStringByPath(agreement, "segment"));
                            // Linking each agreement to this partner is what lets the next run's
                            // partner-limited DELETE find it.
                            agreementDataSet.put("partner", uuid);
                            agreementDataSet.put("company", agreement.getString("company"));
                            agreementDataSet.put("name", AppUtils.escapeSql(agreement.getString("name")));
                            agreementDataSet.put("price_type", JsonUtils.getStringByPath(agreement, "price_type"));
                            agreementDataSet.put("discount", JsonUtils.getDoubleByPath(agreement, "discount"));
                            agreementDataSet.put("currency", JsonUtils.getStringByPath(agreement, "currency"));

                            String agreementSql = AppUtils.buildInsertSql("agreements", agreementDataSet, false);
                            Database.database.execSQL(agreementSql);
                        }
                    }

                    if (jsonObject.has("addresses")) {
                        JSONArray addressesArray = jsonObject.getJSONArray("addresses");
                        for (int j = 0; j < addressesArray.length(); ++j) {
                            JSONObject address = addressesArray.getJSONObject(j);
                            // An address without a uuid gets a random one, so the same address
                            // receives a new uuid on every import.
                            String addressUuid = address.has("uuid") ?
                                    address.getString("uuid") : UUID.randomUUID().toString();

                            AbstractMap<String, Object> addressDataSet = new LinkedHashMap<>();
                            addressDataSet.put("uuid", addressUuid);
                            addressDataSet.put("client", uuid);
                            addressDataSet.put("name", AppUtils.escapeSql(address.getString("name")));

                            String addressSql = AppUtils.buildInsertSql("addresses", addressDataSet, false);
                            Database.database.execSQL(addressSql);
                        }
                    }

                    // The source key is quantity, stored in the count column.
                    if (jsonObject.has("recommended_products")) {
                        JSONArray recommendedProductsArray = jsonObject.getJSONArray("recommended_products");
                        for (int j = 0; j < recommendedProductsArray.length(); ++j) {
                            JSONObject recommendedProduct = recommendedProductsArray.getJSONObject(j);

                            AbstractMap<String, Object> recommendedDataSet = new LinkedHashMap<>();
                            recommendedDataSet.put("client", uuid);
                            recommendedDataSet.put("product", recommendedProduct.getString("product"));
                            recommendedDataSet.put("description", JsonUtils.getStringByPath(recommendedProduct, "description"));
                            recommendedDataSet.put("count", recommendedProduct.getDouble("quantity"));

                            String recommendedSql = AppUtils.buildInsertSql("recommended_products", recommendedDataSet, true);
                            Database.database.execSQL(recommendedSql);
                        }
                    }

                    // Per-product discounts of this partner; both keys are required.
                    if (jsonObject.has("discounts")) {
                        JSONArray discountsArray = jsonObject.getJSONArray("discounts");
                        for (int j = 0; j < discountsArray.length(); ++j) {
                            JSONObject discount = discountsArray.getJSONObject(j);

                            AbstractMap<String, Object> discountDataSet = new LinkedHashMap<>();
                            discountDataSet.put("partner", uuid);
                            discountDataSet.put("product", discount.getString("product"));
                            discountDataSet.put("discount", discount.getDouble("discount"));

                            String discountSql = AppUtils.buildInsertSql("partner_discounts", discountDataSet, false);
                            Database.database.execSQL(discountSql);
                        }
                    }

                    // Each calculation row gets company, client, contract and account from
                    // required keys.
                    if (jsonObject.has("calculations")) {
                        JSONArray calculationsArray = jsonObject.getJSONArray("calculations");
                        for (int j = 0; j < calculationsArray.length(); ++j) {
                            JSONObject calculation = calculationsArray.getJSONObject(j);

                            AbstractMap<String, Object> calculationDataSet = new LinkedHashMap<>();
                            calculationDataSet.put("company", calculation.getString("company"));
                            calculationDataSet.put("partner", uuid);
                            calculationDataSet.put("client", calculation.getString("client"));
                            calculationDataSet.put("contract", calculation.getString("contract"));
                            calculationDataSet.put("account", calculation.getDouble("account"));

                            String calculationSql = AppUtils.buildInsertSql("partner_calculations", calculationDataSet, false);
                            Database.database.execSQL(calculationSql);
                        }
                    }
                }
            } catch (JSONException ex) {
                logParseError(ex, fileName, 0);
            } catch (Exception ex) {
                // Other failures, database errors included, are recorded the same way; rows
                // inserted before them stay within the transaction.
                logError(ex, fileName, 0, "11986a6a-dedb-11ed-b5ea-0242ac120002");
            }
        }
        // Always "", so downloadAll never aborts because of partners.
        return "";
    }

    /**
     * Replaces the prices table from the prices file in either format and then rebuilds
     * prices_cut, which keeps the highest price per price type and product.
     */
    private String downloadPrices() {
        if (ProgressDialogFragment.isCancelled()) {
            return "";
        }
        // The name follows jsonFormat, so either the text or the JSON file is looked up.
        String fileName = TrackerSync.FileType.PRICES.getFileName(this.jsonFormat);
        File file = AppHelper.getExistingFile(this.dataDir, fileName);
        if (file != null) {
            // Prices already filled by loadProducts from nested JSON data are removed here when a
            // separate prices file arrives.
            Database.executeSql("DELETE FROM `prices`");
            // JSON form is read twice: one pass only counts the entries, the second maps each
            // entry with Gson.
            if (this.jsonFormat) {
                reportProgress(TrackerSync.FileType.PRICES, 0, 0);
                Gson jsonMapper = new Gson();
                int totalCount = 0;
                int rowNumber = 0;
                try {
                    FileInputStream inputStream = new FileInputStream(file);
                    JsonReader jsonStreamReader = new JsonReader(new InputStreamReader(inputStream));
                    // beginArray throws on a file that does not start with an array; the catch
                    // below turns that into an error.
                    jsonStreamReader.beginArray();
                    // The first pass only counts the entries for the progress display
                    while (jsonStreamReader.hasNext()) {
                        ++rowNumber;
                        jsonStreamReader.skipValue();
                    }
                    inputStream.close();
                    totalCount = rowNumber;
                    rowNumber = 0;

                    // The second pass reopens the file from the start.
                    JsonReader priceReader = new JsonReader(new InputStreamReader(new FileInputStream(file)));
                    priceReader.beginArray();
                    while (priceReader.hasNext()) {
                        ++rowNumber;
                        JsonPrice jsonPrice = (JsonPrice) jsonMapper.fromJson(priceReader, JsonPrice.class);
                        // A price with check_constructor false is noted but still inserted, unless
                        // a cancel is pending at that moment.
                        if (!jsonPrice.check_constructor) {
                            errors.add(fileName + ": " + "check_constructor is false");
                            if (app.base.ProgressDialogFragment.isCancelled()) {
                                return "";
                            }
                        }
                        // Every 50th price checks for cancel and reports progress; a cancel
                        // returns before prices_cut is rebuilt.
                        if (rowNumber % 50 == 0) {
                            if (app.base.ProgressDialogFragment.isCancelled()) {
                                return "";
                            }
                            reportProgress(TrackerSync.FileType.PRICES, rowNumber, totalCount);
                        }
                        AbstractMap<String, Object> dataSet = new LinkedHashMap<>();
                        dataSet.put("price_type", jsonPrice.price_type);
                        dataSet.put("product", jsonPrice.product);
                        dataSet.put("description", jsonPrice.description);
                        dataSet.put("price", jsonPrice.price);

                        String sql = AppUtils.buildInsertSql("prices", dataSet, true);
                        Database.database.execSQL(sql);
                    }
                    priceReader.endArray();
                    priceReader.close();
                    inputStream.close();
                } catch (MalformedJsonException ex) {
                    // On a JSON error the method returns before the prices_cut rebuild, and the
                    // file stays for finish to delete.
                    errors.add(this.describeError(ex.toString(), R.string.ErrorJsonParsing, fileName, rowNumber));
                    return "";
                } catch (Exception ex) {
                    errors.add(ex.toString());
                    return "";
                }
            } else {
                // Text form: price_type|product|description|price per line.
                int lineNumber = 0;
                try {
                    BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                    int totalLines = countLines(file);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        if (++lineNumber == 1) {
                            line = stripBom(line);
                        }
                        if (lineNumber % 50 == 0) {
                            if (app.base.ProgressDialogFragment.isCancelled()) {
                                return "";
                            }
                            reportProgress(TrackerSync.FileType.PRICES, lineNumber, totalLines);
                        }
                        // Empty lines are skipped after the progress step.
                        if (line.isEmpty()) {
                            continue;
                        }
                        // Values are bound as parameters, so the line is not escaped here.
                        String[] parts = AppUtils.splitPipe(line);
                        String priceType;
                        String product;
                        String description;
                        String price;
                        try {
                            priceType = parts[0];
                            product = parts[1];
                            description = parts[2];
                            price = parts[3];
                        } catch (Exception ex) {
                            // A short line is logged and skipped with continue, unlike most text
                            // loaders here, which stop at the first bad line.
                            logParseError(ex, fileName, lineNumber);
                            continue;
                        }
                        // REPLACE lets a later line with the same key overwrite an earlier one.
                        String priceSql = "REPLACE INTO `prices` (price_type, product, description, " +
                                "price) VALUES(?, ?, ?, ?);";
                        Database.database.execSQL(priceSql,
                                new Object[]{priceType, product, description, price});
                    }
                    reportProgress(TrackerSync.FileType.PRICES, lineNumber, totalLines);
                    bufferedReader.close();
                } catch (Exception ex) {
                    // A read failure is recorded; the file is deleted anyway just below.
                    logError(ex, fileName, lineNumber, "11986f38-dedb-11ed-b5ea-0242ac120002");
                }
                // Deleted after the loop or after a failure; the JSON file is left for finish.
                file.delete();
            }
        }
        // Reached whenever the method does not return early, even with no prices file, so
        // prices_cut always follows the current prices table.
        Database.executeSql("DELETE FROM `prices_cut`");
        // Example: rows (retail, P1, 10) and (retail, P1, 12) give one prices_cut row (retail, P1,
        // 12).
        Database.executeSql("INSERT INTO `prices_cut` SELECT price_type, product, MAX(price) FROM `prices` GROUP BY price_type, product");
        return "";
    }

    /**
     * Drops the documents that the centre owns (any status but CreatedOnPDA and ExportedToCenter)
     * of each document type about to be loaded, with their lines, property and category values, so
     * that documents the centre no longer sends leave the device. Documents made on the device and
     * not yet confirmed by the centre stay. Returns an error text, or "" on success.
     */
    private String prepareDocumentImport() {
        // The two arrays are parallel: fileTypes[i] loads into the table of documentTypes[i]. An
        // entry added to one must go into the other at the same index.
        FileType[] fileTypes = {ORDERS, SALES, SALE_RETURNS, PURCHASE_ORDERS, PURCHASES, PURCHASE_RETURNS,
                CASH, CASH_MINUS};
        DocumentType[] documentTypes = {DocumentType.ORDER, DocumentType.SALE, DocumentType.SALE_RETURN,
                DocumentType.PURCHASE_ORDER, DocumentType.PURCHASE, DocumentType.PURCHASE_RETURN,
                DocumentType.CASH, DocumentType.CASH_MINUS};
        // The two kept statuses are bound into every statement below, each of which has exactly
        // two placeholders.
        Object[] kept = {AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedOnPDA),
                AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedToCenter)};
        // Runs in the transaction opened by runImport, so a later failure rolls these deletes
        // back.
        for (int i = 0; i < fileTypes.length; i++) {
            // Types not loaded this run keep all their documents.
            if (!loadedTables.contains(fileTypes[i])) continue;
            String table = documentTypes[i].getTableName();
            // Subquery shared by the dependent deletes; it selects the centre-owned documents
            // still in the table.
            String owned = "SELECT uuid FROM `" + table + "` WHERE status <> ? AND status <> ?";
            try {
                // Dependent rows go first because their subquery selects the documents still
                // present; deleting the documents first would leave those rows unmatched.
                Database.database.execSQL("DELETE FROM `property_values` WHERE object IN (" + owned + ")", kept);
                Database.database.execSQL("DELETE FROM `category_values` WHERE object IN (" + owned + ")", kept);
                // Only types with a lines table get their lines deleted.
                if (documentTypes[i].hasLines())
                    Database.database.execSQL("DELETE FROM `" + table + "_lines` WHERE document IN (" + owned + ")", kept);
                // The document rows are deleted last, once nothing depends on them.
                Database.database.execSQL("DELETE FROM `" + table + "` WHERE status <> ? AND status <> ?", kept);
            } catch (Exception e) {
                // The first failure stops the loop; its text makes downloadAll abort and the run
                // roll back.
                AppUtils.logError(e.toString(), "b06dda4f-b507-4d62-8e06-4f38a19dc603");
                return describeLineError(e.toString(), R.string.ErrorLoadingData, fileTypes[i].getFileName(jsonFormat), 0);
            }
        }
        return "";
    }

    /**
     * Replaces print_forms from the JSON print-forms file; skipped entirely in demo mode.
     */
    private String loadPrintForms() {
        // Demo mode returns before the DELETE, so demo runs keep the print forms already stored.
        if (demo) return "";
        if (ProgressDialogFragment.isCancelled()) {
            return "";
        }

        // The table is emptied before the file check, so a package without a print-forms file
        // leaves none.
        Database.executeSql("DELETE FROM `print_forms`");

        JSONArray dataArray;
        final TrackerSync.FileType dataFile = TrackerSync.FileType.PRINT_FORMS;
        int linesProcessed = 0;
        // Print forms come only as JSON, whatever jsonFormat says.
        String filename = dataFile.getFileName(true);

        // Check if file exists
        File dataFileObj = AppHelper.getExistingFile(dataDir, filename);
        // No file: the table stays empty after the DELETE above.
        if (dataFileObj == null) {
            return "";
        }

        try {
            reportProgress(dataFile, 0, 0);

            // The whole file is read into memory and parsed as one array.
            String dataString = AppHelper.readFileText(dataFileObj);
            dataArray = new JSONArray(dataString);

            for (int i = 0; i < dataArray.length(); i++) {
                linesProcessed++;

                JSONObject row = dataArray.getJSONObject(i);

                AbstractMap<String, Object> columns = new LinkedHashMap<>();
                // _id takes the id from the file; getInt throws a JSONException when it is missing
                // or not a number.
                columns.put("_id", row.getInt("id"));
                columns.put("name", AppUtils.escapeSql(row.getString("name")));
                columns.put("query", AppUtils.escapeSql(row.getString("query")));
                columns.put("html", AppUtils.escapeSql(row.getString("html")));
                columns.put("pages", AppUtils.escapeSql(row.getString("pages")));

                String sql = AppUtils.buildInsertSql("print_forms", columns, false);

                Database.database.execSQL(sql);
            }

        } catch (JSONException e) {
            // The returned text is only recorded by downloadAll; forms inserted before the error
            // stay.
            String errorMsg = describeError(e.toString(), R.string.ErrorJsonParsing, filename, linesProcessed);

            AppUtils.logError(errorMsg + "\n" + e, "4dc675a7-22db-4042-9212-cc7cdb6faef1");
            return errorMsg;
        } catch (Exception e) {
            // Other failures go through logError, which also adds the text to errors, and the text
            // is returned as well.
            String errorMsg = describeLineError(e.toString(), R.string.ErrorLoadingData, filename, linesProcessed);

            logError(e, filename, linesProcessed, "4012d29a-a231-457b-89eb-effde32127e9");
            return errorMsg;
        }

        return "";
    }

    /**
     * Loads products in either format. With the "bip" preference set, products and their property
     * values are only deleted and nothing is loaded. Returns an error text only for a JSON failure
     * or a failed check_constructor, which makes downloadAll abort.
     */
    private String loadProducts() {
        if (ProgressDialogFragment.isCancelled()) {
            return "";
        }

        final TrackerSync.FileType dataFile = TrackerSync.FileType.PRODUCTS;
        int linesProcessed = 0;
        String filename = dataFile.getFileName(jsonFormat);

        // Check if file exists
        File dataFileObj = AppHelper.getExistingFile(dataDir, filename);
        // The deletes happen only when a products file exists.
        if (dataFileObj != null) {
            Database.executeSql("DELETE FROM `products`");
            // Product property values go with the products, since the JSON records carry them
            // again.
            Database.executeSql("DELETE FROM `property_values` WHERE table_name='products'");

            // When "bip" is true neither branch runs, so the products table stays empty after the
            // deletes above.
            if (!AppSettings.getBooleanPref("bip", false)) {
                // In JSON mode each product carries its descriptions, units, scancodes, prices,
                // stock and categories, so those tables are emptied here and refilled from the
                // nested data.
                if (jsonFormat) {
                    Database.executeSql("DELETE FROM `descriptions`");
                    Database.executeSql("DELETE FROM `units`");
                    // Only product scancodes and those without a table are removed; client
                    // scancodes loaded by importClients stay.
                    Database.executeSql("DELETE FROM `scancodes` WHERE table_name='' OR table_name='products'");
                    Database.executeSql("DELETE FROM `prices`");
                    Database.executeSql("DELETE FROM `remains`");
                    Database.executeSql("DELETE FROM `category_values` WHERE table_name='products'");

                    reportProgress(dataFile, 0, 0);
                    Gson jsonMapper = new Gson();
                    // countRecords runs before the try, so its RuntimeException for a bad file
                    // reaches runImport and rolls the run back.
                    int recordsCount = countRecords(dataFileObj);

                    try {
                        FileInputStream is = new FileInputStream(dataFileObj);
                        JsonReader jsonReader = new JsonReader(new InputStreamReader(is));

                        jsonReader.beginArray();

                        while (jsonReader.hasNext()) {
                            linesProcessed++;

                            JsonProduct product = jsonMapper.fromJson(jsonReader, JsonProduct.class);

                            // Unlike prices, a failed check_constructor here stops the load, and
                            // the returned text aborts downloadAll.
                            if (!product.check_constructor) {
                                return filename + ": check_constructor is false";
                            }

                            // Every 50th product checks for cancel and reports progress.
                            if (linesProcessed % 50 == 0) {
                                if (ProgressDialogFragment.isCancelled()) {
                                    return "";
                                }

                                reportProgress(TrackerSync.FileType.PRODUCTS, linesProcessed, recordsCount);
                            }

                            AbstractMap<String, Object> mainColumns = new LinkedHashMap<>();
                            // Every text value goes through escapeSql because buildInsertSql puts
                            // it into the SQL text.
                            mainColumns.put("uuid", AppUtils.escapeSql(product.uuid));
                            mainColumns.put("code", AppUtils.escapeSql(product.code));
                            mainColumns.put("is_folder", AppUtils.boolToInt(product.is_folder));
                            mainColumns.put("parent", AppUtils.escapeSql(product.parent));
                            mainColumns.put("name", AppUtils.escapeSql(product.name));
                            mainColumns.put("name_upper", AppUtils.escapeSql(product.name.toUpperCase()));

                            // Folders get only the common columns; units, rest, article, price
                            // group and colours are for items.
                            if (!product.is_folder) {
                                mainColumns.put("main_unit", AppUtils.escapeSql(product.unit));
                                // rest takes the product's total quantity from the file.
                                mainColumns.put("rest", product.quantity);

                                if (!product.vendor_code.isEmpty()) {
                                    mainColumns.put("article", AppUtils.escapeSql(product.vendor_code));
                                }

                                if (!product.price_group.isEmpty()) {
                                    mainColumns.put("price_group", AppUtils.escapeSql(product.price_group));
                                }

                                if (product.text_color != 0) {
                                    mainColumns.put("text_color", product.text_color);
                                }

                                if (product.background_color != 0) {
                                    mainColumns.put("background_color", product.background_color);
                                }
                            }

                            String sql = AppUtils.buildInsertSql("products", mainColumns, true);
                            Database.database.execSQL(sql);

                            // Nested descriptions, each linked to this product's uuid.
                            for (JsonProduct.Description row : product.descriptions) {
                                AbstractMap<String, Object> columns = new LinkedHashMap<>();
                                columns.put("uuid", AppUtils.escapeSql(row.getUuid()));
                                columns.put("product", AppUtils.escapeSql(product.uuid));
                                columns.put("name", AppUtils.escapeSql(row.getName()));
                                columns.put("rest", row.quantity);

                                sql = AppUtils.buildInsertSql("descriptions", columns, false);
                                Database.database.execSQL(sql);
                            }
                            // Units with their ratio to the product, linked by product uuid.
                            for (JsonProduct.Unit row : product.units) {
                                AbstractMap<String, Object> columns = new LinkedHashMap<>();
                                columns.put("uuid", AppUtils.escapeSql(row.getUuid()));
                                columns.put("product", AppUtils.escapeSql(product.uuid));
                                columns.put("name", AppUtils.escapeSql(row.getName()));
                                columns.put("ratio", row.ratio);

                                sql = AppUtils.buildInsertSql("units", columns, false);
                                Database.database.execSQL(sql);
                            }
                            // Scancodes are stored with table_name 'products' and the product uuid
                            // in item.
                            for (JsonProduct.Scancode row : product.scancodes) {
                                AbstractMap<String, Object> columns = new LinkedHashMap<>();
                                columns.put("table_name", "products");
                                columns.put("scancode", AppUtils.escapeSql(row.getScancode()));
                                columns.put("item", AppUtils.escapeSql(product.uuid));
                                // A scancode without its own unit takes the product's main unit.
                                columns.put("unit", AppUtils.escapeSql(!row.getUnit().isEmpty() ? row.getUnit() : product.unit));
                                columns.put("description", AppUtils.escapeSql(row.getDescription()));

                                sql = AppUtils.buildInsertSql("scancodes", columns, true);
                                Database.database.execSQL(sql);
                            }
                            // Nested prices go straight into prices; prices_cut is rebuilt after
                            // the loop only when downloadPrices will not run.
                            for (JsonProduct.Price row : product.prices) {
                                AbstractMap<String, Object> columns = new LinkedHashMap<>();
                                columns.put("price_type", AppUtils.escapeSql(row.getPriceType()));
                                columns.put("product", AppUtils.escapeSql(product.uuid));
                                columns.put("description", AppUtils.escapeSql(row.getDescription()));
                                columns.put("price", row.price);

                                sql = AppUtils.buildInsertSql("prices", columns, false);
                                Database.database.execSQL(sql);
                            }
                            // Stock per store goes into remains; remains_cut is handled the same
                            // way as prices_cut.
                            for (JsonProduct.Stock row : product.stock) {
                                AbstractMap<String, Object> columns = new LinkedHashMap<>();
                                columns.put("store", AppUtils.escapeSql(row.getStore()));
                                columns.put("product", AppUtils.escapeSql(product.uuid));
                                columns.put("description", AppUtils.escapeSql(row.getDescription()));
                                columns.put("quantity", row.quantity);

                                sql = AppUtils.buildInsertSql("remains", columns, false);
                                Database.database.execSQL(sql);
                            }

                            // Property and category rows get 'products' in table_name and the
                            // product uuid in object.
                            insertPropertyValues(product.properties, "products", product.uuid);
                            insertCategoryValues(product.categories, "products", product.uuid);
                        }

                        // downloadPrices rebuilds prices_cut itself when PRICES is loaded, so the
                        // rebuild is needed here only otherwise.
                        if (!loadedTables.contains(TrackerSync.FileType.PRICES)) {
                            Database.executeSql("DELETE FROM `prices_cut`");
                            Database.executeSql("INSERT INTO `prices_cut` SELECT price_type, product, MAX(price) FROM `prices` GROUP BY price_type, product");
                        }

                        // Likewise, importRemains rebuilds remains_cut when REMAINS is loaded, so
                        // here it is done only otherwise.
                        if (!loadedTables.contains(TrackerSync.FileType.REMAINS)) {
                            Database.executeSql("DELETE FROM `remains_cut`");
                            Database.executeSql("INSERT INTO `remains_cut` SELECT store, product, SUM(quantity) FROM `remains` GROUP BY store, product");
                        }

                        jsonReader.endArray();

                        jsonReader.close();
                        is.close();

                    } catch (MalformedJsonException e) {
                        // A malformed-JSON error names the product counted last.
                        return describeError(e.toString(), R.string.ErrorJsonParsing, filename, linesProcessed);
                    } catch (Exception e) {
                        // Any other failure returns the bare exception text, which aborts
                        // downloadAll.
                        return e.toString();
                    }

                } else {
                    // Text form: one product per line,
                    // uuid|code|is_folder|parent|name|article|main_unit|rest, with an optional
                    // price group.
                    try {
                        FileReader fileReader = new FileReader(dataFileObj);
                        BufferedReader reader = new BufferedReader(fileReader);
                        // countLines also decides whether the demo replacement below applies.
                        int recordsCount = countLines(dataFileObj);

                        // In the demo version large catalogs get some product names replaced
                        boolean demoParsing = AppSettings.LicenseManager.isDemo() && !AppUtils.isOwnDevice() && recordsCount > 2000;

                        // The inner try records read and SQL failures while still letting the file
                        // be deleted below.
                        try {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                linesProcessed++;
                                // Only the first line can carry the byte-order mark.
                                if (linesProcessed == 1) line = stripBom(line);

                                // The cancel check runs every 50 lines, before blank lines are
                                // skipped.
                                if (linesProcessed % 50 == 0) {
                                    if (ProgressDialogFragment.isCancelled()) {
                                        return "";
                                    }

                                    reportProgress(TrackerSync.FileType.PRODUCTS, linesProcessed, recordsCount);
                                }

                                // Escape SQL special characters
                                line = AppUtils.escapeSql(line);

                                // Skip blank lines
                                if (line.isEmpty()) continue;

                                // The line was escaped as a whole before splitting, so the fields
                                // are not escaped again.
                                String[] lineArray = AppUtils.splitPipe(line);

                                // Only priceGroup has a default; the other variables are assigned
                                // in the try below.
                                String uuid, code, isFolder, parent, parentName, vendorCode, mainUnit, quantity, priceGroup = "";
                                try {
                                    // Check mandatory columns
                                    uuid = lineArray[0];
                                    // Indexes 0 to 7 are required; a line with fewer than eight
                                    // fields goes to the catch.
                                    code = lineArray[1];
                                    isFolder = lineArray[2];
                                    parent = lineArray[3];
                                    parentName = lineArray[4];
                                    vendorCode = lineArray[5];
                                    mainUnit = lineArray[6];
                                    quantity = lineArray[7];

                                    // With eight fields priceGroup stays ""; a ninth field fills
                                    // it.
                                    if (lineArray.length > 8) {
                                        priceGroup = lineArray[8];
                                    }
                                } catch (Exception e) {
                                    // A short line records a parse error and stops the loop; the
                                    // rows before it stay.
                                    logParseError(e, filename, linesProcessed);
                                    break;
                                }

                                // When demoParsing holds, each product has a one-in-ten chance
                                // (nextInt(10) == 0) of getting the demo marker as its name.
                                if (demoParsing) {
                                    // A new Random is created for each line.
                                    if (new Random().nextInt(10) == 0) {
                                        parentName = "*" + MyApplication.getInstance().getString(R.string.DemoVersion) + "*";
                                    }
                                }

                                // Index 4, held in parentName, is stored as both name and
                                // name_upper, and the values are joined into the SQL text.
                                String sql = "REPLACE INTO `products` (uuid, code, is_folder, parent, name, name_upper"
                                        + ", article, main_unit, rest, price_group) VALUES('"
                                        + uuid + "', '" + code + "', '" + isFolder
                                        + "', '" + parent + "', '" + parentName + "'"
                                        + ", '" + parentName.toUpperCase()
                                        + "', '" + vendorCode + "', '" + mainUnit + "'"
                                        + ", '" + quantity + "', '" + priceGroup
                                        + "');";

                                Database.database.execSQL(sql);
                            }

                            // A final report lets the progress reach 100 percent.
                            reportProgress(TrackerSync.FileType.PRODUCTS, linesProcessed, recordsCount);
                            reader.close();

                        } catch (Exception e) {
                            // Read or SQL failures are recorded and the loop ends; the deletes
                            // above are not undone here.
                            logError(e, filename, linesProcessed, "11984a08-dedb-11ed-b5ea-0242ac120002");
                        }

                        // The file is deleted after a failure too.
                        dataFileObj.delete();

                    } catch (FileNotFoundException e) {
                        // Only logged; a missing file at this point adds nothing to errors.
                        AppUtils.logError(e.toString(), "3cf92aaa-e89f-11e8-9f32-f2801f1b9fd1");
                    }

                }

            }
        }

        // Without the STORES feature, stores and remains are emptied at the end of every call that
        // gets this far, whether or not a products file came.
        if (!AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.STORES)) {
            Database.executeSql("DELETE FROM `stores`");
            Database.executeSql("DELETE FROM `remains`");
        }

        return "";
    }

    /**
     * Replaces prohibitions from the JSON prohibitions file, one row per document type, object
     * type and object.
     */
    private String loadProhibitions() {
        if (ProgressDialogFragment.isCancelled()) {
            return "";
        }

        // The table is emptied before the file check, so a package without prohibitions leaves
        // none.
        Database.executeSql("DELETE FROM `prohibitions`");

        JSONArray dataArray;
        final TrackerSync.FileType dataFile = TrackerSync.FileType.PROHIBITIONS;
        int linesProcessed = 0;
        String filename = dataFile.getFileName(true);

        // Check if file exists
        File dataFileObj = AppHelper.getExistingFile(dataDir, filename);
        // No file: the table stays empty after the DELETE above.
        if (dataFileObj == null) {
            return "";
        }

        try {
            reportProgress(dataFile, 0, 0);

            String dataString = AppHelper.readFileText(dataFileObj);
            dataArray = new JSONArray(dataString);

            for (int i = 0; i < dataArray.length(); i++) {
                linesProcessed++;

                JSONObject row = dataArray.getJSONObject(i);

                AbstractMap<String, Object> columns = new LinkedHashMap<>();
                // All four keys are required; a missing one throws a JSONException that ends the
                // load.
                columns.put("doc_type", AppUtils.escapeSql(row.getString("doc_type")));
                columns.put("object_type", AppUtils.escapeSql(row.getString("object_type")));
                columns.put("object_uuid", AppUtils.escapeSql(row.getString("object_uuid")));
                columns.put("description", AppUtils.escapeSql(row.getString("description")));

                String sql = AppUtils.buildInsertSql("prohibitions", columns, false);

                Database.database.execSQL(sql);
            }

        } catch (JSONException e) {
            // The returned error is only recorded by downloadAll; prohibitions inserted before it
            // stay.
            String errorMsg = describeError(e.toString(), R.string.ErrorJsonParsing, filename, linesProcessed);

            AppUtils.logError(errorMsg + "\n" + e, "4600d4f4-d0e5-4078-a795-1c8509455922");
            return errorMsg;
        } catch (Exception e) {
            String errorMsg = describeLineError(e.toString(), R.string.ErrorLoadingData, filename, linesProcessed);

            logError(e, filename, linesProcessed, "c9fb0a75-4b2a-414a-945e-bdb2cc7a47de");
            return errorMsg;
        }

        return "";
    }

    /**
     * Replaces the property definitions in either format; the returned error text makes
     * downloadAll abort.
     */
    private String importProperties () {

        // A cancel requested earlier skips the method before anything is deleted.
        if (ProgressDialogFragment.isCancelled()) return "";

        TrackerSync.FileType  fileType = TrackerSync.FileType.PROPERTIES;
        String fileName = fileType.getFileName(jsonFormat);
        File dataFile = AppHelper.getExistingFile(dataDir, fileName);
        if (dataFile == null) return "";

        // Emptied only when a file exists.
        Database.executeSql("DELETE FROM `properties`");

        int lineCount = 0;
        // JSON form: an array of objects with table, id, name and an optional sort_order.
        if (jsonFormat) {
            try
            {
                reportProgress(fileType, 0, 0);
                String text = AppHelper.readFileText(dataFile);
                JSONArray array = new JSONArray(text);
                String sql;
                lineCount = 0;
                for (int index = 0; index < array.length(); index++) {
                    lineCount++;
                    JSONObject obj = array.getJSONObject(index);
                    AbstractMap<String, Object> fields = new LinkedHashMap<>();
                    // The JSON key table fills table_name and id fills property_id.
                    fields.put("table_name", obj.getString("table"));
                    fields.put("property_id", obj.getString("id"));
                    fields.put("property_name", AppUtils.escapeSql(obj.getString("name")));
                    fields.put("sort_order", JsonUtils.getIntByPath(obj, "sort_order"));
                    sql = AppUtils.buildInsertSql("properties", fields, false);
                    Database.database.execSQL(sql);
                }
            }
            catch (JSONException e) {
                // A parse error returns at once with the index of the object counted last.
                String error = describeError(e.toString(), R.string.ErrorJsonParsing, fileName, lineCount);
                AppUtils.logError(error + "\n" + e, "f609dd9a-ef31-11ec-8ea0-0242ac120002");
                return error;
            }
            catch (Exception e) {
                String error = describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, lineCount);
                logError(e, fileName, lineCount, "119885fe-dedb-11ed-b5ea-0242ac120002");
                return error;
            }
        }
        else {
            // Text form: table|property_id|property_name per line; sort_order is not set.
            try {
                BufferedReader br = new BufferedReader(new FileReader(dataFile));
                lineCount = 0;
                String curLine;
                while ((curLine = br.readLine()) != null) {
                    lineCount++;
                    if (lineCount == 1) curLine = stripBom(curLine);
                    // The line is escaped as a whole before splitting, since the values are joined
                    // into the SQL text below.
                    curLine = AppUtils.escapeSql(curLine);
                    if (curLine.isEmpty()) continue;
                    // A line with fewer than three fields makes the inner catch return a parse
                    // error.
                    String[] splitArray = AppUtils.splitPipe(curLine);
                    String table_name;
                    String property_id;
                    String property_name;
                    try
                    {
                        table_name = splitArray[0];
                        property_id = splitArray[1];
                        property_name = splitArray[2];
                    }
                    catch (Exception e) {
                        AppUtils.logError(e.toString(), "302d474c-e8a0-11e8-9f32-f2801f1b9fd1");
                        // A short line aborts the import and, through downloadAll, the whole run.
                        return describeLineError(e.toString(), R.string.ErrorTextParsing, fileName, lineCount);
                    }
                    // Plain INSERT, so a duplicate that breaks a table constraint throws and
                    // reaches the outer catch.
                    String sql = "INSERT INTO `properties` (table_name, property_id, property_name) VALUES('" +
                            table_name + "', '" + property_id + "', '" + property_name + "');";
                    Database.database.execSQL(sql);
                }
                br.close();
            }
            catch (Exception e) {
                AppUtils.logError(e.toString(), "302d488c-e8a0-11e8-9f32-f2801f1b9fd1");
                return describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, lineCount);
            }
            // Deleted only after a clean read; on errors the file is left to finish.
            dataFile.delete();
        }
        return "";
    }

    /**
     * Replaces every property value from the text file; in JSON mode property values arrive nested
     * in products, clients and documents instead.
     */
    private void importPropertyValues () {

        // The JSON format has no separate property-values file, so the method returns at once.
        if (jsonFormat) return;
        if (ProgressDialogFragment.isCancelled()) return;

        TrackerSync.FileType fileType = TrackerSync.FileType.PROPERTY_VALUES;
        int lineCount = 0;
        String fileName = fileType.getFileName(false);
        File dataFile = AppHelper.getExistingFile(dataDir, fileName);
        if (dataFile == null) return;

        // The whole table is emptied, including values written for documents and clients earlier
        // in this run.
        Database.executeSql("DELETE FROM `property_values`");

        // Counted before reading, for the percentage.
        int totalLines = countLines(dataFile);
        try {
            BufferedReader br = new BufferedReader(new FileReader(dataFile));
            lineCount = 0;
            String curLine;
            while ((curLine = br.readLine()) != null) {
                lineCount++;
                if (lineCount == 1) curLine = stripBom(curLine);
                // Every 50 lines, cancel is checked and progress reported.
                if (lineCount % 50 == 0) {
                    if (ProgressDialogFragment.isCancelled()) return;
                    reportProgress(TrackerSync.FileType.PROPERTY_VALUES, lineCount, totalLines);
                }
                curLine = AppUtils.escapeSql(curLine);
                if (curLine.isEmpty()) continue;
                String[] splitArray = AppUtils.splitPipe(curLine);
                // Lines with fewer than three fields are skipped silently; with three or more
                // fields the indexing below cannot fail.
                if (splitArray.length < 3) continue;
                String property_id;
                String object;
                String value;
                try
                {
                    property_id = splitArray[0];
                    object = splitArray[1];
                    value = splitArray[2];
                }
                catch (Exception e) {
                    AppUtils.logError(e.toString(), "302d49b8-e8a0-11e8-9f32-f2801f1b9fd1");
                    errors.add(describeLineError(e.toString(), R.string.ErrorTextParsing, fileName, lineCount));
                    return;
                }
                // property_id|object|value; table_name is not set in the text form.
                String sql = "INSERT INTO `property_values` (property_id, object, value) VALUES('" +
                        property_id + "', '" + object + "', '" + value + "');";
                Database.database.execSQL(sql);
            }
            br.close();
        }
        catch (Exception e) {
            AppUtils.logError(e.toString(), "302d4ae4-e8a0-11e8-9f32-f2801f1b9fd1");
            // A read or SQL failure is recorded and the method returns with the file kept.
            errors.add(describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, lineCount));
            return;
        }
        // Deleted only after a clean read.
        dataFile.delete();
    }

    /**
     * Replaces remains from either format and rebuilds remains_cut, the total quantity per store
     * and product.
     */
    private String importRemains () {

        if (ProgressDialogFragment.isCancelled()) return "";

        TrackerSync.FileType fileType = TrackerSync.FileType.REMAINS;
        String fileName = fileType.getFileName(jsonFormat);
        File dataFile = AppHelper.getExistingFile(dataDir, fileName);
        // Without a file, remains_cut is still rebuilt from the current remains, which
        // loadProducts may have filled from nested stock.
        if (dataFile == null) {
            Database.executeSql("DELETE FROM `remains_cut`");
            Database.executeSql("INSERT INTO `remains_cut` SELECT store, product, SUM(quantity) FROM `remains` GROUP BY store, product");
            return "";
        }

        // A remains file replaces any stock loadProducts wrote earlier in the run.
        Database.executeSql("DELETE FROM `remains`");

        int lineCount = 0;
        // JSON form: an array of remains, streamed with Gson.
        if (jsonFormat) {
            reportProgress(fileType, 0, 0);
            Gson mapper = new Gson();
            int dataCount = countRecords(dataFile);
            try {
                FileInputStream fileInputStream = new FileInputStream(dataFile);
                Reader reader = new InputStreamReader(fileInputStream);
                JsonReader jsonReader = new JsonReader(reader);
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    lineCount++;
                    JsonRemain line = mapper.fromJson(jsonReader, JsonRemain.class);
                    // A failed check_constructor returns an error text, which downloadAll records,
                    // and skips the remains_cut rebuild.
                    if (!line.check_constructor) return fileName + ": check_constructor is false";
                    if (lineCount % 50 == 0) {
                        if (ProgressDialogFragment.isCancelled()) return "";
                        reportProgress(TrackerSync.FileType.REMAINS, lineCount, dataCount);
                    }
                    AbstractMap<String, Object> fields = new LinkedHashMap<>();
                    fields.put("store", line.store);
                    fields.put("product", line.product);
                    fields.put("description", AppUtils.escapeSql(line.description));
                    fields.put("quantity", line.quantity);
                    // Every text value that may hold quotes goes through escapeSql before
                    // buildInsertSql.
                    String sql = AppUtils.buildInsertSql("remains", fields, true);
                    Database.database.execSQL(sql);
                }
                jsonReader.endArray();
                jsonReader.close();
                fileInputStream.close();
            }
            catch (MalformedJsonException e) {
                // On a JSON error the rows read so far stay and remains_cut is still rebuilt
                // below.
                String error = describeError(e.toString(), R.string.ErrorJsonParsing, fileName, lineCount);
                errors.add(error);
            }
            catch (Exception e) {
                errors.add(e.toString());
            }
        }
        else {
            // Text form: store|product|description|quantity per line.
            try {
                BufferedReader br = new BufferedReader(new FileReader(dataFile));
                int totalLines = countLines(dataFile);
                lineCount = 0;
                String curLine;
                while ((curLine = br.readLine()) != null) {
                    lineCount++;
                    if (lineCount == 1) curLine = stripBom(curLine);
                    if (lineCount % 50 == 0) {
                        if (ProgressDialogFragment.isCancelled()) return "";
                        reportProgress(fileType, lineCount, totalLines);
                    }
                    curLine = AppUtils.escapeSql(curLine);
                    if (curLine.isEmpty()) continue;
                    // The line was escaped as a whole before splitting.
                    String[] splitArray = AppUtils.splitPipe(curLine);
                    String store;
                    String product;
                    String description;
                    String quantity;
                    try
                    {
                        store = splitArray[0];
                        product = splitArray[1];
                        description = splitArray[2];
                        quantity = splitArray[3];
                    }
                    catch (Exception e) {
                        // A short line records a parse error and ends the loop.
                        logParseError(e, fileName, lineCount);
                        break;
                    }
                    // REPLACE lets a repeated key overwrite the earlier row.
                    String sql = "REPLACE INTO `remains` (store, product, description, quantity) VALUES('" +
                            store + "', '" + product + "', '" + description + "', '" + quantity + "');";
                    Database.database.execSQL(sql);
                }
                reportProgress(fileType, lineCount, totalLines);
                br.close();
            }
            catch (Exception e) {
                logError(e, fileName, lineCount, "11985b38-dedb-11ed-b5ea-0242ac120002");
            }
            // The text file is deleted even after an error.
            dataFile.delete();
        }
        // Example: (S1, P1, "", 3) and (S1, P1, "red", 2) give one remains_cut row (S1, P1, 5).
        String sql = "INSERT INTO `remains_cut` SELECT store, product, SUM(quantity) FROM `remains` GROUP BY store, product";
        // Emptied and refilled after both branches, errors or not, unless an early return skipped
        // it.
        Database.executeSql("DELETE FROM `remains_cut`");
        Database.executeSql(sql);
        return "";
    }

    /**
     * Replaces reports and reports_data from the JSON reports file; skipped in demo mode. The file
     * is read twice: first to add up data_count over all reports for the progress total, then to
     * map each report with Gson.
     */
    private String importReports() {

        // Demo runs keep any reports already stored.
        if (demo) return "";
        if (ProgressDialogFragment.isCancelled()) return "";

        TrackerSync.FileType fileType = TrackerSync.FileType.REPORTS;
        String fileName = fileType.getFileName(true);
        File dataFile = AppHelper.getExistingFile(dataDir, fileName);
        if (dataFile == null) return "";

        // Both tables are emptied before reading, once the file is known to exist.
        Database.executeSql("DELETE FROM `reports`");
        Database.executeSql("DELETE FROM `reports_data`");

        reportProgress(fileType, 0, 0);

        // Sum of data_count over all reports, used as the progress total.
        int dataCount = 0;
        try {
            FileInputStream fileInputStream = new FileInputStream(dataFile);
            Reader reader = new InputStreamReader(fileInputStream);
            JsonReader jsonReader = new JsonReader(reader);
            // The first pass walks each report object field by field and skips every field except
            // data_count, so the nested data is never built.
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                jsonReader.beginObject(); // открываем объект
                while (jsonReader.hasNext()) { // обрабатываем поля
                    String rootFieldName = jsonReader.nextName();
                    // nextInt throws when data_count is not a number, which ends in the catch
                    // below.
                    if (rootFieldName.equals("data_count")) dataCount += jsonReader.nextInt();
                    else jsonReader.skipValue();
                }
                jsonReader.endObject(); // закрываем объект
            }
            jsonReader.endArray();
            fileInputStream.close();
            // The second pass reopens the file from the start.
            FileInputStream jsonInputStream = new FileInputStream(dataFile);
            jsonReader = new JsonReader(new InputStreamReader(jsonInputStream));
            Gson mapper = new Gson();
            jsonReader.beginArray();
            int lineCount = 0;
            // Each element is one report with its data rows.
            while (jsonReader.hasNext()) {
                JsonReports line = mapper.fromJson(jsonReader, JsonReports.class);
                // A failed check_constructor returns an error text; reports inserted before it
                // stay.
                if (!line.check_constructor) return fileName + ": check_constructor is false";

                AbstractMap<String, Object> fields = new LinkedHashMap<>();
                fields.put("_id", line.id);
                fields.put("name", AppUtils.escapeSql(line.name));
                fields.put("main_list", AppUtils.boolToInt(line.main_list));
                // The query is escaped and then trimmed.
                fields.put("query", AppUtils.escapeSql(line.query).trim());
                // fields, resources and pages are turned back into JSON text before being stored.
                fields.put("fields", AppUtils.escapeSql(line.fieldsToJson()));
                fields.put("resources", AppUtils.escapeSql(line.resourcesToJson()));
                fields.put("pages", AppUtils.escapeSql(line.pagesToJson()));
                String sql = AppUtils.buildInsertSql("reports", fields, false);
                Database.database.execSQL(sql);

                // lineCount counts data rows across all reports, matching the data_count sum; e.g.
                // reports of 30 and 40 rows give a total of 70 and one update at row 50.
                for (JsonReports.Data data : line.data) {
                    lineCount++;
                    if (lineCount % 50 == 0) {
                        // A cancel here returns null instead of ""; downloadAll tests the result
                        // with TextUtils.isEmpty.
                        if (ProgressDialogFragment.isCancelled()) return null;
                        reportProgress(TrackerSync.FileType.REPORTS, lineCount, dataCount);
                    }
                    AbstractMap<String, Object> lineFields = new LinkedHashMap<>();
                    lineFields.put("report_id", line.id);
                    lineFields.put("field1", data.getField1());
                    lineFields.put("field1_name", AppUtils.escapeSql(data.getField1Name()));
                    lineFields.put("field2", data.getField2());
                    lineFields.put("field2_name", AppUtils.escapeSql(data.getField2Name()));
                    // Dates are normalised before storage.
                    lineFields.put("date", AppUtils.normalizeDate(data.getDate()));
                    lineFields.put("resource1", data.resource1);
                    lineFields.put("resource2", data.resource2);
                    lineFields.put("resource3", data.resource3);
                    lineFields.put("resource4", data.resource4);
                    // Colours are stored only when positive.
                    if (data.text_color > 0) lineFields.put("text_color", data.text_color);
                    if (data.background_color > 0) lineFields.put("background_color", data.background_color);
                    String lineSql = AppUtils.buildInsertSql("reports_data", lineFields, false);
                    Database.database.execSQL(lineSql);
                }
            }
            jsonReader.endArray();
            jsonReader.close();
            fileInputStream.close();
            return "";
        }
        catch (Exception e) {
            String errorText = describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, 0);
            AppUtils.logError(errorText + "\n" + e, "3e79c82e-ef32-11ec-8ea0-0242ac120002");
            logError(e, fileName, 0, "af510c3c-d0b8-44c7-9d3f-1be081dbc5a8");
            return errorText;
        }
    }

    /**
     * Text-only loader for units, one uuid|product|name|ratio line each.
     */
    private String importUnits () {
        if (ProgressDialogFragment.isCancelled()) return "";
        String fileName = TrackerSync.FileType.UNITS.getFileName(jsonFormat);
        File dataFile = AppHelper.getExistingFile(dataDir, fileName);
        if (dataFile == null) return "";
        // Emptied only when a file exists.
        Database.executeSql("DELETE FROM `units`");
        BufferedReader br;
        int totalLines;
        int lineCount;
        try {
            br = new BufferedReader(new FileReader(dataFile));
            totalLines = countLines(dataFile);
            lineCount = 0;
        }
        catch (FileNotFoundException e) {
            // A file that vanished after the check is only logged and returns "" with the table
            // already empty.
            AppUtils.logError(e.toString(), "3cf92e6a-e89f-11e8-9f32-f2801f1b9fd1");
            return "";
        }
        try {
            String curLine;
            while ((curLine = br.readLine()) != null) {
                lineCount++;
                if (lineCount == 1) curLine = stripBom(curLine);
                if (lineCount % 50 == 0) {
                    if (ProgressDialogFragment.isCancelled()) return "";
                    reportProgress(TrackerSync.FileType.UNITS, lineCount, totalLines);
                }
                curLine = AppUtils.escapeSql(curLine);
                if (curLine.isEmpty()) continue;
                // The line was escaped as a whole before splitting.
                String[] splitArray = AppUtils.splitPipe(curLine);
                String uuid;
                String product;
                String name;
                String ratio;
                try
                {
                    uuid = splitArray[0];
                    product = splitArray[1];
                    name = splitArray[2];
                    ratio = splitArray[3];
                }
                catch (Exception e) {
                    // A short line records a parse error and stops the loop.
                    logParseError(e, fileName, lineCount);
                    break;
                }
                // REPLACE lets a later line with the same key overwrite an earlier one.
                String sql = "REPLACE INTO `units` (uuid, product, name, ratio) VALUES('" +
                        uuid + "', '" + product + "', '" + name + "', '" + ratio + "');";
                Database.database.execSQL(sql);
            }
            reportProgress(TrackerSync.FileType.UNITS, lineCount, totalLines);
            br.close();
        }
        catch (Exception e) {
            logError(e, fileName, lineCount, "11988162-dedb-11ed-b5ea-0242ac120002");
        }

        // The file is deleted even after errors.
        dataFile.delete();
        return "";
    }

    /**
     * Adds visit plans from the JSON file. Plans whose uuid is already in the table are skipped
     * entirely, so a plan present on the device, with its visits, is never overwritten by an
     * import.
     */
    private void importVisitPlans() {

        if (ProgressDialogFragment.isCancelled()) return;

        TrackerSync.FileType fileType = TrackerSync.FileType.VISIT_PLANS;
        Document.DocumentType documentType = Document.DocumentType.VISIT_PLAN;
        // Visit plans come only as JSON.
        String fileName = fileType.getFileName(true);

        File dataFile = AppHelper.getExistingFile(dataDir, fileName);
        if (dataFile == null) return;

        reportProgress(fileType, 0, 0);
        // uuids of all plans already stored; contains() below checks each incoming plan against
        // them.
        ArrayList<String> exist = new ArrayList<>();
        // Reads every plan whatever its status, since none is deleted before this import.
        Cursor cursor = Database.rawQuery("SELECT uuid FROM `" + documentType.getTableName() + "`");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) exist.add(AppUtils.getCursorString(cursor, "uuid"));
            }
            finally {
                cursor.close();
            }
        }
        int lineCount = 0;
        try
        {
            // The whole file is read into memory and parsed as one array.
            String text = AppHelper.readFileText(dataFile);
            JSONArray array = new JSONArray(text);
            lineCount = 0;
            for (int index = 0; index < array.length(); index++) {
                lineCount++;
                JSONObject obj = array.getJSONObject(index);
                String uuid = obj.getString("uuid");
                // A plan already stored is left unchanged, visits included.
                if (exist.contains(uuid)) continue;
                AbstractMap<String, Object> headerFields = new LinkedHashMap<>();
                headerFields.put("uuid", uuid);
                // The code is trimmed before storage.
                headerFields.put("code", obj.getString("code").trim());
                headerFields.put("date", AppUtils.normalizeDate(obj.getString("date")));
                headerFields.put("comment", AppUtils.escapeSql(JsonUtils.getStringByPath(obj, "comment")));
                headerFields.put("is_protected", AppUtils.boolToInt(JsonUtils.getBooleanByPath(obj, "is_protected")));
                // Header first, then its lines.
                String headerSql = AppUtils.buildInsertSql(documentType.getTableName(), headerFields, true);
                Database.database.execSQL(headerSql);
                // Lines with this document uuid are cleared before the visits are inserted.
                String deleteSql = "DELETE FROM `" + documentType.getTableName() + "_lines` WHERE document = '" + uuid + "'";
                Database.executeSql(deleteSql);
                JSONArray visitsArray = null;
                if (obj.has("visits")) {
                    visitsArray = obj.getJSONArray("visits");
                }
                // A plan without a visits array gets only its header.
                if (visitsArray == null) continue;
                for (int i = 0; i < visitsArray.length(); i++) {
                    JSONObject visit = visitsArray.getJSONObject(i);
                    AbstractMap<String, Object> lineFields = new LinkedHashMap<>();
                    lineFields.put("document", uuid);
                    lineFields.put("client", visit.getString("client"));
                    lineFields.put("visit_purpose", AppUtils.escapeSql(JsonUtils.getStringByPath(visit, "visit_purpose")));
                    lineFields.put("visit_outcome", AppUtils.escapeSql(JsonUtils.getStringByPath(visit, "visit_outcome")));
                    // visit_date is stored as sent, only escaped, not normalised like the header
                    // date.
                    lineFields.put("visit_date", AppUtils.escapeSql(JsonUtils.getStringByPath(visit, "visit_date")));
                    // The source key is executed; it is stored as 0 or 1.
                    lineFields.put("is_executed", AppUtils.boolToInt(JsonUtils.getBooleanByPath(visit, "executed")));
                    lineFields.put("lat_lng", AppUtils.escapeSql(JsonUtils.getStringByPath(visit, "lat_lng")));
                    String lineSql = AppUtils.buildInsertSql(documentType.getTableName() + "_lines", lineFields, false);
                    Database.database.execSQL(lineSql);
                }
            }
        }
        catch (JSONException e) {
            // A parse error is recorded and logged; plans inserted before it stay.
            String error = describeError(e.toString(), R.string.ErrorJsonParsing, fileName, lineCount);
            errors.add(error);
            AppUtils.logError(error + "\n" + e, "9b24c7cd-a66e-43ba-9b01-38b37e7a61b5");
            return;
        }
        catch (Exception e) {
            // Other failures are recorded twice: here and again inside logError.
            String error = describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, lineCount);
            errors.add(error);
            AppUtils.logError(error + "\n" + e, "128ea5f5-ed89-4b6c-af8c-23025a756f9c");
            logError(e, fileName, lineCount, "00c8a124-0f19-43ec-b427-1d087cd71a8f");
            return;
        }
        // Identities are updated only when the loop completes.
        Document.updateIdentities(documentType);
    }

    /**
     * Runs on the main thread through the handler posted in runImport; finish undoes both
     * settings.
     */
    private void showProgress() {
        // Locking the orientation keeps the activity from being recreated while the import runs.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (view != null) view.setKeepScreenOn(true);
    }

    /**
     * Posted to the main thread at the end of runImport; it only forwards to finish.
     */
    private void startImport(boolean setIdentity) {
        finish(setIdentity);
    }

    /**
     * Logs the exception under the given id and adds an ErrorLoadingData message naming the file
     * and, when lineCount is above zero, the line.
     */
    private void logError(Exception ex, String fileName, int lineCount, String id) {
        AppUtils.logError(ex.toString(), id);
        errors.add(describeLineError(ex.toString(), R.string.ErrorLoadingData, fileName, lineCount));
    }


    /**
     * Body of a run on the executor thread. The in directory is emptied, the package fetched and
     * unzipped, the format chosen, loadedTables narrowed and the info table updated; then
     * downloadAll runs inside one transaction. finally always posts startImport to the main
     * thread, with the success flag when the transaction was opened and false otherwise.
     */
    private void runImport() {
        // Handler on the main looper, used to reach the UI from this background thread.
        Handler handler = new Handler(Looper.getMainLooper());
        boolean transactionOpen = false;
        boolean success = false;

        try {
            // Reset for each run from the scope; filterAvailable narrows it after unzipping.
            loadedTables = typesFor(scope);
            this.errors.clear();

            // Every importer, filterAvailable and finish resolve files against this directory.
            dataDir = AppHelper.getAppDir() + "/in";
            //по возможности удалим все файлы в директории обмена, чтобы не попало лишнего
            ArrayList<String> listFiles = AppUtils.listFiles(dataDir, "", "", 0, 0);
            // Files left from earlier runs are deleted first, so filterAvailable and the
            // jsonFormat test see only this package.
            for (String file : listFiles) {
                File delFile = AppHelper.getExistingFile(dataDir, file);
                if (delFile != null) delFile.delete();
            }

            // In demo mode the bundled package is copied into dataDir; on failure the run ends and
            // finally posts startImport(false).
            if (demo && !extractDemo()) { //распакуем в dataDir в файл xxxx_in_demo.zip
                return;
            }

            // Posted because showProgress changes the activity and must run on the main thread.
            if (this.activity != null)
                handler.post(() -> this.showProgress());
            // called from this thread, so that an earlier run's cancel is cleared before this run checks it
            ProgressDialogFragment.showProgress(activity, context.getString(R.string.Process_Download));

            // получить файл с выгрузкой
            AppUtils.FlaggedText result = fetchInputFile();
            // A false flag means result.text holds a message, not a file name.
            if (!result.flag) {
                this.errors.add(result.text);
                return;
            }
            fileName = result.text;
            // The returned name is checked again against the directory before unzipping.
            File inFile = AppHelper.getExistingFile(dataDir, fileName);
            if (inFile == null) {
                this.errors.add(MyApplication.getInstance().getString(R.string.FileNotFound));
                return;
            }

            // A cancel during the download ends the run before anything is unpacked.
            if (ProgressDialogFragment.isCancelled()) return;

            // Leaving demo mode switches back to the database with the "default" alias before any
            // data is written.
            if (!demo && Database.isDemoMode()) { //restore previous alias if leaving demo mode
                String startAlias = TrackingDatabase.findAlias("", "default");
                TrackingDatabase.setActive(startAlias);
                TrackingDatabase.switchDatabase(startAlias);
            }

            reportProgress(TrackerSync.FileType.DECOMPRESS, 0, 0);
            // Unzips into dataDir; a non-empty result is an error message.
            String error = AppHelper.unzipFile(dataDir, fileName, null); //распакуем в dataDir
            if (!error.isEmpty()) {
                this.errors.add(MyApplication.getInstance().getString(R.string.ErrorDecompress) + "\n" + error);
                return;
            }

            // Any .json file switches the whole run to JSON; e.g. a package holding products.json
            // and one .txt file is read as JSON.
            ArrayList<String> jsonFiles = AppUtils.listFiles(dataDir, "", ".json", 0, 0);
            jsonFormat = !jsonFiles.isEmpty();
            // Demo runs leave the stored JsonMode setting unchanged.
            if (!demo) {
                AppSettings.putBoolean2("JsonMode", jsonFormat);
            }

            // With only_json_import set, a text package is refused.
            int onlyInput = AppSettings.getBooleanPref("only_json_import", false) ? 1 : 0;
            if (onlyInput != 0 && !jsonFormat) {
                this.errors.add(MyApplication.getInstance().getString(R.string.RequiredUpdateExchange1C) + "\n" + error);
                return;
            }
            // A minimum version sent earlier by the centre and kept in preferences.
            int minVersion = AppSettings.getIntPref("minimum_version_code", 0);
            // The run stops when the stored minimum exceeds 534, the same value
            // downloadExchangeFile sends as version.
            if (534 < minVersion) {
                this.errors.add(MyApplication.getInstance().getString(R.string.RequiredUpdateProgram) + "\n" + error);
                return;
            }

            // Drops kinds whose file is missing or no longer than five bytes.
            ImportPlan importPlan = filterAvailable(loadedTables);
            loadedTables = importPlan.types;
            if (!importPlan.message.isEmpty()) {
                this.errors.add(importPlan.message);
            }

            // Records in the info table whether the database now holds demo data.
            String sql = "REPLACE INTO `info` (`property`, `value`) VALUES('isDemo', '" + (demo ? "1" : "0") + "');";
            try {
                Database.database.execSQL(sql);

                // A demo run saves the current database under the "demo" alias and turns demo mode
                // on.
                if (demo) {
                    Database.saveAlias(Database.database, "demo");
                    Database.isDemoMode(true);
                    String oldAlias = TrackingDatabase.getActiveUuid(false);
                    TrackingDatabase.saveDatabase(oldAlias, "demo");
                }
            } catch (Exception e) {
                // A failure here ends the run before any table is touched.
                this.errors.add("Error while write to table 'info'");
                return;
            }

            // на время импорта отключаем синхронную запись и открываем транзакцию
            Database.executeSql("PRAGMA synchronous = OFF;");
            // Every importer's deletes and inserts from here on belong to one transaction, so a
            // failed or cancelled run leaves the tables as they were before it.
            Database.executeSql("BEGIN TRANSACTION;");
            transactionOpen = true;

            // A cancel seen after downloadAll returns true still makes the run roll back.
            success = downloadAll() && !ProgressDialogFragment.isCancelled();

        } catch (Exception e) {
            // An exception from any importer, such as the RuntimeException of countRecords, lands
            // here; success stays false, so finally rolls back.
            AppUtils.logError(e.toString(), "37914403-0631-4b09-a7e8-e92440120be5");
            this.errors.add(e.toString());
            return;
        } finally {
            // COMMIT or ROLLBACK is issued only once BEGIN has run. A failure before that point
            // never touches a transaction, and loadAll runs only after a commit succeeds.
            if (transactionOpen) {
                try {
                    if (success) {
                        Database.executeSql("COMMIT;");
                        // The in-memory state is reloaded only after a successful commit.
                        MyApplication.getAppState().loadAll();
                    } else {
                        // Undoes every delete and insert of downloadAll.
                        Database.executeSql("ROLLBACK;");
                    }
                } catch (Exception e) {
                    this.errors.add(e.toString());
                    AppUtils.logError(e.toString(), "8cb5d9d6-27bb-4de7-833a-6e31ef188aef");
                }
            }

            //включаем обратно синхронизацию
            try {
                Database.executeSql("PRAGMA synchronous = FULL;");
            } catch (Exception e) {
                this.errors.add(e.toString());
                AppUtils.logError(e.toString(), "497aeb36-108a-4d2a-b833-c9244d31bc4d");
            }
            // The main thread gets the success flag only when the transaction was opened; every
            // earlier return posts false.
            if (transactionOpen) {
                boolean result = success;
                handler.post(() -> this.startImport(result));

            } else {
                // Failures before BEGIN still reach finish, so the screen is restored and errors
                // are shown.
                handler.post(() -> this.startImport(false));
            }
        }
    }

    /**
     * Runs the document upload on the executor thread after an automatic import.
     */
    private static void finishTask(DocumentExporter task) {
        task.startExport();
    }

    /**
     * Updates the text of the progress dialog; called on the UI thread by reportProgress.
     */
    private void showMessage(String message) {
        ProgressDialogFragment.updateProgress(activity, message);
    }

    private static String stripBom(String s) {
        if (s != null && !s.isEmpty() && s.codePointAt(0) == 65279)
            s = s.substring(1);
        return s;
    }

    /**
     * Copies the bundled demo package from the assets into dataDir, under a name with the same key
     * prefix that fetchInputFile's demo branch looks for.
     */
    private boolean extractDemo() {
        final String demoZipName = "demo/demo.zip";
        // The name ends in "_in_demo.zip" after the key base, so it matches the "<key>_in_"
        // prefix.
        File file = new File(dataDir, AppSettings.LicenseManager.getKeyBase() + "_in_demo.zip");

        try (InputStream is = MyApplication.getInstance().getAssets().open(demoZipName);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[4096];
            int len;
            // Copies in 4 KB chunks until read returns -1 at the end of the asset.
            while ((len = is.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            AppUtils.logError(e.toString(), "c2fde1b6-e8a1-11e8-9f32-f2801f1b9fd1");
            AppUtils.showWarning("Error while extract demo.zip", true);
            // The failure is shown as a warning; runImport then ends the run.
            return false;
        }
        return true;
    }

    /**
     * Maps a scope to the kinds of data it loads; license features add descriptions, scancodes and
     * remains. PRODUCTS and CLIENTS also get PROPERTY_VALUES, and ALL gets it through
     * defaultImportKinds.
     */
    public static ArrayList<TrackerSync.FileType> typesFor(DownloadScope scope) {
        ArrayList<TrackerSync.FileType> types = new ArrayList<>();

        // ALL takes the complete list; the other scopes build theirs below, and a null scope gives
        // an empty list.
        if (scope == DownloadScope.ALL) {
            types = defaultImportKinds();
        } else if (scope == DownloadScope.PRODUCTS) {
            types.add(TrackerSync.FileType.PRODUCTS);
            types.add(TrackerSync.FileType.UNITS);
            types.add(TrackerSync.FileType.PRICES);
            types.add(TrackerSync.FileType.CONTRACT_PRICES);
            types.add(TrackerSync.FileType.PROPERTIES);
            types.add(TrackerSync.FileType.RECOMMENDED_PRODUCTS);
            // Feature checks keep the list free of kinds the license does not cover.
            if (AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.DESCRIPTIONS)) {
                types.add(TrackerSync.FileType.DESCRIPTIONS);
            }
            if (AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.SCANCODES)) {
                types.add(TrackerSync.FileType.SCANCODES);
            }
            if (AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.STORES)) {
                types.add(TrackerSync.FileType.REMAINS);
            }
            types.add(TrackerSync.FileType.REPORTS);
        } else if (scope == DownloadScope.CLIENTS) {
            types.add(TrackerSync.FileType.CLIENTS);
            types.add(TrackerSync.FileType.ADDRESSES);
            types.add(TrackerSync.FileType.CONTRACTS);
            types.add(TrackerSync.FileType.PARTNER_SEGMENTS);
            types.add(TrackerSync.FileType.PARTNERS);
            types.add(TrackerSync.FileType.AGREEMENTS);
            types.add(TrackerSync.FileType.AGREEMENT_PRICEGROUPS);
        } else if (scope == DownloadScope.DOCUMENTS) {
            types.add(TrackerSync.FileType.ORDERS);
            types.add(TrackerSync.FileType.SALES);
            types.add(TrackerSync.FileType.SALE_RETURNS);
            types.add(TrackerSync.FileType.PURCHASE_ORDERS);
            types.add(TrackerSync.FileType.PURCHASES);
            types.add(TrackerSync.FileType.PURCHASE_RETURNS);
            types.add(TrackerSync.FileType.CASH);
            types.add(TrackerSync.FileType.CASH_MINUS);
            types.add(TrackerSync.FileType.CALCULATIONS);
            types.add(TrackerSync.FileType.VISIT_PLANS);
            types.add(TrackerSync.FileType.REPORTS);
        }
        // Added for the two scopes whose objects carry properties.
        if (scope == DownloadScope.PRODUCTS || scope == DownloadScope.CLIENTS) {
            types.add(TrackerSync.FileType.PROPERTY_VALUES);
        }
        return types;
    }

    // пройдемся по зафиксированным документам: выгруженные в центр или с отличающейся датой проведения
    // помечаем существующими в центре и переносим дату проведения из таблицы зафиксированных документов
    private void updateCommitted() {
        // A zero count in commited skips all work, leaving every status as it is.
        if (Database.queryLong("COUNT(*)", "commited", "") == 0) {
            return;
        }

        // Every document type is checked against the same commited list.
        for (Document.DocumentType type : Document.allTypes()) {
            String tableName = type.getTableName();
            // The join limits the work to documents listed in commited; the OR takes those still
            // waiting for confirmation and those whose posting changed.
            String sql = "SELECT " + tableName + ".uuid, commited.posting FROM `" + tableName + "`" +
                    " INNER JOIN `commited` ON " + tableName + ".uuid = commited.uuid" +
                    " WHERE " + tableName + ".status = " + AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedToCenter) +
                    " OR " + tableName + ".posting <> commited.posting";
            Cursor cursor = Database.rawQuery(sql);

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String uuid = AppUtils.getCursorString(cursor, "uuid");
                        // posting is read as an int and put straight into the UPDATE text.
                        int committed = AppUtils.getCursorInt(cursor, "posting");

                        // Example: a document exported from the device with posting 0 that
                        // commited lists with posting 1 ends with status
                        // ExportedAndExistingInCenter and posting 1.
                        sql = "UPDATE `" + tableName + "` SET status = " + AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedAndExistingInCenter) +
                                ", " + " posting = " + committed + " WHERE uuid = ?";
                        Database.database.execSQL(sql, new Object[]{uuid});
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Counts lines the way BufferedReader.readLine splits them, so the totals match the loops of
     * the text loaders. A missing file gives 0; a read error returns the count so far.
     */
    private static int countLines(File file) {
        int lines = 0;

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            while (true) {
                try {
                    if (reader.readLine() != null) {
                        lines++;
                    } else {
                        break;
                    }
                } catch (IOException e) {
                    // An error mid-file returns the lines counted up to that point.
                    AppUtils.logError(e.toString(), "7e413506-e8a0-11e8-9f32-f2801f1b9fd1");
                    return lines;
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is only logged, and 0 is returned.
            AppUtils.logError(e.toString(), "7e41363c-e8a0-11e8-9f32-f2801f1b9fd1");
        } catch (IOException e) {
            AppUtils.logError(e.toString(), "7e413506-e8a0-11e8-9f32-f2801f1b9fd1");
        }
        return lines;
    }

    /**
     * Logs the failure under a fixed id and adds an ErrorTextParsing message with the file and
     * line to errors.
     */
    private void logParseError(Exception e, String fileName, int lineNo) {
        AppUtils.logError("Parsing error. Filename: '" + fileName + "'<BR>" + e, "302d4ea4-e8a0-11e8-9f32-f2801f1b9fd1");
        String errorText = describeLineError(e.toString(), R.string.ErrorTextParsing, fileName, lineNo);
        this.errors.add(errorText);
    }

    /**
     * Gets the package into dataDir and returns its name with flag true, or flag false with a
     * message. Demo mode takes the name maxSorted picks among local files with the key prefix;
     * HTTP uses downloadExchangeFile; FTP takes the name maxSorted picks among the server's .zip
     * files with the prefix and downloads it.
     */
    private AppUtils.FlaggedText fetchInputFile() {
        // Package names start with the license key base followed by "_in_".
        String prefix = AppSettings.LicenseManager.getKeyBase() + "_in_";
        String fileName = "";

        // Demo mode uses the file extractDemo just copied.
        if (this.demo) {
            ArrayList<String> listInFiles = AppUtils.listFiles(dataDir, prefix, "", 0, 0);
            // maxSorted picks one name from the list; an empty result means no package.
            String selected = AppUtils.maxSorted(listInFiles);
            if (TextUtils.isEmpty(selected)) {
                return new AppUtils.FlaggedText(false, MyApplication.getInstance().getString(R.string.FileNotFound));
            }
            fileName = selected;
        } else {
            // For a data source other than HTTP or FTP the flag is true and the name empty.
            if (AppSettings.ExchangeSettings.dataSource == AppSettings.DataSourceType.HTTP) {
                AppUtils.FlaggedText result = this.downloadExchangeFile();
                if (!result.flag) {
                    return new AppUtils.FlaggedText(false, result.text);
                }
                fileName = result.text;
            } else if (AppSettings.ExchangeSettings.dataSource == AppSettings.DataSourceType.FTP) {
                // An empty FTP server setting stops before any connection.
                if (AppSettings.ExchangeSettings.ftpServer.isEmpty()) {
                    return new AppUtils.FlaggedText(false, MyApplication.getInstance().getString(R.string.FTPServerNotDefinned));
                }

                reportProgress(TrackerSync.FileType.FTPDOWNLOAD, 0, 0);
                // A null client means the connection failed; lastError holds the reason.
                FTPClient ftp = AppHelper.FtpHelper.connect();
                if (ftp == null) {
                    return new AppUtils.FlaggedText(false, AppHelper.FtpHelper.lastError);
                }

                // Only .zip files with the key prefix are candidates.
                ArrayList<String> ftpFiles = AppHelper.FtpHelper.listFiles(ftp, prefix, ".zip");
                String selected = AppUtils.maxSorted(ftpFiles);
                if (TextUtils.isEmpty(selected)) {
                    return new AppUtils.FlaggedText(false, MyApplication.getInstance().getString(R.string.FileNotFoundFtp));
                }
                fileName = selected;

                // Downloads into dataDir under the same name; a non-empty result is the error.
                String error = AppHelper.FtpHelper.downloadFromFtp(ftp, fileName, dataDir + "/" + fileName);
                if (!error.isEmpty()) {
                    return new AppUtils.FlaggedText(false, error);
                }
            }
        }

        // On success the flag is true and text holds the file name.
        return new AppUtils.FlaggedText(true, fileName);
    }

    /**
     * Builds the status line from the import mode and the data type; types not listed get only the
     * percentage or "...". Does nothing in automatic mode (cancelled) or without an activity, and posts the text
     * to the UI thread.
     */
    private void reportProgress(FileType dataType, int current, int total) {
        if (cancelled) return;
        if (activity == null) return;
        // The first line says whether the demo base or real data is loading; a second line names
        // the data type.
        String message = "";
        if (demo) {
            message += context.getString(R.string.ImportDemoBase);
        } else {
            message += context.getString(R.string.DataDownload);
        }
        message += "\n";
        if (dataType == FTPDOWNLOAD) {
            message += MyApplication.getInstance().getString(R.string.Process_DownloadFromFTP);
        } else if (dataType == DECOMPRESS) {
            message += MyApplication.getInstance().getString(R.string.Process_Decompression);
        } else if (dataType == PRODUCTS) {
            message += MyApplication.getInstance().getString(R.string.Products);
        } else if (dataType == UNITS) {
            message += MyApplication.getInstance().getString(R.string.Units);
        } else if (dataType == DESCRIPTIONS) {
            message += MyApplication.getInstance().getString(R.string.Descriptions);
        } else if (dataType == SCANCODES) {
            message += MyApplication.getInstance().getString(R.string.Scancodes);
        } else if (dataType == CLIENTS) {
            message += MyApplication.getInstance().getString(R.string.Clients);
        } else if (dataType == CONTRACTS) {
            message += MyApplication.getInstance().getString(R.string.Contracts);
        } else if (dataType == PARTNERS) {
            message += MyApplication.getInstance().getString(R.string.Partners);
        } else if (dataType == AGREEMENTS) {
            message += MyApplication.getInstance().getString(R.string.Agreements);
        } else if (dataType == AGREEMENT_PRICEGROUPS) {
            message += MyApplication.getInstance().getString(R.string.Agreement_PriceGroups);
        } else if (dataType == ADDRESSES) {
            message += MyApplication.getInstance().getString(R.string.Addresses);
        } else if (dataType == PRICES) {
            message += MyApplication.getInstance().getString(R.string.Prices);
        } else if (dataType == CONTRACT_PRICES) {
            message += MyApplication.getInstance().getString(R.string.ContractPrices);
        } else if (dataType == ORDERS) {
            message += MyApplication.getInstance().getString(R.string.DocOrders);
        } else if (dataType == SALES) {
            message += MyApplication.getInstance().getString(R.string.DocSales);
        } else if (dataType == SALE_RETURNS) {
            message += MyApplication.getInstance().getString(R.string.DocSaleReturns);
        } else if (dataType == PURCHASE_ORDERS) {
            message += MyApplication.getInstance().getString(R.string.DocPurchaseOrders);
        } else if (dataType == PURCHASES) {
            message += MyApplication.getInstance().getString(R.string.DocPurchases);
        } else if (dataType == PURCHASE_RETURNS) {
            message += MyApplication.getInstance().getString(R.string.DocPurchaseReturns);
        } else if (dataType == CASH) {
            message += MyApplication.getInstance().getString(R.string.DocCash);
        } else if (dataType == CASH_MINUS) {
            message += MyApplication.getInstance().getString(R.string.DocCashMinus);
        } else if (dataType == VISIT_PLANS) {
            message += MyApplication.getInstance().getString(R.string.DocVisitPlans);
        } else if (dataType == CALCULATIONS) {
            message += MyApplication.getInstance().getString(R.string.DocCalculations);
        } else if (dataType == PROPERTY_VALUES) {
            message += MyApplication.getInstance().getString(R.string.Properties);
        } else if (dataType == RECOMMENDED_PRODUCTS) {
            message += MyApplication.getInstance().getString(R.string.RecommendedProducts);
        } else if (dataType == REMAINS) {
            message += MyApplication.getInstance().getString(R.string.Remains);
        } else if (dataType == REPORTS) {
            message += MyApplication.getInstance().getString(R.string.Reports);
        }
        // With a positive total the line ends in the percent of current over total; a zero total,
        // which each loader passes at its start, shows "..." instead.
        if (total > 0) {
            message += ": " + AppUtils.percent(current, total) + " %";
        } else {
            message += "...";
        }
        String finalMessage = message;
        // Posted to the UI thread because the importers call this from the executor thread.
        activity.runOnUiThread(() -> showMessage(finalMessage));
    }

    /**
     * Writes one category_values row per id: table_name from the second argument, category from
     * the id, object from the third argument. Callers pass the table name and the owning row's
     * uuid.
     */
    private void insertCategoryValues(ArrayList<String> categoryIds, String documentId, String objectType) {
        
        for (String categoryId : categoryIds) {
            
            LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
            fields.put("table_name", AppUtils.escapeSql(documentId));
            fields.put("category", AppUtils.escapeSql(categoryId));
            fields.put("object", objectType);
            
            String sql = AppUtils.buildInsertSql("category_values", fields, false);
            
            // A row that fails to insert is skipped silently and the loop goes on.
            try {
                Database.database.execSQL(sql);
            } catch (Exception ignored) {}
        }
    }

    private String describeError(String message, int messageId, String fileName, int lineNumber) {
        String s = MyApplication.getInstance().getString(messageId);
        s += "\n";
        s += MyApplication.getInstance().getString(R.string.file) + ": " + fileName;
        // Example: lineNumber 3 for "units.json" adds ", <Object>:3" and the exception text on a
        // new line.
        if (lineNumber > 0) {
            s += ", " + MyApplication.getInstance().getString(R.string.Object) + ":" + lineNumber;
            s += "\n";
            s += message;
        }
        return s;
    }

    /**
     * Writes one property_values row per value: table_name from the second argument, property_id
     * and value from the JsonProperty, object from the third argument.
     */
    private void insertPropertyValues(ArrayList<JsonProperty> values, String documentId, String objectType) {
        
        for (JsonProperty value : values) {
            
            LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
            fields.put("table_name", AppUtils.escapeSql(documentId));
            fields.put("property_id", AppUtils.escapeSql(value.getProperty()));
            fields.put("object", objectType);
            fields.put("value", AppUtils.escapeSql(value.getValue()));
            
            String sql = AppUtils.buildInsertSql("property_values", fields, false);
            
            // A row that fails to insert is skipped silently.
            try {
                Database.database.execSQL(sql);
            } catch (Exception ignored) {}
        }
    }

    private String describeLineError(String message, int messageId, String fileName, int lineNumber) {
        String s = MyApplication.getInstance().getString(messageId);
        s += "\n";
        s += MyApplication.getInstance().getString(R.string.file) + ": " + fileName;
        if (lineNumber > 0) {
            s += ", " + MyApplication.getInstance().getString(R.string.line) + ":" + lineNumber;
        }
        s += "\n";
        s += message;
        return s;
    }

    /**
     * The full list used for scope ALL. Rules, settings, companies and the other kinds that
     * downloadAll loads whenever their file exists are not listed.
     */
    public static ArrayList<FileType> defaultImportKinds() {

        ArrayList<FileType> fileTypes = new ArrayList<>();
        fileTypes.add(PRODUCTS);
        fileTypes.add(UNITS);
        fileTypes.add(CLIENTS);
        fileTypes.add(ADDRESSES);
        fileTypes.add(CONTRACTS);
        fileTypes.add(PARTNER_SEGMENTS);
        fileTypes.add(PARTNERS);
        fileTypes.add(AGREEMENTS);
        fileTypes.add(AGREEMENT_PRICEGROUPS);
        fileTypes.add(PRICES);
        fileTypes.add(CONTRACT_PRICES);
        fileTypes.add(ORDERS);
        fileTypes.add(SALES);
        fileTypes.add(SALE_RETURNS);
        fileTypes.add(PURCHASE_ORDERS);
        fileTypes.add(PURCHASES);
        fileTypes.add(PURCHASE_RETURNS);
        fileTypes.add(CASH);
        fileTypes.add(CASH_MINUS);
        fileTypes.add(VISIT_PLANS);
        fileTypes.add(CALCULATIONS);
        fileTypes.add(PROPERTIES);
        fileTypes.add(PROPERTY_VALUES);
        fileTypes.add(RECOMMENDED_PRODUCTS);
        // Feature-gated kinds are added only when the license covers them, matching typesFor.
        if (LicenseManager.isFeatureEnabled(Feature.DESCRIPTIONS)) fileTypes.add(DESCRIPTIONS);
        if (LicenseManager.isFeatureEnabled(Feature.SCANCODES)) fileTypes.add(SCANCODES);
        if (LicenseManager.isFeatureEnabled(Feature.STORES)) fileTypes.add(REMAINS);
        fileTypes.add(REPORTS);
        return fileTypes;
    }

    /**
     * Keeps a kind only when its text or JSON file exists in the in directory and is longer than
     * five bytes. The list passed in is changed in place and also returned.
     */
    private static ImportPlan filterAvailable(ArrayList<FileType> types) {
        Iterator<FileType> it = types.iterator();
        // Builds the same '<app dir>/in' path as runImport's dataDir.
        String dataDir = AppHelper.getAppDir();
        while (it.hasNext()) {
            FileType type = it.next();
            boolean available = false;
            File file = AppHelper.getExistingFile(dataDir + "/in", type.getFileName(false));
            // A file of five bytes or less counts as absent; e.g. "[]" plus a newline is three
            // bytes, so that kind and its deletes are skipped.
            if (file != null && file.length() > 5) available = true;
            if (!available) {
                file = AppHelper.getExistingFile(dataDir + "/in", type.getFileName(true));
                if (file != null && file.length() > 5) available = true;
            }
            // Removing through the iterator avoids a ConcurrentModificationException during the
            // loop.
            if (!available) it.remove();
        }
        // The message is always empty here.
        return new ImportPlan(types, "");
    }

    /**
     * Replaces every address from the text file, one client|uuid|name line each; JSON addresses
     * come nested in clients and partners.
     */
    private void importAddresses() {
    
        // The JSON format has no separate address file.
        if (jsonFormat) return;
        if (ProgressDialogFragment.isCancelled()) return;
    
        FileType fileType = ADDRESSES;
    
        String fileName = fileType.getFileName(false);
        File file = AppHelper.getExistingFile(dataDir, fileName);
    
        if (file == null) return;
    
        // All addresses are removed, including those loaded from partners earlier in this run.
        Database.executeSql("DELETE FROM `addresses`");
    
        // Counted before reading, for the percentage.
        int totalLines = countLines(file);
        int lineNumber = 0;
    
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                lineNumber++;
                if (lineNumber == 1) line = stripBom(line);
    
                if (lineNumber % 50 == 0) {
                    if (ProgressDialogFragment.isCancelled()) return;
                    reportProgress(ADDRESSES, lineNumber, totalLines);
                }
    
                // The whole line is escaped before splitting, so the fields are not escaped again.
                String data2 = AppUtils.escapeSql(line);
                if (data2.isEmpty()) continue;
    
                String clientGuid;
                String addressGuid;
                String addressText;
                String[] array = AppUtils.splitPipe(data2);
                
                // A line with fewer than three fields makes the catch record a parse error and
                // return.
                try {
                    clientGuid = array[0];
                    addressGuid = array[1];
                    addressText = array[2];
                } catch (Exception ex) {
                    AppUtils.logError(ex.toString(), "302d4378-e8a0-11e8-9f32-f2801f1b9fd1");
                    errors.add(describeLineError(ex.toString(), R.string.ErrorTextParsing, fileName, lineNumber));
                    // The method returns with the file kept; finish removes it later.
                    return;
                }
    
                // Column order in the file is client first, then uuid, then name.
                String sql = "INSERT INTO `addresses` (client, uuid, name) " +
                             "VALUES('" + clientGuid + "', '" + addressGuid + "', '" + addressText + "');";
                Database.database.execSQL(sql);
            }
            bufferedReader.close();
            
        } catch (Exception ex) {
            AppUtils.logError(ex.toString(), "302d45c6-e8a0-11e8-9f32-f2801f1b9fd1");
            errors.add(describeLineError(ex.toString(), R.string.ErrorLoadingData, fileName, lineNumber));
            return;
        }
        // Deleted only after a clean read.
        file.delete();
    }

    /**
     * Replaces calculations from the JSON file; downloadAll empties the table itself when this
     * kind is not loaded.
     */
    private void importCalculations() {
    
        if (ProgressDialogFragment.isCancelled()) return;
    
        FileType fileType = CALCULATIONS;
        JSONObject object;
        String data;
        String table = "calculations";
    
        String fileName = fileType.getFileName(true);
        File file = AppHelper.getExistingFile(dataDir, fileName);
    
        if (file == null) return;
    
        // Emptied once the file is known to exist.
        Database.executeSql("DELETE FROM `" + table + "`");
    
        int objectNumber = 0;
    
        try {
            reportProgress(fileType, 0, 0);
    
            data = AppHelper.readFileText(file);
            // The whole file is parsed into memory as one array.
            JSONArray array = new JSONArray(data);
    
            for (int i = 0; i < array.length(); i++) {
                objectNumber ++;
            
                JSONObject root = array.getJSONObject(i);
            
                object = root;
            
                String documentId = object.getString("document");
            
                LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
                // level is 2 when the row has no document and 3 otherwise; e.g. a company-client
                // total with document "" gets level 2.
                fields.put("level", documentId.isEmpty() ? 2 : 3);
                fields.put("company", AppUtils.escapeSql(object.getString("company")));
                fields.put("client", AppUtils.escapeSql(object.getString("client")));
                fields.put("document_calc", AppUtils.escapeSql(object.getString("document_calc")));
                fields.put("document", AppUtils.escapeSql(documentId));
                fields.put("document_date", AppUtils.escapeSql(object.getString("document_date")));
                fields.put("image", AppUtils.escapeSql(object.getString("image")));
                // The file's begin_account, incoming, expense and end_account fill the sum
                // columns.
                fields.put("sum_initial", object.getDouble("begin_account"));
                fields.put("sum_income", object.getDouble("incoming"));
                fields.put("sum_expense", object.getDouble("expense"));
                fields.put("sum_final", object.getDouble("end_account"));
                
                String sql = AppUtils.buildInsertSql(table, fields, false);
                Database.database.execSQL(sql);
            }
        } catch (JSONException ex) {
            // A parse error is recorded and logged; rows before it stay.
            String error = describeError(ex.toString(), R.string.ErrorJsonParsing, fileName, objectNumber);
            errors.add(error);
            AppUtils.logError(error + "\n" + ex, "f609d412-ef31-11ec-8ea0-0242ac120002");
        } catch (Exception ex) {
            // Other failures are recorded here and again inside logError.
            String error = describeLineError(ex.toString(), R.string.ErrorLoadingData, fileName, objectNumber);
            errors.add(error);
            AppUtils.logError(error + "\n" + ex, "3e79c82e-ef32-11ec-8ea0-0242ac120002");
            logError(ex, fileName, objectNumber, "119850e8-dedb-11ed-b5ea-0242ac120002");
        }
    }

    /**
     * Loads a text cash-document file where each non-empty line is one complete header record,
     * parsed into ExchangeRecord and saved by saveDocument, which also adds the single cash line.
     * Identities are updated even when no file exists.
     */
    private void importLines(FileType fileType, DocumentType documentType) {
    
        if (ProgressDialogFragment.isCancelled()) return;
        
        BufferedReader bufferedReader;
        int lineCount = 0;
        String line;
        String location;
    
        String fileName = fileType.getFileName(jsonFormat);
        File file = AppHelper.getExistingFile(dataDir, fileName);
        // A missing file still updates identities before returning.
        if (file == null) {
            Document.updateIdentities(documentType);
            return;
        }
    
        int totalLines = countLines(file);
    
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            while ((line = bufferedReader.readLine()) != null) {
                lineCount ++;
                if (lineCount == 1) line = stripBom(line);
    
                if (lineCount % 50 == 0) {
                    if (ProgressDialogFragment.isCancelled()) return;
                    reportProgress(fileType, lineCount, totalLines);
                }
    
                // The location text names the file and line for any error from parsing or saving
                // this line.
                location =
                        "(" + MyApplication.getInstance().getString(R.string.file) + ": " + fileName + ", " +
                        MyApplication.getInstance().getString(R.string.line) + ": " + lineCount + ")";
    
                // The line is escaped as a whole before parsing, since saveDocument places the
                // fields into SQL text.
                String data = AppUtils.escapeSql(line);
                if (data.isEmpty()) continue;
        
                // Fills the static ExchangeRecord fields that saveDocument reads next.
                ExchangeRecord.parse(data, location);
                // errorText is set by parse when the line has fewer than twelve columns; the
                // method then stops.
                if (!ExchangeRecord.errorText.isEmpty()) {
                    errors.add(ExchangeRecord.errorText);
                    return;
                }
        
            
                // saveDocument clears the document's lines, writes the header and adds the cash
                // line.
                String errorMessage = saveDocument(documentType, location);
                if (!errorMessage.isEmpty()) {
                    errors.add(errorMessage);
                    return;
                }
            }
            reportProgress(fileType, lineCount, totalLines);
            bufferedReader.close();
        } catch (Exception ex) {
            logError(ex, fileName, lineCount, "11985944-dedb-11ed-b5ea-0242ac120002");
            return;
        }
        // Deleted only after a clean read.
        file.delete();
    
        // Identities are updated only on the normal path.
        Document.updateIdentities(documentType);
    }

    /**
     * Loads clients in either format. Clients in CreatedOnPDA or ExportedToCenter status stay, and
     * every other client is deleted first. In JSON mode each client also brings its contracts,
     * addresses, recommended products, discounts, scancodes, properties and categories.
     */
    private String importClients() {
        if (ProgressDialogFragment.isCancelled()) {
            return "";
        }
        String tableName = "clients";
        String fileName = TrackerSync.FileType.CLIENTS.getFileName(jsonFormat);
        File dataFile = AppHelper.getExistingFile(dataDir, fileName);
        if (dataFile == null) {
            return "";
        }

        // Status numbers kept by the delete below and used again for the coordinate check.
        int createdOnPDA = AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedOnPDA);
        int exportedToCenter = AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedToCenter);
        // Runs once a file exists, before the format split.
        Database.executeSql("DELETE FROM `" + tableName + "` WHERE status <> " + createdOnPDA + " AND status <> " + exportedToCenter);

        // JSON form: an array of clients, streamed with Gson.
        if (jsonFormat) {
            // Coordinates stored on the device, keyed by client uuid.
            Map<String, String> latLngMap = new HashMap<>();
            // Only clients in ExportedToCenter status with non-empty coordinates are read.
            String sql = "SELECT uuid, lat_lng FROM `" + tableName + "`" +
                    " WHERE lat_lng <> '' AND status = " + exportedToCenter;
            Cursor cursor = Database.rawQuery(sql);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String uuid = AppUtils.getCursorString(cursor, "uuid");
                        String latLng = AppUtils.getCursorString(cursor, "lat_lng");
                        latLngMap.put(uuid, latLng);
                    }
                }
                finally {
                    cursor.close();
                }
            }
            // The coordinate comparison is skipped entirely when no such clients exist.
            boolean keepLatLng = !latLngMap.isEmpty();
            // Tables refilled from the nested client data are emptied first; contracts keep the
            // device-created ones.
            sql = "DELETE FROM `contracts`" +
                    " WHERE status <> " + AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedOnPDA) +
                    " AND status <> " + AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedToCenter);
            Database.executeSql(sql);
            sql = "DELETE FROM `property_values` WHERE table_name='" + tableName + "'";
            Database.executeSql(sql);
            // All addresses are removed here, partner addresses included.
            sql = "DELETE FROM `addresses`";
            Database.executeSql(sql);
            sql = "DELETE FROM `recommended_products`";
            Database.executeSql(sql);
            sql = "DELETE FROM `client_discounts`";
            Database.executeSql(sql);
            // Only client scancodes are removed; product scancodes stay.
            sql = "DELETE FROM `scancodes` WHERE table_name='" + tableName + "'";
            Database.executeSql(sql);
            sql = "DELETE FROM `category_values` WHERE table_name='" + tableName + "'";
            Database.executeSql(sql);
            reportProgress(TrackerSync.FileType.CLIENTS, 0, 0);

            Gson jsonMapper = new Gson();
            int index = 0;
            // countRecords runs outside the try, so its RuntimeException for a bad file reaches
            // runImport and rolls the run back.
            int total = countRecords(dataFile);
            try {
                FileInputStream stream = new FileInputStream(dataFile);
                JsonReader reader = new JsonReader(new InputStreamReader(stream));
                reader.beginArray();
                // Loops until hasNext is false; an empty array inserts no clients.
                while (true) {
                    // The inner try turns a malformed element into an error naming that element.
                    try {
                        boolean next = reader.hasNext();
                        if (!next) {
                            break;
                        }
                        ++index;
                        JsonClient client = (JsonClient) jsonMapper.fromJson(reader, JsonClient.class);
                        // A failed check_constructor returns an error that aborts downloadAll.
                        if (!client.check_constructor) {
                            return fileName + ": check_constructor is false";
                        }
                        if (index % 50 == 0) {
                            if (ProgressDialogFragment.isCancelled()) {
                                return "";
                            }
                            reportProgress(TrackerSync.FileType.CLIENTS, index, total);
                        }
                        // Each client starts as CreatedInCenter, or DemoData in demo mode.
                        String status = "";
                        if (!demo) {
                            status += AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedInCenter);
                        } else {
                            status += AppUtils.exportStatusToInt(MyApplication.ClientStatus.DemoData);
                        }
                        String latLng = client.lat_lng;
                        // coordinates changed on the device win over the imported ones
                        if (keepLatLng) {
                            // Example: the device holds coordinates A for client C in
                            // ExportedToCenter status and the file sends B; A is kept and the
                            // status stays ExportedToCenter, a status the deletes in this class
                            // keep.
                            String latLngDb = latLngMap.get(client.uuid);
                            if (latLngDb != null) {
                                if (!latLngDb.equals(client.lat_lng)) {
                                    latLng = latLngDb;
                                    status = "" + AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedToCenter);
                                }
                            }
                        }
                        // A LinkedHashMap keeps the column order of the generated INSERT.
                        Map<String, Object> map = new LinkedHashMap<>();
                        map.put("uuid", client.uuid);
                        map.put("code", client.code);
                        map.put("is_folder", AppUtils.boolToInt(client.is_folder));
                        map.put("parent", client.parent);
                        map.put("name", AppUtils.escapeSql(client.name));
                        map.put("name_upper", AppUtils.escapeSql(client.name.toUpperCase()));
                        map.put("status", status);
                        // Folders get only the common columns.
                        if (!client.is_folder) {
                            if (!TextUtils.isEmpty(client.address)) {
                                map.put("address", AppUtils.escapeSql(client.address));
                            }
                            if (!TextUtils.isEmpty(client.telephone)) {
                                map.put("telephone", AppUtils.escapeSql(client.telephone));
                                // telephone_search keeps the digits only, e.g. "050 12-34" becomes
                                // "0501234".
                                String searchTelephone = client.telephone.replaceAll("\\D+", "");
                                map.put("telephone_search", searchTelephone);
                            }
                            if (!TextUtils.isEmpty(client.partner)) {
                                map.put("partner", client.partner);
                            }
                            if (client.account != 0) {
                                map.put("account", client.account);
                            }
                            if (!latLng.isEmpty()) {
                                map.put("lat_lng", latLng);
                            }
                            if (client.text_color != 0) {
                                map.put("text_color", client.text_color);
                            }
                            if (client.background_color != 0) {
                                map.put("background_color", client.background_color);
                            }
                        }
                        String command = AppUtils.buildInsertSql(tableName, map, true);
                        Database.database.execSQL(command);

                        String contractTableName = "contracts";
                        // Nested contracts take their client from this record and are marked
                        // DemoData or CreatedInCenter.
                        for (JsonClient.Contract contract : client.contracts) {
                            status = "";
                            if (demo) {
                                status += AppUtils.exportStatusToInt(MyApplication.ClientStatus.DemoData);
                            } else {
                                status += AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedInCenter);
                            }
                            map = new LinkedHashMap<>();
                            map.put("uuid", contract.getUuid());
                            map.put("code", contract.getCode());
                            map.put("company", contract.getCompany());
                            map.put("client", client.uuid);
                            map.put("partner", contract.getPartner());
                            // A contract counts as a supplier's when either the supplier or the
                            // is_supplier flag is set.
                            map.put("is_supplier", AppUtils.boolToInt(contract.supplier || contract.is_supplier));
                            map.put("is_basic", AppUtils.boolToInt(contract.is_basic));
                            map.put("name", AppUtils.escapeSql(contract.getName()));
                            map.put("price_type", contract.getPriceType());
                            map.put("discount", contract.discount);
                            map.put("account", contract.account);
                            map.put("currency", contract.getCurrency());
                            map.put("is_calculation", AppUtils.boolToInt(contract.is_calculation));
                            map.put("status", status);
                            command = AppUtils.buildInsertSql(contractTableName, map, true);
                            Database.database.execSQL(command);
                        }

                        String addressTableName = "addresses";
                        for (JsonClient.Address address : client.addresses) {
                            map = new LinkedHashMap<>();
                            String uuid = address.getUuid();
                            // An address without a uuid gets a random one on each import.
                            if (uuid.isEmpty()) {
                                uuid = UUID.randomUUID().toString();
                            }
                            map.put("uuid", uuid);
                            map.put("client", client.uuid);
                            map.put("name", AppUtils.escapeSql(address.getName()));
                            command = AppUtils.buildInsertSql(addressTableName, map, true);
                            Database.database.execSQL(command);
                        }

                        String recommendedTableName = "recommended_products";
                        // Recommended products use the quantity field as count.
                        for (JsonClient.RecommendedProduct product : client.recommended_products) {
                            map = new LinkedHashMap<>();
                            map.put("client", client.uuid);
                            map.put("product", product.getProduct());
                            map.put("description", product.getDescription());
                            map.put("count", product.quantity);
                            command = AppUtils.buildInsertSql(recommendedTableName, map, false);
                            Database.database.execSQL(command);
                        }

                        String discountTableName = "client_discounts";
                        for (JsonClient.Discount discount : client.discounts) {
                            map = new LinkedHashMap<>();
                            map.put("client", client.uuid);
                            map.put("product", discount.getProduct());
                            map.put("discount", discount.discount);
                            command = AppUtils.buildInsertSql(discountTableName, map, false);
                            Database.database.execSQL(command);
                        }
                        
                        // Client scancodes are stored with table_name 'clients' and the client
                        // uuid in item.
                        for (JsonProduct.Scancode scancode : client.scancodes) {
                            map = new LinkedHashMap<>();
                            map.put("table_name", tableName);
                            map.put("scancode", AppUtils.escapeSql(scancode.getScancode()));
                            map.put("item", client.uuid);
                            command = AppUtils.buildInsertSql("scancodes", map, true);
                            Database.database.execSQL(command);
                        }
                        
                        String table = "clients";
                        // Property and category rows get 'clients' in table_name and the client
                        // uuid in object.
                        insertPropertyValues(client.properties, table, client.uuid);
                        insertCategoryValues(client.categories, table, client.uuid);
                    } catch (MalformedJsonException error) {
                        // A malformed element returns an error naming the element counted last.
                        return describeError(error.toString(), R.string.ErrorJsonParsing, fileName, index);
                    }
                }
                reader.endArray();
                reader.close();
                stream.close();
            } catch (MalformedJsonException error) {
                // A malformed array outside any element also ends the load with an error.
                return describeError(error.toString(), R.string.ErrorJsonParsing, fileName, index);
            } catch (Exception error) {
                return error.toString();
            }
        } else {
            // Text form: uuid|code|is_folder|parent|name|address|telephone, optionally followed by
            // partner and account.
            int index = 0;
            try {
                BufferedReader reader = new BufferedReader(new FileReader(dataFile));
                int count = countLines(dataFile);
                String record;
                while ((record = reader.readLine()) != null) {
                    ++index;
                    if (index == 1) {
                        record = stripBom(record);
                    }
                    if (index % 50 == 0) {
                        if (ProgressDialogFragment.isCancelled()) {
                            return "";
                        }
                        reportProgress(TrackerSync.FileType.CLIENTS, index, count);
                    }
                    // The record is escaped as a whole before splitting, since the values are
                    // joined into the SQL text below.
                    record = AppUtils.escapeSql(record);
                    if (record.isEmpty()) {
                        continue;
                    }
                    // Seven fields are required; a shorter line goes to the catch.
                    String[] s = AppUtils.splitPipe(record);
                    String uuid;
                    String code;
                    String is_folder;
                    String parent;
                    String name;
                    String address;
                    String telephone;
                    String partner;
                    String account;
                    try {
                        uuid = s[0];
                        code = s[1];
                        is_folder = s[2];
                        parent = s[3];
                        name = s[4];
                        address = s[5];
                        telephone = s[6];
                        // With 7 fields partner and account stay empty; 8 fields add the partner,
                        // 9 the account.
                        partner = "";
                        if (s.length > 7) {
                            partner = s[7];
                        }
                        account = "";
                        if (s.length > 8) {
                            account = s[8];
                        }
                    } catch (Exception error) {
                        // A short line records a parse error and stops the loop.
                        logParseError(error, fileName, index);
                        break;
                    }
                    String status = "";
                    if (!demo) {
                        status += AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedInCenter);
                    } else {
                        status += AppUtils.exportStatusToInt(MyApplication.ClientStatus.DemoData);
                    }
                    // REPLACE lets a client whose key is already stored be overwritten, a
                    // device-created one included.
                    String command = "REPLACE INTO `" + tableName + "`" +
                            " (uuid, code, is_folder, parent, name, name_upper, address, telephone, status, partner, account)" +
                            " VALUES('" + uuid + "', '" + code + "', '" + is_folder + "', '" + parent + "', '" +
                            name + "', '" + name.toUpperCase() + "', '" +
                            address + "', '" + telephone + "', '" +
                            status + "', '" + partner + "', '" + account + "');";
                    Database.database.execSQL(command);
                }
                reportProgress(TrackerSync.FileType.CLIENTS, index, count);
                reader.close();
            } catch (Exception error) {
                // Failures are recorded; the file is still deleted below.
                logError(error, fileName, index, "119878a2-dedb-11ed-b5ea-0242ac120002");
            }
            // Only the text branch deletes its file; the JSON file is left for finish.
            dataFile.delete();
        }
        return "";
    }

    /**
     * Replaces the commited table, a list of document uuids with posting values that
     * updateCommitted applies afterwards. Failures are only logged, never added to errors.
     */
    private void importCommitDocs() {
        if (ProgressDialogFragment.isCancelled()) {
            return;
        }
        String fileName = TrackerSync.FileType.COMMIT_DOCS.getFileName(jsonFormat);
        File dataFile = AppHelper.getExistingFile(dataDir, fileName);
        if (dataFile == null) {
            return;
        }

        // Emptied only when a file exists, so without one the previous list stays and
        // updateCommitted uses it again.
        String sql = "DELETE FROM `commited`";
        Database.executeSql(sql);

        // JSON form: an array of objects with document and posting.
        if (jsonFormat) {
            int index = 0;
            try {
                reportProgress(TrackerSync.FileType.COMMIT_DOCS, 0, 0);
                String jsonString = AppHelper.readFileText(dataFile);
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    ++index;
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // The JSON key document holds the uuid.
                    String uuid = jsonObject.getString("document");
                    int posting = jsonObject.getInt("posting");
                    String command = "REPLACE INTO `commited` (uuid, posting) VALUES(?, ?);";
                    // posting is bound as its string form.
                    Database.database.execSQL(command, new Object[]{uuid, String.valueOf(posting)});
                }
            } catch (JSONException error) {
                // A parse error is only logged; entries inserted before it stay.
                AppUtils.logError(
                        describeError(error.toString(), R.string.ErrorJsonParsing, fileName, index) + "\n" + error,
                        "5d6c7560-f5db-11ec-b939-0242ac120002");
            } catch (Exception error) {
                AppUtils.logError(error.toString(), "5d6c72d6-f5db-11ec-b939-0242ac120002");
            }
        } else {
            int index = 0;
            // Counted before reading, for the percentage.
            int count = countLines(dataFile);
            try {
                BufferedReader reader = new BufferedReader(new FileReader(dataFile));
                String record;
                while ((record = reader.readLine()) != null) {
                    ++index;
                    if (index == 1) {
                        record = stripBom(record);
                    }
                    if (index % 50 == 0) {
                        if (ProgressDialogFragment.isCancelled()) {
                            return;
                        }
                        reportProgress(TrackerSync.FileType.COMMIT_DOCS, index, count);
                    }

                    // The record is escaped as a whole before splitting.
                    record = AppUtils.escapeSql(record);
                    if (record.isEmpty()) {
                        continue;
                    }
                    String[] s = AppUtils.splitPipe(record);
                    String uuid;
                    String posting = "";

                    try {
                        int s_count = 0;
                        // The uuid is required and posting optional; e.g. a line "abc" stores
                        // posting "".
                        uuid = s[s_count++];
                        if (s.length > s_count) {
                            posting = s[s_count];
                        }

                    } catch (Exception error) {
                        AppUtils.logError(error.toString(), "a5a2ec92-8b15-11eb-8dcd-0242ac130003");
                        // A failure returns with the file kept and nothing added to errors.
                        return;
                    }
                    // The values are joined into the SQL text after escaping the line.
                    String command = "REPLACE INTO `commited` (uuid, posting) VALUES('" + uuid + "', '" + posting + "');";
                    Database.database.execSQL(command);
                }
                reader.close();
            } catch (Exception error) {
                // Read or SQL failures are only logged.
                AppUtils.logError(error.toString(), "98cd43c8-8b15-11eb-8dcd-0242ac130003");
                return;
            }
            // Deleted only after a clean read.
            dataFile.delete();
        }
    }

    // Loads reference data (currencies, descriptions, partner segments, price groups, price types and recommended
    // products) from exchange files into the local database, and saves documents.
    public void startExchange() {
        // In automatic mode LastAutoExchange is stamped before the run is queued; finish stamps it
        // again.
        if (cancelled)
            AppSettings.putLong2("LastAutoExchange", System.currentTimeMillis());
        // The import runs on the application's serial executor and this call returns at once.
        MyApplication.getSerialExecutor().submit(this::runImport);
    }

    /**
     * JSON-only loader for currencies; a returned error makes downloadAll abort.
     */
    String loadCurrencies() {
        // Text packages carry no currency file, so the table is left untouched.
        if (!jsonFormat)
            return "";
        FileType fileType = FileType.CURRENCIES;
        String filename = fileType.getFileName(true);
        File file = AppHelper.getExistingFile(dataDir, filename);
        if (file == null)
            return "";

        // Clear the existing table first
        Database.executeSql("DELETE FROM `currencies`");
        // Returned as it is; "" means success.
        String error = "";
        try {
            reportProgress(fileType, 0, 0);
            String input = AppHelper.readFileText(file);
            JSONArray jsonArray = new JSONArray(input);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject data = jsonArray.getJSONObject(i);
                AbstractMap<String, Object> fields = new LinkedHashMap<>();
                fields.put("uuid", data.getString("uuid"));
                fields.put("name", AppUtils.escapeSql(data.getString("name")));
                fields.put("short_name", AppUtils.escapeSql(data.getString("short_name")));
                fields.put("rate", data.getDouble("rate"));
                String query = AppUtils.buildInsertSql("currencies", fields, false);
                Database.database.execSQL(query);
            }
        } catch (JSONException io) {
            error = describeError(io.toString(), R.string.ErrorJsonParsing, filename, 0);
            AppUtils.logError(error + "\n" + io, "02f91204-3646-11ed-a261-0242ac120002");
        } catch (Exception e) {
            error = describeLineError(e.toString(), R.string.ErrorLoadingData, filename, 0);
            logError(e, filename, 0, "11988c8e-dedb-11ed-b5ea-0242ac120002");
        }
        // Both catch branches set the error and then fall through to this return.
        return error;
    }

    /**
     * Text-only loader for descriptions, one uuid|product|name|rest line each.
     */
    String loadDescriptions() {
        if (ProgressDialogFragment.isCancelled())
            return "";

        String fileName = FileType.DESCRIPTIONS.getFileName(jsonFormat);
        File file = AppHelper.getExistingFile(dataDir, fileName);
        if (file == null)
            return "";

        // Clear the existing table first
        Database.executeSql("DELETE FROM `descriptions`");
        // Opening fails only if the file vanished after the check; that case returns "" after the
        // table was emptied.
        BufferedReader reader;
        int total;
        int i = 0;
        try {
            reader = new BufferedReader(new FileReader(file));
            total = countLines(file);
        } catch (FileNotFoundException e) {
            // Only logged, not added to errors.
            AppUtils.logError(e.toString(), "3cf92fbe-e89f-11e8-9f32-f2801f1b9fd1");
            return "";
        }
        try {
            // Import line by line
            String input;
            StringBuilder query;
            String[] data;
            while ((input = reader.readLine()) != null) {
                i++;
                if (i == 1)
                    input = stripBom(input);

                if (i % 50 == 0) {
                    if (ProgressDialogFragment.isCancelled()) { return ""; }
                    reportProgress(FileType.DESCRIPTIONS, i, total);
                }

                input = AppUtils.escapeSql(input);

                if (input.isEmpty())
                    continue;

                // Split after escaping, since the values are joined into SQL text below.
                data = AppUtils.splitPipe(input);

                String uuid, product, name, rest;
                try {
                    uuid = data[0];
                    product = data[1];
                    name = data[2];
                    rest = data[3];
                } catch (Exception exception) {
                    // A short line records a parse error and stops the loop.
                    logParseError(exception, fileName, i);
                    break;
                }

                // REPLACE lets a repeated key overwrite the earlier row.
                query = new StringBuilder("REPLACE INTO `descriptions` (uuid, product, name, rest)");
                query.append(" VALUES('").append(uuid).append("', '").append(product).append("', '").append(name).append("', '").append(rest).append("');");
                Database.database.execSQL(query.toString());
            }
            reportProgress(FileType.DESCRIPTIONS, i, total);
            reader.close();
        } catch (Exception e) {
            logError(e, fileName, i, "11987fbe-dedb-11ed-b5ea-0242ac120002");
        }
        // Deleted even after errors.
        file.delete();
        return "";
    }

    /**
     * Saves a document row into the table of its type, deleting its existing lines first where the type has lines.
     * @param documentType type of the document
     * @param tableLine text appended to error messages
     * @return error text
     */
    String saveDocument(Document.DocumentType documentType, String tableLine) {
        // Reads the fields that parse left in ExchangeRecord, so parse must run first for the same
        // line.
        String error;

        // The lines table is this name with "_lines" appended.
        String tableName = documentType.getTableName();

        // Delete the existing lines of this document first
        if (documentType.hasLines()) {
            // Only types that have lines clear them.
            StringBuilder query = new StringBuilder("DELETE FROM `" + tableName + "_lines`");
            // Lines are deleted by ExchangeRecord.code, the document uuid, which is already
            // escaped because the callers escape the whole line before parse.
            query.append(" WHERE document = '").append(ExchangeRecord.code).append("'");
            try {
                Database.database.execSQL(query.toString());
            } catch (Exception exception) {
                AppUtils.logError(exception.toString(), "5a73ef6a-e8a0-11e8-9f32-f2801f1b9fd1");
                // A failed delete returns ErrorLoadingData with the location.
                return MyApplication.getInstance().getString(R.string.ErrorLoadingData) + " " + tableLine;
            }
        }

        // Check that the document date is filled in
        if (ExchangeRecord.partnerName.isEmpty())
            return MyApplication.getInstance().getString(R.string.ErrorConvertDateDocument) + " " + tableLine;

        // The optional column parsed into ExchangeRecord.comment decides the status; any value
        // except "1", an absent column included, gives CreatedInCenter outside demo mode.
        String status = "";
        if (demo) {
            status += AppUtils.exportStatusToInt(MyApplication.ClientStatus.DemoData);
        }
        else
            if (ExchangeRecord.comment.equals("1")) {
                // Exported and Existing in Center
                status += AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedAndExistingInCenter);
            }
            else {
                // Created in Center
                status += AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedInCenter);
            }

        // Add document row to the table
        AbstractMap<String, Object> fields = new LinkedHashMap<>();
        // The ExchangeRecord names do not match the columns they feed: code is the uuid,
        // description the document code, segment the base, weight the comment and note the
        // posting.
        fields.put("uuid", ExchangeRecord.code);
        fields.put("code", ExchangeRecord.description);
        fields.put("base", ExchangeRecord.segment);
        // partnerName holds the normalised document date, the value the empty check above looks
        // at.
        fields.put("date", ExchangeRecord.partnerName);
        fields.put("comment", ExchangeRecord.weight);
        fields.put("status", status);
        fields.put("posting", ExchangeRecord.note);
        // Every document from the text format is stored as protected.
        fields.put("is_protected", "1");
        // The remaining columns depend on the document type, as in the JSON branch of
        // importDocument.
        if (AppUtils.isSaleOrPurchase(documentType))
            fields.put("company", ExchangeRecord.category);
        if (AppUtils.isTradeDocument(documentType))
            fields.put("store", ExchangeRecord.image);
        if (!AppUtils.isInventoryOperation(documentType)) {
            fields.put("client", ExchangeRecord.currency);
            fields.put("contract", ExchangeRecord.unit);
            fields.put("partner", ExchangeRecord.barcodeExtra);
            fields.put("agreement", ExchangeRecord.stock);
        }
        if (AppUtils.isTradeDocumentWithCash(documentType)) {
            fields.put("sum", ExchangeRecord.quantity);
            fields.put("currency", ExchangeRecord.taxRate);
            fields.put("currency_rate", ExchangeRecord.discountRate);
        }
        if (AppUtils.isOrderOrSaleOnly(documentType)) {
            fields.put("address", ExchangeRecord.volume);
        }
        if (AppUtils.isSaleOrOrder(documentType)) {
            fields.put("shipping_date", ExchangeRecord.priceText);
        }

        // Built once and used for the statements below.
        String query = AppUtils.buildInsertSql(tableName, fields, true);
        Database.executeSql(query);
        try {
            Database.database.execSQL(query);
        } catch (Exception exception) {
            AppUtils.logError(exception.toString(), "5a73f14a-e8a0-11e8-9f32-f2801f1b9fd1");
            return MyApplication.getInstance().getString(R.string.ErrorLoadingData) + " " + tableLine;
        }

        // Add a cash operation row to the lines table
        if (AppUtils.isCashOperation(documentType)) {
            // Cash documents get one line holding the base and the sum from ExchangeRecord.
            fields = new LinkedHashMap<>();
            fields.put("document", ExchangeRecord.code);
            fields.put("base", ExchangeRecord.segment);
            fields.put("sum", ExchangeRecord.quantity);
            query = AppUtils.buildInsertSql(tableName + "_lines", fields, false);
            Database.database.execSQL(query);
        }
        // An empty string means the document was saved.
        return error = "";
    }

    /**
     * Add a row to the table `document`_lines.
     * @param stTableLine text to parse
     * @param documentID id of document being imported
     * @param type document type
     * @param tableLine text appended to error messages
     * @return error text
     */
    String insertDocumentLine(String stTableLine, String documentID, Document.DocumentType type, String tableLine) {
        // Splits one [ROWS] line into eight required fields and inserts a row into the type's
        // _lines table under documentID; the caller has escaped the line. A short line returns
        // ErrorTextParsing with the location.
        String error, company, product, count, price, discount, sum, isBox, priceType, tableName;
        String[] valuesArray;
        tableName = type.getTableName();
        // The line arrives escaped, so the fields are not escaped again.
        valuesArray = AppUtils.splitPipe(stTableLine);
        // Eight fields are required; a shorter line goes to the catch.
        try {
            company = valuesArray[0];
            product = valuesArray[1];
            count = valuesArray[2];
            price = valuesArray[3];
            priceType = valuesArray[4];
            discount = valuesArray[5];
            sum = valuesArray[6];
            isBox = valuesArray[7];
        } catch (Exception exception) {
            AppUtils.logError(exception.toString(), "7e41311e-e8a0-11e8-9f32-f2801f1b9fd1");
            // The error text ends with the file and line location passed in.
            return MyApplication.getInstance().getString(R.string.ErrorTextParsing) + " " + tableLine;
        }
        // The table is the type's table name with "_lines" appended.
        StringBuilder query = new StringBuilder("INSERT INTO " + tableName + "_lines");
        query.append(" (document, product, description, count, unit, price, discount, price_type, sum, is_box)");
        query.append(" VALUES('").append(documentID).append("', '").append(company).append("', '").append(product).append("', '").append(count).append("', '").append(price).append("', '").append(priceType).append("', '").append(discount).append("', '").append("").append("', '").append(sum).append("', '").append(isBox).append("');");
        try {
            // A failing insert returns ErrorLoadingData with the location; importDocument then
            // stops the type.
            Database.database.execSQL(query.toString());
            return error = "";
        } catch (Exception exception) {
            AppUtils.logError(exception.toString(), "7e4133b2-e8a0-11e8-9f32-f2801f1b9fd1");
            return MyApplication.getInstance().getString(R.string.ErrorLoadingData) + " " + tableLine;
        }
    }

    /**
     * JSON-only loader for partner segments, run before downloadPartners; a returned error makes
     * downloadAll abort.
     */
    String loadPartnerSegments() {
        FileType fileType = FileType.PARTNER_SEGMENTS;
        String fileName = fileType.getFileName(true);
        File file = AppHelper.getExistingFile(dataDir, fileName);
        if (file == null) return "";
        JSONObject data;
        int i = 0;
        // Emptied once the file is known to exist.
        Database.executeSql("DELETE FROM `partner_segments`");
        try {
            // Progress has no total, so it shows "...".
            reportProgress(fileType, 0, 0);
            String input = AppHelper.readFileText(file);
            JSONArray jsonArray = new JSONArray(input);
            for (int index = 0; index < jsonArray.length(); index++) {
                // Number of the row being processed, counted from one
                i++;
                data = jsonArray.getJSONObject(index);
                AbstractMap<String, Object> fields = new LinkedHashMap<>();
                fields.put("segment", data.getString("segment"));
                fields.put("partner", data.getString("partner"));
                // A missing discount is read leniently by getDoubleByPath.
                fields.put("discount", JsonUtils.getDoubleByPath(data, "discount"));
                String query = AppUtils.buildInsertSql("partner_segments", fields, false);
                Database.database.execSQL(query);
            }
            return "";
        } catch (JSONException io) {
            // The error names the segment row counted last.
            String error = describeError(io.toString(), R.string.ErrorJsonParsing, fileName, i);
            AppUtils.logError(error + "\n" + io, "f609e006-ef31-11ec-8ea0-0242ac120002");
            return error;
        } catch (Exception e) {
            String error = describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, i);
            AppUtils.logError(error + "\n" + e, "3e79cf90-ef32-11ec-8ea0-0242ac120002");
            logError(e, fileName, i, "119889e6-dedb-11ed-b5ea-0242ac120002");
            return error;
        }
    }

    /**
     * Loads price groups file
     * @return status text
     */
    String loadPriceGroups() {
        // JSON-only loader for price groups; its file name is always the JSON one.
        FileType fileType = FileType.PRICE_GROUPS;
        String fileName = fileType.getFileName(true);
        File file = AppHelper.getExistingFile(dataDir, fileName);
        if (file == null)
            return "";
        JSONObject data;
        int i = 0;
        // Emptied once the file is known to exist.
        Database.executeSql("DELETE FROM `pricegroups`");
        try {
            reportProgress(fileType, 0, 0);
            String input = AppHelper.readFileText(file);
            JSONArray jsonArray = new JSONArray(input);
            for (int index = 0; index < jsonArray.length(); index++) {
                // Number of the row being processed, counted from one
                i++;
                data = jsonArray.getJSONObject(index);
                AbstractMap<String, Object> fields = new LinkedHashMap<>();
                // uuid and name are required keys.
                fields.put("uuid", data.getString("uuid"));
                fields.put("name", AppUtils.escapeSql(data.getString("name")));
                String query = AppUtils.buildInsertSql("pricegroups", fields, false);
                Database.database.execSQL(query);
            }
            return "";
        } catch (JSONException io) {
            String error = describeError(io.toString(), R.string.ErrorJsonParsing, fileName, i);
            AppUtils.logError(error + "\n" + io, "f609dc5a-ef31-11ec-8ea0-0242ac120002");
            return error;
        } catch (Exception e) {
            String error = describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, i);
            logError(e, fileName, i, "11988f4a-dedb-11ed-b5ea-0242ac120002");
            return error;
        }
    }

    /**
     * Load price types file
     * @return status text
     */
    String loadPriceTypes() {
        // Loads price types in either format and then checks the default price type against the
        // new table.
        int i = 0;
        FileType fileType = FileType.PRICE_TYPES;
        String fileName = fileType.getFileName(jsonFormat);
        File file = AppHelper.getExistingFile(dataDir, fileName);
        if (file == null) return "";

        // Emptied once the file is known to exist.
        Database.executeSql("DELETE FROM `pricetypes`");
        // JSON form: an array of objects with uuid and name.
        if (jsonFormat) {
            JSONObject data;
            try {
                reportProgress(fileType, 0, 0);
                String input = AppHelper.readFileText(file);
                JSONArray jsonArray = new JSONArray(input);
                for (int index = 0; index < jsonArray.length(); index++) {
                    // Number of the row being processed, counted from one
                    i++;
                    data = jsonArray.getJSONObject(index);
                    AbstractMap<String, Object> fields = new LinkedHashMap<>();
                    fields.put("uuid", data.getString("uuid"));
                    fields.put("name", AppUtils.escapeSql(data.getString("name")));
                    String query = AppUtils.buildInsertSql("pricetypes", fields, false);
                    Database.database.execSQL(query);
                }
            } catch (JSONException io) {
                String error = describeError(io.toString(), R.string.ErrorJsonParsing, fileName, i);
                AppUtils.logError(error + "\n" + io, "f609deda-ef31-11ec-8ea0-0242ac120002");
                return error;
            } catch (Exception e) {
                String error = describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, i);
                AppUtils.logError(error + "\n" + e, "3e79cebe-ef32-11ec-8ea0-0242ac120002");
                logError(e, fileName, i, "11988b4e-dedb-11ed-b5ea-0242ac120002");
                return error;
            }

            // In JSON mode a default price type that is no longer in the table is cleared, both in
            // memory and in the settings table.
            if (!AppSettings.defaultPriceType.isEmpty() && Database.queryString("uuid", "pricetypes", "uuid='" + AppSettings.defaultPriceType + "'").isEmpty()) {
                AppSettings.defaultPriceType = "";
                AppSettings.saveSettingToDb("DefaultPriceType", "");
            }
            return "";
        } else {
            // Text form: uuid|name per line.
            String input, stError;
            String[] data;
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                while ((input = reader.readLine()) != null) {
                    i++;
                    if (i == 1) input = stripBom(input);

                    input = AppUtils.escapeSql(input);

                    // Empty lines are skipped after escaping.
                    if (input.isEmpty()) continue;
                    data = AppUtils.splitPipe(input);

                    String uuid, name;
                    try {
                        // A line with fewer than two fields returns a parse error that aborts
                        // downloadAll.
                        uuid = data[0];
                        name = data[1];
                    } catch (Exception exception) {
                        stError = describeLineError(exception.toString(), R.string.ErrorTextParsing, fileName, i);
                        AppUtils.logError(exception.toString(), "5a73e45c-e8a0-11e8-9f32-f2801f1b9fd1");
                        return stError;
                    }

                    // The values are joined into the SQL text after escaping the line.
                    StringBuilder query = new StringBuilder("INSERT INTO `pricetypes` (uuid, name)");
                    query.append(" VALUES('" + uuid + "', '" + name + "');");
                    Database.database.execSQL(query.toString());
                }
                reader.close();
            } catch (Exception exception) {
                AppUtils.logError(exception.toString(), "5a73e592-e8a0-11e8-9f32-f2801f1b9fd1");
                stError = describeLineError(exception.toString(), R.string.ErrorLoadingData, fileName, i);
                return stError;
            }
            // Deleted only after a clean read.
            file.delete();

            // In text mode an empty default is filled from the database; a stale one is not
            // checked.
            if (AppSettings.defaultPriceType.isEmpty())
                AppSettings.defaultPriceType = Database.getDefaultPriceTypeUuid();
            
            return "";
        }
    }

    /**
     * Loads recommended products to `recommended_products` table
     * @return status text
     */
    String loadRecommendedProducts() {
        // Text-only loader for recommended products, one client|product|description|count line
        // each.
        if (ProgressDialogFragment.isCancelled())
            return "";

        String filename = FileType.RECOMMENDED_PRODUCTS.getFileName(jsonFormat);
        File file = AppHelper.getExistingFile(dataDir, filename);
        if (file == null)
            return "";

        // Emptied once the file is known to exist.
        Database.executeSql("DELETE FROM `recommended_products`");
        BufferedReader reader;
        int total;
        int i = 0;
        try {
            reader = new BufferedReader(new FileReader(file));
            total = countLines(file);
        } catch (FileNotFoundException e) {
            AppUtils.logError(e.toString(), "302d3bd0-e8a0-11e8-9f32-f2801f1b9fd1");
            return "";
        }
        try {
            String input;
            StringBuilder query;
            String[] data;
            while ((input = reader.readLine()) != null) {
                i++;
                if (i == 1)
                    input = stripBom(input);

                if (i % 50 == 0) {
                    if (ProgressDialogFragment.isCancelled()) { return ""; }
                    reportProgress(FileType.RECOMMENDED_PRODUCTS, i, total);
                }

                input = AppUtils.escapeSql(input);

                if (input.isEmpty())
                    continue;

                // Split after escaping, since the values are joined into SQL text.
                data = AppUtils.splitPipe(input);

                String client, product, description, count;
                try {
                    client = data[0];
                    product = data[1];
                    description = data[2];
                    count = data[3];
                } catch (Exception exception) {
                    // A short line records a parse error and stops the loop.
                    logParseError(exception, filename, i);
                    break;
                }

                // REPLACE lets a repeated key overwrite the earlier row.
                query = new StringBuilder("REPLACE INTO `recommended_products` (client, product, description, count)");
                query.append(" VALUES('").append(client).append("', '").append(product).append("', '").append(description).append("', '").append(count).append("');");
                Database.database.execSQL(query.toString());
            }
            reportProgress(FileType.RECOMMENDED_PRODUCTS, i, total);
            reader.close();
        } catch (Exception e) {
            logError(e, filename, i, "11986da8-dedb-11ed-b5ea-0242ac120002");
        }
        file.delete();
        return "";
    }

    /**
     * Applies the rules file to SharedPreferences and the settings table, then reloads the rules
     * with loadRules. It runs first in downloadAll whenever the file exists, and its error aborts
     * the run.
     */
    String importRules() {
        String fileName = TrackerSync.FileType.RULES.getFileName(jsonFormat);
        File file = AppHelper.getExistingFile(dataDir, fileName);
        if (file == null) return "";
        // One editor collects the preference changes of either branch.
        SharedPreferences.Editor editor = AppSettings.prefs.edit();
        // Text form: key=value lines, with only the listed keys recognised.
        if (!jsonFormat) {
            int lineNum = 0;
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    lineNum++;
                    if (lineNum == 1) line = stripBom(line);
                    // Lines without '=' are skipped; the value is everything after the first '='.
                    int eqIndex = line.indexOf("=");
                    if (eqIndex == -1) continue;
                    String key = line.substring(0, eqIndex);
                    String value = line.substring(eqIndex + 1);
                    // Unknown keys fall through the switch and are ignored.
                    switch (key) {
                        case "RuleGPSTrackerOn" -> editor.putBoolean("RuleGPSTrackerOn", value.equals("1"));
                        // ObsolescenceDocs below 1 is ignored; otherwise documents older than that
                        // many days are deleted at once.
                        case "ObsolescenceDocs" -> {
                            int days = AppUtils.parseIntOr(value, 0);
                            // break inside the arrow block leaves the switch.
                            if (days < 1) break;
                            Document.deleteOlderThan(days);
                        }
                        // UseClients and UsePartners go to the settings table instead of
                        // preferences.
                        case "UseClients" -> AppSettings.saveSettingToDb("UseClients", value);
                        case "UsePartners" -> AppSettings.saveSettingToDb("UsePartners", value);
                        // Intervals from 1 to 4 are rejected; 0 and 5 or more are stored. E.g.
                        // "RuleAutoExchangeInterval=3" is ignored and "=10" is stored.
                        case "RuleAutoExchangeInterval" -> {
                            int interval = AppUtils.parseIntOr(value, 0);
                            // A value that does not parse becomes 0 through parseIntOr and is
                            // stored.
                            if (interval != 0 && interval < 5) break;
                            editor.putInt("RuleAutoExchangeInterval", interval);
                        }
                        case "RuleChangeDocumentDate" -> editor.putBoolean("RuleChangeDocumentDate", value.equals("1"));
                        case "RuleEditPrice" -> editor.putBoolean("RuleEditPrice", value.equals("1"));
                        case "RuleEditDiscount" ->
                                editor.putBoolean("RuleEditDiscount", value.equals("1"));
                        case "RuleOnlyExistingGoods" ->
                                editor.putBoolean("RuleOnlyExistingGoods", value.equals("1"));
                        case "RuleAddClient" -> editor.putBoolean("RuleAddClient", value.equals("1"));
                        case "RuleAddDeliveryAddress" ->
                                editor.putBoolean("RuleAddDeliveryAddress", value.equals("1"));
                    }
                }
                // The text branch applies here and again after the branches.
                editor.apply();
                br.close();
            } catch (Exception e) {
                AppUtils.logError(e.toString(), "5a73ed8a-e8a0-11e8-9f32-f2801f1b9fd1");
                // A failure returns an error with the line reached.
                return describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, lineNum);
            }
        }
        else {
            // JSON form: keys mapped to true or false are the only ones accepted; keys mapped to
            // false are also cleared first.
            HashMap<String, Boolean> prefs = new HashMap<>();
            prefs.put("RuleEditPrice", true);
            prefs.put("RuleEditDiscount", true);
            prefs.put("RuleAddClient", true);
            prefs.put("RuleAddDeliveryAddress", true);
            prefs.put("RuleGPSTrackerOn", true);
            prefs.put("NoLimitDocuments", true);
            prefs.put("ObsolescenceDocs", true);
            prefs.put("UseClients", true);
            prefs.put("UsePartners", true);
            prefs.put("RuleAutoExchangeInterval", true);
            prefs.put("RuleChangeDocumentDate", true);

            // keys marked false are removed from the preferences before the import
            prefs.put("RuleEnableFormatPdf", false);
            // Keys listed as false lose their stored value, so a rule the centre stops sending
            // does not keep an old value.
            prefs.put("RuleNoCreateDocumentWithoutGps", false);
            prefs.put("RuleNoEditVisitPlanWithoutGps", false);
            prefs.put("RuleNoMoneyWithoutDocument", false);
            prefs.put("RuleNoCreateDocumentWithoutImportData", false);
            prefs.put("RuleMaximumDistanceFixingDocument", false);
            prefs.put("RuleOnlyExistingGoods", false);
            prefs.put("RuleNoEditDiscountWithClientDiscount", false);
            prefs.put("RuleForbidGroupDeleteDocuments", false);
            prefs.put("RuleHighlightSaledProducts", false);
            prefs.put("RuleBlockDisabledLicense", false);
            prefs.put("RuleAddClientCoordinates", false);
            prefs.put("WarnEmptyClientCoordinates", false);
            prefs.put("RuleShowAgentsOnMap", false);
            prefs.put("RuleChooseDebtDocumentsWithDebtsOnly", false);

            // Collects the keys marked false for removal.
            ArrayList<String> emptyPrefs = new ArrayList<>();
            for (Map.Entry<String, Boolean> entry : prefs.entrySet()) {
                if (!entry.getValue()) emptyPrefs.add(entry.getKey());
            }
            // Removal happens before the file is read, so a failed parse still leaves those keys
            // cleared.
            AppSettings.removePrefs(emptyPrefs);

            try {
                reportProgress(TrackerSync.FileType.RULES, 0, 0);
                // The whole file is one JSON object.
                String text = AppHelper.readFileText(file);
                JSONObject json = new JSONObject(text);
                // Keys are visited in the order the JSON object yields them.
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object val = json.get(key);
                    // Keys not in the map are ignored; keys marked false are accepted too, so they
                    // are cleared above and set again only when the file sends them.
                    if (!prefs.containsKey(key)) continue;
                    // Turning the GPS rule on also switches GPSTrackerOn on; turning it off leaves
                    // GPSTrackerOn as it is.
                    if (key.equals("RuleGPSTrackerOn")) {
                        boolean enabled = json.getBoolean("RuleGPSTrackerOn");
                        editor.putBoolean("RuleGPSTrackerOn", enabled);
                        if (enabled) editor.putBoolean("GPSTrackerOn", true);
                        continue;
                    }
                    if (key.equals("ObsolescenceDocs")) {
                        // As in the text form, a value below 1 is skipped and other values delete
                        // older documents at once.
                        int days = json.getInt("ObsolescenceDocs");
                        if (days < 1) continue;
                        Document.deleteOlderThan(days);
                        continue;
                    }
                    // Booleans are stored as "1" or "0" in the settings table.
                    if (key.equals("UseClients")) {
                        AppSettings.saveSettingToDb("UseClients", "" + AppUtils.boolToInt(json.getBoolean("UseClients")));
                        continue;
                    }
                    if (key.equals("UsePartners")) {
                        AppSettings.saveSettingToDb("UsePartners", "" + AppUtils.boolToInt(json.getBoolean("UsePartners")));
                        continue;
                    }
                    if (key.equals("RuleAutoExchangeInterval")) {
                        // getInt throws on a value that is not a number, which ends the import
                        // with an error.
                        int interval = json.getInt("RuleAutoExchangeInterval");
                        if (interval != 0 && interval < 5) continue;
                        editor.putInt("RuleAutoExchangeInterval", interval);
                        continue;
                    }
                    // Stored by type: Boolean, Integer, Double as float, String; any other type is
                    // not stored.
                    if (val instanceof Boolean) editor.putBoolean(key, (Boolean) val);
                    else if (val instanceof Integer) editor.putInt(key, (Integer) val);
                    else if (val instanceof Float || val instanceof Double) editor.putFloat(key, ((Number) val).floatValue());
                    else if (val instanceof String) {
                        editor.putString(key, val.toString());
                    }
                }
            } catch (Exception e) {
                // A failure returns before apply, so no key from the file is stored, while the
                // removals above have already taken effect.
                String err = describeLineError(e.toString(), R.string.ErrorJsonParsing, fileName, 0);
                AppUtils.logError(e.toString(), "6645aec8-eedc-11ec-8ea0-0242ac120002");
                return err;
            }
        }
        // Applies the collected changes for both formats.
        editor.apply();
        // Rules are reloaded only after the preferences are written.
        AppSettings.loadRules();
        // Deleted only on success; error paths return before this.
        file.delete();
        return "";
    }

    /**
     * Text-only loader for scancodes, one scancode|item|unit|description line each with an
     * optional table name.
     */
    String importScancodes() {
        if (ProgressDialogFragment.isCancelled()) return "";
        String fileName = TrackerSync.FileType.SCANCODES.getFileName(jsonFormat);
        File file = AppHelper.getExistingFile(dataDir, fileName);
        if (file == null) return "";
        // Every scancode is removed, client ones included.
        Database.executeSql("DELETE FROM `scancodes`");
        BufferedReader br;
        int totalLines;
        String tableName;
        int lineNum;
        try {
            br = new BufferedReader(new FileReader(file));
            totalLines = countLines(file);
            // Default table name, used until a line supplies its own.
            tableName = "products";
            lineNum = 0;
        } catch (FileNotFoundException e) {
            AppUtils.logError(e.toString(), "302d3bd0-e8a0-11e8-9f32-f2801f1b9fd1");
            return "";
        }
        try {
            String line;
            while ((line = br.readLine()) != null) {
                lineNum++;
                if (lineNum == 1) line = stripBom(line);
                if (lineNum % 50 == 0) {
                    if (ProgressDialogFragment.isCancelled()) return "";
                    reportProgress(TrackerSync.FileType.SCANCODES, lineNum, totalLines);
                }
                // The line is not escaped, since the values are bound as parameters.
                if (line.isEmpty()) continue;
                String[] values = AppUtils.splitPipe(line);
                String scancode;
                String item;
                String unit;
                String description;
                try {
                    scancode = values[0];
                    item = values[1];
                    unit = values[2];
                    description = values[3];
                    // tableName is not reset per line, so a four-field line takes the table name
                    // of the last five-field line before it.
                    if (values.length > 4) tableName = values[4];
                } catch (Exception e) {
                    logParseError(e, fileName, lineNum);
                    break;
                }
                // Bound parameters; REPLACE overwrites a repeated key.
                String query = "REPLACE INTO `scancodes` (scancode, item, unit, description, table_name) VALUES(?, ?, ?, ?, ?);";
                Database.database.execSQL(query, new Object[]{scancode, item, unit, description, tableName});
            }
            reportProgress(TrackerSync.FileType.SCANCODES, lineNum, totalLines);
            br.close();
        } catch (Exception e) {
            logError(e, fileName, lineNum, "11987da2-dedb-11ed-b5ea-0242ac120002");
        }
        // Deleted even after errors.
        file.delete();
        return "";
    }

    /**
     * Applies the settings file to preferences and several tables, then saves the exchange
     * settings and reloads all settings; downloadAll runs it second and its error aborts the run.
     */
    @SuppressWarnings("unchecked")
    String importSettings() {
        // The file name follows jsonFormat.
        String fileName = TrackerSync.FileType.SETTINGS.getFileName(jsonFormat);
        File file = AppHelper.getExistingFile(dataDir, fileName);
        if (file == null) return "";
        // view_order is emptied for both formats, but only the JSON branch refills it.
        Database.executeSql("DELETE FROM `view_order`");
        // Text form: key=value lines, with four keys recognised.
        if (!jsonFormat) {
            int lineNumber = 0;
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                SharedPreferences.Editor editor = AppSettings.prefs.edit();
                String line;
                while ((line = br.readLine()) != null) {
                    lineNumber++;
                    if (lineNumber == 1) line = stripBom(line);
                    // Lines without '=' are skipped.
                    int eqIndex = line.indexOf("=");
                    if (eqIndex == -1) continue;
                    String key = line.substring(0, eqIndex);
                    String val = line.substring(eqIndex + 1);

                    // Empty values of the three text settings are ignored, leaving the stored
                    // value.
                    if (key.equals("OfferStartingGPS")) editor.putBoolean("OfferStartingGPS", val.equals("1"));
                    else if (key.equals("GPSTracker_HTTP") && !val.isEmpty()) editor.putString("GPSTracker_HTTP", val);
                    else if (key.equals("ServerPictures") && !val.isEmpty()) AppSettings.ExchangeSettings.picturesServer = val;
                    else if (key.equals("ExchangeVersion") && !val.isEmpty()) editor.putString("ExchangeVersion", val);
                }
                editor.apply();
                br.close();
            } catch (Exception e) {
                AppUtils.logError(e.toString(), "01974696-8691-11e9-bc42-526af7764f64");
                return describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, lineNumber);
            }
        }
        else {
            // JSON form: keys mapped to true are accepted; keys mapped to false are also cleared
            // first.
            HashMap<String, Boolean> prefs = new HashMap<>();
            prefs.put("OfferStartingGPS", true);
            prefs.put("GPSTracker_HTTP", true);
            prefs.put("GpsTrackerSecretKey", true);
            prefs.put("ServerPictures", true);
            prefs.put("DeviceName", true);
            prefs.put("ExchangeVersion", true);
            prefs.put("BaseCurrency", true);

            // keys marked false are removed from the preferences before the import
            prefs.put("UseDocumentScan", false);
            // Keys marked false lose their stored value before the file is read.
            prefs.put("ScanQuantityFromRatio", false);
            prefs.put("ExportPreferences", false);
            prefs.put("Logging", false);
            prefs.put("ShowClientDeptInDocument", false);
            prefs.put("ShowTotalQuantityInDocument", false);
            prefs.put("StoreGpsInsideDocument", false);
            prefs.put("RuleMaximumDistanceFixingDocument", false);
            prefs.put("CompareProductsDocumentBase", false);
            prefs.put("CompareProductsWithChildDocuments", false);
            prefs.put("CompareProductsShowQuantity", false);
            prefs.put("AlwaysAccurateLocation", false);
            prefs.put("SendTrackersExtendedInfo", false);
            prefs.put("UseMultilineCashDocument", false);
            prefs.put("UseDebtDocuments", false);
            prefs.put("DebugMode", false);
            prefs.put("MaxTimeDriftMinutes", false);

            // Collects the keys marked false for removal.
            ArrayList<String> emptyPrefs = new ArrayList<>();
            for (Map.Entry<String, Boolean> entry : prefs.entrySet()) {
                if (!entry.getValue()) emptyPrefs.add(entry.getKey());
            }
            // Removal happens before parsing, so it stands even when the parse fails.
            AppSettings.removePrefs(emptyPrefs);

            try {
                reportProgress(TrackerSync.FileType.SETTINGS, 0, 0);
                String text = AppHelper.readFileText(file);
                // One editor collects all preference changes of this branch.
                SharedPreferences.Editor editor = AppSettings.prefs.edit();
                JSONObject json = new JSONObject(text);
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object val = json.get(key);
                    // view_order is an array of page, view and visible rows inserted into the
                    // emptied table.
                    if (key.equals("view_order")) {
                        // visible is read leniently and stored as 0 or 1.
                        for (JSONObject row : JsonUtils.iterateObjects(json.getJSONArray("view_order"))) {
                            String query = "INSERT INTO `view_order` (page, view, visible) VALUES(?, ?, ?)";
                            Database.database.execSQL(query, new Object[]{row.getString("page"), row.getString("view"),
                                    AppUtils.boolToInt(JsonUtils.getBooleanByPath(row, "visible"))});
                        }
                    }
                    else if (key.equals("document_dependencies")) {
                        // Each document's child list replaces the one stored for it; documents not
                        // in the file keep theirs.
                        for (JSONObject row : JsonUtils.iterateObjects(json.getJSONArray("document_dependencies"))) {
                            String document = row.getString("document");
                            // The old children of this document are deleted before the new ones go
                            // in.
                            String query = "DELETE FROM `document_dependencies` WHERE document = ?";
                            Database.database.execSQL(query, new Object[]{document});
                            for (Object child : JsonUtils.iterateStrings(row.getJSONArray("childs"))) {
                                query = "INSERT INTO `document_dependencies` (document, child_document) VALUES(?, ?)";
                                Database.database.execSQL(query, new Object[]{document, (String) child});
                            }
                        }
                    }
                    else if (key.equals("fr")) {
                        // The "fr" object stores its type in fr_type and, for the two recognised
                        // types, their keys and tax; any other type stores only fr_type.
                        JSONObject data = json.getJSONObject("fr");
                        // A missing type is read leniently by getStringByPath.
                        String frType = JsonUtils.getStringByPath(data, "type");
                        editor.putString("fr_type", frType);
                        if (frType.equals("checkbox")) {
                            editor.putString("fr_checkbox_license_key", JsonUtils.getStringByPath(data, "license_key"));
                            editor.putString("fr_checkbox_cashier_pincode", JsonUtils.getStringByPath(data, "cashier_pincode"));
                            editor.putInt("fr_checkbox_tax", JsonUtils.getIntByPath(data, "tax"));
                        } else if (frType.equals("vchasno")) {
                            editor.putString("fr_vchasno_token", JsonUtils.getStringByPath(data, "token"));
                            editor.putInt("fr_vchasno_tax", JsonUtils.getIntByPath(data, "tax"));
                        }
                    }
                    else if (prefs.containsKey(key)) {
                        // An empty ServerPictures value is ignored. Non-empty values go to
                        // ExchangeSettings, which is saved below, before the settings reload.
                        if (key.equals("ServerPictures") && !json.getString("ServerPictures").isEmpty())
                            AppSettings.ExchangeSettings.picturesServer = json.getString("ServerPictures");
                        else if (key.equals("BaseCurrency")) {
                            AppSettings.baseCurrency = json.getString("BaseCurrency");
                            // stored too, since loadAllSettings below reads it back from the database
                            AppSettings.saveSettingToDb("BaseCurrency", AppSettings.baseCurrency);
                        }
                        else {
                            // Stored by type: Boolean, Integer, Double as float, String; any other
                            // type is not stored.
                            if (val instanceof Boolean) editor.putBoolean(key, (Boolean) val);
                            else if (val instanceof Integer) editor.putInt(key, (Integer) val);
                            else if (val instanceof Float || val instanceof Double) editor.putFloat(key, ((Number) val).floatValue());
                            else if (val instanceof String) {
                                editor.putString(key, val.toString());
                            }
                        }
                    }
                }
                // Applied before the settings are saved and reloaded below.
                editor.apply();
            } catch (Exception e) {
                // A failure returns before the save and reload, with the removals already done.
                String err = describeLineError(e.toString(), R.string.ErrorJsonParsing, fileName, 0);
                AppUtils.logError(e.toString(), "fb3e62e6-eed6-11ec-8ea0-0242ac120002");
                return err;
            }
        }
        // Saved for both formats, so a picturesServer set above takes effect.
        AppSettings.ExchangeSettings.save();
        // Reloads everything from preferences and the database so that later importers see the new
        // values.
        AppSettings.loadAllSettings();
        file.delete();
        return "";
    }

    /**
     * Loads stores in either format, only when the STORES feature is on; its error aborts
     * downloadAll.
     */
    String importStores() {
        // Without the feature nothing is read, and loadProducts empties stores and remains later.
        if (!AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.STORES)) return "";
        TrackerSync.FileType dataFile = TrackerSync.FileType.STORES;
        String fileName = dataFile.getFileName(jsonFormat);
        File file = AppHelper.getExistingFile(dataDir, fileName);
        if (file == null) return "";
        // Emptied once the file is known to exist.
        Database.executeSql("DELETE FROM `stores`");
        int lineNum = 0;
        if (jsonFormat) {
            try {
                reportProgress(dataFile, 0, 0);
                String fileText = AppHelper.readFileText(file);
                JSONArray json = new JSONArray(fileText);
                for (int i = 0; i < json.length(); i++) {
                    lineNum++;
                    JSONObject row = json.getJSONObject(i);
                    // Bound parameters, so the name is not escaped.
                    String query = "INSERT INTO `stores` (uuid, is_folder, parent, name) VALUES(?, ?, ?, ?)";
                    Database.database.execSQL(query, new Object[]{row.getString("uuid"),
                            AppUtils.boolToInt(JsonUtils.getBooleanByPath(row, "is_folder")),
                            JsonUtils.getStringByPath(row, "parent"), row.getString("name")});
                }
            } catch (JSONException e) {
                String err = describeError(e.toString(), R.string.ErrorJsonParsing, fileName, lineNum);
                AppUtils.logError(err + "\n" + e, "f609e132-ef31-11ec-8ea0-0242ac120002");
                return err;
            } catch (Exception e) {
                String err = describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, lineNum);
                AppUtils.logError(err + "\n" + e, "3e79d06c-ef32-11ec-8ea0-0242ac120002");
                logError(e, fileName, lineNum, "11985f2a-dedb-11ed-b5ea-0242ac120002");
                return err;
            }
            // In JSON mode a default store that is no longer in the table is cleared, in memory
            // and in the settings table.
            if (!AppSettings.defaultStore.isEmpty() && Database.queryString("uuid", "stores", "uuid='" +
                    AppUtils.escapeSql(AppSettings.defaultStore) + "'").isEmpty()) {
                AppSettings.defaultStore = "";
                AppSettings.saveSettingToDb("DefaultStore", "");
            }
            return "";
        }
        // Text form: uuid|is_folder|parent|name per line.
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                lineNum++;
                if (lineNum == 1) line = stripBom(line);
                if (line.isEmpty()) continue;
                // Bound parameters below, so the line is not escaped.
                String[] values = AppUtils.splitPipe(line);
                String uuid;
                String isFolder;
                String parent;
                String name;
                String query;
                try {
                    uuid = values[0];
                    isFolder = values[1];
                    parent = values[2];
                    name = values[3];
                } catch (Exception e) {
                    // A short line returns a parse error that aborts downloadAll.
                    String err = describeLineError(e.toString(), R.string.ErrorTextParsing, fileName, lineNum);
                    AppUtils.logError(e.toString(), "5a73e45c-e8a0-11e8-9f32-f2801f1b9fd1");
                    return err;
                }
                query = "INSERT INTO `stores` (uuid, is_folder, parent, name) VALUES(?, ?, ?, ?);";
                Database.database.execSQL(query, new Object[]{uuid, isFolder, parent, name});
            }
            br.close();
        } catch (Exception e) {
            AppUtils.logError(e.toString(), "9d697c94-5623-11ea-8e2d-0242ac130003");
            return describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, lineNum);
        }
        // Deleted only after a clean read.
        file.delete();
        return "";
    }

    /**
     * Returns a warning when this package name was already imported for the current scope or for
     * ALL, and "" otherwise.
     */
    public String getRecentDataWarning(String importFile) {
        // findImport returns the stored date, so any non-empty value means an earlier import.
        if (!findImport(importFile).isEmpty()) {
            return MyApplication.getInstance().getString(R.string.NoRecentDataForImport);
        }
        return "";
    }

	/**
	 * Loads agreement price groups from the file in the directory passed in; downloadAll passes
	 * dataDir. Its error aborts the run.
	 */
	String loadAgreementPricegroups(String internalDirectory) {
		TrackerSync.FileType fileType = TrackerSync.FileType.AGREEMENT_PRICEGROUPS;
		String fileName = fileType.getFileName(jsonFormat);
		// The file name follows jsonFormat, but the content is parsed as JSON either way.
		File file = AppHelper.getExistingFile(internalDirectory, fileName);
		if (file == null)
			return "";
		// Emptied once the file is known to exist.
		Database.executeSql("DELETE FROM `agreement_pricegroups`");
		try {
			reportProgress(fileType, 0, 0);
			String text = AppHelper.readFileText(file);
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); ++i) {
				// The check runs before row 0 as well, so a cancel pending at the start stops
				// before any insert.
				if (i % ROWS_PAGE == 0) {
					if (ProgressDialogFragment.isCancelled())
						return "";
					reportProgress(TrackerSync.FileType.AGREEMENT_PRICEGROUPS, i, array.length());
				}
				JSONObject object = array.getJSONObject(i);
				AbstractMap<String, Object> values = new LinkedHashMap<>();
				values.put("agreement", object.getString("agreement"));
				// price_group is read leniently; agreement and price_type are required.
				values.put("price_group", JsonUtils.getStringByPath(object, "price_group"));
				values.put("price_type", object.getString("price_type"));
				String sql = AppUtils.buildInsertSql("agreement_pricegroups", values, false);
				Database.database.execSQL(sql);
			}
		} catch (JSONException ex) {
			String error = describeError(ex.toString(), R.string.ErrorJsonParsing, fileName, 0);
			AppUtils.logError(error + "\n" + ex, "03f78ad4-3644-11ed-a261-0242ac120002");
			return error;
		} catch (Exception ex) {
			String error = describeLineError(ex.toString(), R.string.ErrorLoadingData, fileName, 0);
			logError(ex, fileName, 0, "11988324-dedb-11ed-b5ea-0242ac120002");
			return error;
		}
		return "";
	}

	/**
	 * Loads agreements that have no partner; agreements with a partner come from downloadPartners.
	 */
	String loadAgreements() {
		TrackerSync.FileType fileType = TrackerSync.FileType.AGREEMENTS;
		String fileName = fileType.getFileName(jsonFormat);
		File file = AppHelper.getExistingFile(dataDir, fileName);
		if (file == null)
			return "";
		// Only agreements without a partner are deleted, leaving those downloadPartners writes.
		Database.executeSql("DELETE FROM `agreements` WHERE partner=''");
		try {
			reportProgress(fileType, 0, 0);
			String text = AppHelper.readFileText(file);
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); ++i) {
				if (i % ROWS_PAGE == 0) {
					if (ProgressDialogFragment.isCancelled())
						return "";
					reportProgress(TrackerSync.FileType.AGREEMENTS, i, array.length());
				}
				JSONObject object = array.getJSONObject(i);
				AbstractMap<String, Object> values = new LinkedHashMap<>();
				values.put("uuid", object.getString("uuid"));
				values.put("segment", JsonUtils.getStringByPath(object, "segment"));
				// The partner is always stored empty, which is what the DELETE above matches on
				// the next import.
				values.put("partner", "");
				values.put("company", JsonUtils.getStringByPath(object, "company"));
				values.put("name", AppUtils.escapeSql(object.getString("name")));
				values.put("price_type", JsonUtils.getStringByPath(object, "price_type"));
				values.put("discount", JsonUtils.getDoubleByPath(object, "discount"));
				values.put("currency", JsonUtils.getStringByPath(object, "currency"));
				String sql = AppUtils.buildInsertSql("agreements", values, false);
				Database.database.execSQL(sql);
			}
		} catch (JSONException ex) {
			String error = describeError(ex.toString(), R.string.ErrorJsonParsing, fileName, 0);
			AppUtils.logError(error + "\n" + ex, "02f91204-3646-11ed-a261-0242ac120002");
			return error;
		} catch (Exception ex) {
			String error = describeLineError(ex.toString(), R.string.ErrorLoadingData, fileName, 0);
			logError(ex, fileName, 0, "11988e00-dedb-11ed-b5ea-0242ac120002");
			return error;
		}
		return "";
	}

	/**
	 * JSON-only loader for categories; its errors are only recorded by downloadAll.
	 */
	String loadCategories() {
		// Text packages have no category file, so the table is left unchanged.
		if (!jsonFormat)
			return "";
		TrackerSync.FileType fileType = TrackerSync.FileType.CATEGORIES;
		String name = fileType.getFileName(true);
		File file = AppHelper.getExistingFile(dataDir, name);
		if (file == null)
			return "";
		// Emptied once the file is known to exist.
		Database.executeSql("DELETE FROM `categories`");
		try {
			reportProgress(fileType, 0, 0);
			String text = AppHelper.readFileText(file);
			JSONArray array = new JSONArray(text);
			// iterateObjects walks the array as JSONObjects.
			for (JSONObject object : JsonUtils.iterateObjects(array)) {
				AbstractMap<String, Object> values = new LinkedHashMap<>();
				values.put("uuid", object.getString("uuid"));
				values.put("table_name", object.getString("table"));
				values.put("name", AppUtils.escapeSql(object.getString("name")));
				values.put("sort_order", JsonUtils.getIntByPath(object, "sort_order"));
				String sql = AppUtils.buildInsertSql("categories", values, false);
				Database.database.execSQL(sql);
			}
		} catch (JSONException ex) {
			String error = describeError(ex.toString(), R.string.ErrorJsonParsing, name, 0);
			AppUtils.logError(error + "\n" + ex, "51cbe20c-e872-479d-86e3-7c7a38f16c89");
			return error;
		} catch (Exception ex) {
			String error = describeLineError(ex.toString(), R.string.ErrorLoadingData, name, 0);
			logError(ex, name, 0, "1ee30297-28fc-4c72-b77a-f15bd410a2cf");
			return error;
		}
		return "";
	}

	/**
	 * Runs on the main thread after each run, with success true only when downloadAll succeeded
	 * before the commit. It restores the screen, records a successful import, deletes leftover
	 * .txt and .json files, and then either starts the upload in automatic mode or shows the
	 * errors or a success toast.
	 */
	protected void finish(boolean success) {
		Activity act = activity;
		// UI work is skipped when there is no activity or it is finishing.
		if (act != null && !act.isFinishing()) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
			if (view != null)
				view.setKeepScreenOn(false);
			ProgressDialogFragment.hideProgress(activity);
		}
		// Only a successful run adds a row to imports, which findImport uses to spot repeated
		// packages.
		if (success) {
			AbstractMap<String, Object> values = new LinkedHashMap<>();
			values.put("date", "#datetime('now', 'localtime')");
			values.put("file", fileName);
			// The scope name is stored so that findImport can match the same scope or ALL.
			values.put("type", scope.name());
			values.put("duration", 0);
			Database.executeSql(AppUtils.buildInsertSql("imports", values, false));
			// After a demo import the pictures are reloaded, the demo pictures imported and a
			// fixed default price type saved.
			if (demo) {
				Database.reloadPictures();
				AppHelper.importDemoPictures();
				AppSettings.defaultPriceType = "dbd4ac4e-44a5-11e3-b0b6-00e052c53041";
				AppSettings.saveSettingToDb("DefaultPriceType", "dbd4ac4e-44a5-11e3-b0b6-00e052c53041");
			} else if (scope == DownloadScope.ALL)
				AppSettings.putString2("LastestFullImportData", AppUtils.nowSqlFormatted(false));
		}
		// Files left by importers that stopped early are removed here, for both formats.
		for (String fname : AppUtils.listFiles(dataDir, "", ".txt", 0, 0)) {
			File file = AppHelper.getExistingFile(dataDir, fname);
			if (file != null)
				file.delete();
		}
		for (String fname : AppUtils.listFiles(dataDir, "", ".json", 0, 0)) {
			File file = AppHelper.getExistingFile(dataDir, fname);
			if (file != null)
				file.delete();
		}
		// Automatic mode stamps LastAutoExchange and queues the upload on the executor, whatever
		// the result of the import.
		if (cancelled) { // Upload after download
			AppSettings.putLong2("LastAutoExchange", System.currentTimeMillis());
			// The exporter is created here on the main thread and started on the executor.
			DocumentExporter task = new DocumentExporter(activity, context, view, true);
			MyApplication.getSerialExecutor().submit(() -> {
				finishTask(task);
			});
		} else if (activity != null) {
			// Errors are shown even after a committed run, since non-fatal loaders record messages
			// without failing it.
			if (!errors.isEmpty()) {
				AppUtils.showPopup(activity, "", AppUtils.joinLines(errors), null);
			} else if (success) {
				// The success toast appears only when no error was recorded.
				AppUtils.showLongInfoToast(activity.getString(R.string.SuccessDownload), false);
			}
		}
	}

	/**
	 * Скачать файл обмена
	 */
	public AppUtils.FlaggedText downloadExchangeFile() {
		// Two requests to exchange.php: the first asks for the package name and size, the second
		// downloads it. The file is written to the in directory only when its length matches the
		// size the server announced.
		AppUtils.ParsedUrl httpRes = new AppUtils.ParsedUrl(AppSettings.ExchangeSettings.serverHttp, "exchange.php");
		// An empty host stops before any request.
		if (httpRes.host.isEmpty())
			return new AppUtils.FlaggedText(false, MyApplication.getInstance()
					.getString(R.string.ServerNameHttpIsEmpty));
		// An unreachable server returns a message with the URL.
		if (!HttpRequest.ping(httpRes.url))
			return new AppUtils.FlaggedText(false,
				MyApplication.getInstance().getString(R.string.NotConnectHttpResource) + " " +
					httpRes.url + ".\n" +
					MyApplication.getInstance().getString(R.string.CheckInternetConnect));

		// Parameters of the first request, which asks for the name of the incoming package.
		HashMap<String, String> params = new HashMap<>();
		// The same value runImport compares with minimum_version_code.
		params.put("version", "534");
		params.put("id", AppSettings.LicenseManager.getKeyBase());
		params.put("operation", "getfilename");
		params.put("direction", "in");
		params.put("sdk", Build.VERSION.SDK_INT + "");
		// A GET request whose parameters go into the query string.
		HttpRequest.RequestOptions requestOptions = new HttpRequest.RequestOptions(httpRes.url, "GET");
		requestOptions.query = params;
		HttpRequest.HttpResult res1 = HttpRequest.executeJson(requestOptions);
		// A failed request returns the server message or, without one, the status code and at most
		// 1000 characters of the body.
		if (!res1.success)
			return new AppUtils.FlaggedText(false, !res1.getMessage().isEmpty() ? res1.getMessage()
					: "HTTP " + res1.statusCode + "\n" + AppUtils.truncate(res1.body, 1000));
		String fname;
		int fileSize;
		try {
			JSONObject result = res1.json;
			// An answer without a result key is rejected.
			if (!result.has("result")) {
				return new AppUtils.FlaggedText(false, MyApplication.getInstance().getString(R.string.NotCorrectAnswerHttpServer));
			}
			// result false returns the server's message when present, or FileNotFoundHttp.
			if (result.getBoolean("result")) {
				fname = result.getString("filename");
				fileSize = result.getInt("size");
			} else {
				if (result.has("message"))
					return new AppUtils.FlaggedText(false, result.getString("message"));
				return new AppUtils.FlaggedText(false, MyApplication.getInstance().getString(R.string.FileNotFoundHttp));
			}
		} catch (JSONException ex) {
			// Parsing errors return at most 1000 characters of the body.
			return new AppUtils.FlaggedText(false, "Download file from HTTP '" + httpRes.url + "'. Error parsing JSON:\n" + AppUtils.truncate(res1.body, 1000));
		}
		// An empty name is rejected before the second request.
		if (TextUtils.isEmpty(fname))
			return new AppUtils.FlaggedText(false, "Empty file name received from server");
		// A package already imported for this scope or for ALL is not downloaded again.
		String warning = getRecentDataWarning(fname);
		if (!warning.isEmpty())
			return new AppUtils.FlaggedText(false, warning);
		// Parameters of the second request, which fetches the file itself.
		HashMap<String, String> params2 = new HashMap<>();
		params2.put("id", AppSettings.LicenseManager.getKeyBase());
		params2.put("operation", "download");
		params2.put("file", fname);
		requestOptions = new HttpRequest.RequestOptions(httpRes.url, "GET");
		requestOptions.query = params2;
		// The body is read as raw bytes.
		HttpRequest.HttpResult res2 = HttpRequest.executeBytes(requestOptions);
		if (!res2.error.isEmpty())
			return new AppUtils.FlaggedText(false, res2.error);
		// E.g. a size of 10240 with 10000 bytes received returns FileReceivedNotCompletely.
		if (res2.bytes.length != fileSize)
			return new AppUtils.FlaggedText(false, MyApplication.getInstance().getString(R.string.FileReceivedNotCompletely));
		try {
			// The same in directory that runImport uses as dataDir.
			File inDir = new File(AppHelper.getAppDir() + "/in");
			File target = new File(inDir, fname);
			// A name that would place the file outside the in directory, such as "../x.zip", is
			// rejected.
			if (!target.getCanonicalPath().startsWith(inDir.getCanonicalPath() + File.separator))
				return new AppUtils.FlaggedText(false, "Invalid file name received from server");
			FileOutputStream stream = new FileOutputStream(target);
			stream.write(res2.bytes, 0, res2.bytes.length);
			stream.close();
		} catch (IOException ex) {
			AppUtils.logError(ex.toString(), "69361c00-b29c-11e9-a2a3-2a2ae2dbcce4");
			return new AppUtils.FlaggedText(false, "Error while writing file from HTTP on SD");
		}
		// On success the flag is true and the text is the file name.
		return new AppUtils.FlaggedText(true, fname);
	}

	/**
	 * Returns the date of an earlier import of this package name for the current scope or for ALL,
	 * or an empty result when there is none.
	 */
	public String findImport(String fname) {
		// The name is escaped because it is placed inside the WHERE text.
		return Database.queryString("date", "imports", "file='" + AppUtils.escapeSql(fname) + "' AND (type='" + scope.name() + "' OR type='" + DownloadScope.ALL.name() + "')");
	}

	/**
	 * Static holder for one parsed text-format document header. parse fills it, saveDocument reads
	 * it, and importDocument passes code on to insertDocumentLine, so only one record at a time
	 * can be held.
	 */
	public static class ExchangeRecord {
		/**
		 * The first column of the line, used by saveDocument as the document uuid.
		 */
		static String code = "";
		static String description = "";
		static String partnerName = "";
		static String segment = "";
		static String category = "";
		static String currency = "";
		static String unit = "";
		static String barcodeExtra = "";
		static String stock = "";
		static String quantity = "";
		static String weight = "";
		static String volume = "";
		static String priceText = "";
		static String taxRate = "";
		static String discountRate = "";
		static String comment = "";
		static String image = "";
		static String note = "";

		/**
		 * Clears every field, errorText included, so that values from the previous line never leak
		 * into a shorter one.
		 */
		public static void reset() {
			code = "";
			description = "";
			partnerName = "";
			segment = "";
			category = "";
			currency = "";
			unit = "";
			barcodeExtra = "";
			stock = "";
			quantity = "";
			weight = "";
			volume = "";
			priceText = "";
			taxRate = "";
			discountRate = "";
			comment = "";
			image = "";
			note = "";
			// errorText is cleared too, so an earlier failure does not stop the next line.
			errorText = "";
		}

		/**
		 * Empty after a good parse; set to the parsing message when the line is too short.
		 */
		static String errorText = "";

		/**
		 * Splits a pipe-separated header line into the static fields. Columns 0 to 11 are required
		 * and columns 12 to 17 optional; a short line sets errorText and leaves the fields filled
		 * so far.
		 */
		public static void parse(String record, String fname) {
			// reset runs first, so the optional fields are empty unless this line supplies them.
			reset();
			// The record arrives escaped by the caller.
			String[] columns = AppUtils.splitPipe(record);
			try {
				// An ArrayIndexOutOfBoundsException on any of the twelve required columns goes to
				// the catch.
				code = columns[0];
				description = columns[1];
				partnerName = columns[2];
				segment = columns[3];
				category = columns[4];
				currency = columns[5];
				unit = columns[6];
				quantity = columns[7];
				weight = columns[8];
				volume = columns[9];
				priceText = columns[10];
				image = columns[11];
				// The remaining columns are optional
				int i = 12;
				// Optional columns fill in order; e.g. 14 columns set barcodeExtra and stock,
				// while taxRate, discountRate, comment and note stay "".
				if (columns.length > i) barcodeExtra = columns[i++];
				if (columns.length > i) stock = columns[i++];
				if (columns.length > i) taxRate = columns[i++];
				if (columns.length > i) discountRate = columns[i++];
				if (columns.length > i) comment = columns[i++];
				if (columns.length > i) note = columns[i++];

				// The two date columns are normalised only when the whole line parsed.
				partnerName = AppUtils.normalizeDate(partnerName);
				priceText = AppUtils.normalizeDate(priceText);
			} catch (Exception ex) {
				AppUtils.logError(ex.toString(), "7e4139c0-e8a0-11e8-9f32-f2801f1b9fd1");
				// The message holds the location passed in and the exception.
				errorText = MyApplication.getInstance().getString(R.string.ErrorTextParsing) + " " + fname + "\n" + ex;
			}
		}
	}

	/**
	 * Counts the elements of a top-level JSON array by skipping each one, so nested data is never
	 * built. Used for progress totals before the real read.
	 */
	public int countRecords(File file) {
		// Both readers are closed by try-with-resources, even on failure.
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
			 JsonReader reader = new JsonReader(new InputStreamReader(bis, StandardCharsets.UTF_8))) {
			// A file that does not start with an array makes beginArray throw.
			reader.beginArray();
			int i = 0;
			while (reader.hasNext()) {
				// skipValue passes over one whole element, nested objects included.
				reader.skipValue();
				++i;
			}
			reader.endArray();
			return i;
		} catch (IOException ex) {
			// Any IOException, malformed JSON included, is rethrown unchecked, so callers that
			// invoke it outside their try pass it up to runImport.
			throw new RuntimeException(ex);
		}
	}
}
