package ua.calvemex.sync;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import app.base.ProgressDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ua.calvemex.sync.Documents.DocumentType;
import ua.calvemex.sync.ExchangeData.FileType;
import ua.calvemex.sync.Licensing.Feature;
import ua.calvemex.sync.Licensing.LicenseManager;
import ua.calvemex.at.json_reserialize.JsonProperty;

import static ua.calvemex.sync.ExchangeData.FileType.*;

public class DataImporter {


    private String dataDir;
    private View view;
    private Context context;
    private FragmentActivity activity;
    private final ArrayList<String> errors = new ArrayList<>();
    private boolean cancelled;
    public boolean demo;
    private boolean jsonFormat;

    /**
     * Builds the status line from the import mode and the data type; types not listed get only the
     * percentage or "...". Does nothing once cancelled or without an activity, and posts the text
     * to the UI thread.
     */
    private void reportProgress(FileType dataType, int current, int total) {
        if (cancelled) return;
        if (activity == null) return;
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
        // With a total of 0 the line count is unknown, so "..." is shown instead of dividing by
        // zero.
        if (total > 0) {
            message += ": " + AppUtils.percent(current, total) + " %";
        } else {
            message += "...";
        }
        String finalMessage = message;
        activity.runOnUiThread(() -> showMessage(finalMessage));
    }

    private void insertCategoryValues(ArrayList<String> categoryIds, String documentId, String objectType) {
        
        for (String categoryId : categoryIds) {
            
            LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
            fields.put("table_name", AppUtils.escapeSql(documentId));
            fields.put("category", AppUtils.escapeSql(categoryId));
            fields.put("object", objectType);
            
            String sql = AppUtils.buildInsertSql("category_values", fields, false);
            
            // Each category row is inserted alone and failures, such as duplicates, are dropped so
            // the remaining rows are still written.
            try {
                DbHelper.database.execSQL(sql);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Unlike describeLineError, the location is labelled as an object number, and the message text
     * is added only when that number is above 0.
     */
    private String describeError(String message, int messageId, String fileName, int lineNumber) {
        String s = MyApplication.getInstance().getString(messageId);
        s += "\n";
        s += MyApplication.getInstance().getString(R.string.file) + ": " + fileName;
        if (lineNumber > 0) {
            s += ", " + MyApplication.getInstance().getString(R.string.Object) + ":" + lineNumber;
            s += "\n";
            s += message;
        }
        return s;
    }

    private void insertPropertyValues(ArrayList<JsonProperty> values, String documentId, String objectType) {
        
        for (JsonProperty value : values) {
            
            LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
            fields.put("table_name", AppUtils.escapeSql(documentId));
            fields.put("property_id", AppUtils.escapeSql(value.getProperty()));
            fields.put("object", objectType);
            fields.put("value", AppUtils.escapeSql(value.getValue()));
            
            String sql = AppUtils.buildInsertSql("property_values", fields, false);
            
            // Failed property rows are skipped quietly so that one bad value does not stop the
            // rest.
            try {
                DbHelper.database.execSQL(sql);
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
     * The order is the import order: reference data comes before the prices and documents that
     * point to it. Descriptions, scancodes and remains are included only when their licensed
     * feature is enabled.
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
        if (LicenseManager.isFeatureEnabled(Feature.DESCRIPTIONS)) fileTypes.add(DESCRIPTIONS);
        if (LicenseManager.isFeatureEnabled(Feature.SCANCODES)) fileTypes.add(SCANCODES);
        if (LicenseManager.isFeatureEnabled(Feature.STORES)) fileTypes.add(REMAINS);
        fileTypes.add(REPORTS);
        return fileTypes;
    }

    private static class ImportPlan {
        public final ArrayList<FileType> types;
        public final String message;

        private ImportPlan(ArrayList<FileType> types, String message) {
            this.types = types;
            this.message = message;
        }
    }

    private static ImportPlan filterAvailable(ArrayList<FileType> types) {
        Iterator<FileType> it = types.iterator();
        String dataDir = AppHelper.getAppDir();
        while (it.hasNext()) {
            FileType type = it.next();
            boolean available = false;
            File file = AppHelper.getExistingFile(dataDir + "/in", type.getFileName(false));
            // A file of 5 bytes or fewer counts as absent, so near-empty exports are dropped from
            // the plan; the plain-text name is tried first, then the JSON name.
            if (file != null && file.length() > 5) available = true;
            if (!available) {
                file = AppHelper.getExistingFile(dataDir + "/in", type.getFileName(true));
                if (file != null && file.length() > 5) available = true;
            }
            // Removes from the caller's list in place, so the list passed in is changed as well as
            // returned inside the plan.
            if (!available) it.remove();
        }
        return new ImportPlan(types, "");
    }

    private void importAddresses() {
    
        // Addresses come only in pipe-separated text; in JSON mode this importer does nothing and
        // the table is left untouched.
        if (jsonFormat) return;
        if (ProgressDialogFragment.isCancelled()) return;
    
        FileType fileType = ADDRESSES;
    
        String fileName = fileType.getFileName(false);
        File file = AppHelper.getExistingFile(dataDir, fileName);
    
        if (file == null) return;
    
        // The table is emptied before parsing, so a parse failure later leaves it partly filled,
        // and the file is kept for the next run because the delete at the end is skipped.
        DbHelper.executeSql("DELETE FROM `addresses`");
    
        int totalLines = countLines(file);
        int lineNumber = 0;
    
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                lineNumber++;
                // Only the first line can carry a byte order mark; without stripping it the first
                // client id would start with it and never match.
                if (lineNumber == 1) line = stripBom(line);
    
                // Cancellation and progress are checked every 50 lines to limit UI thread posts; a
                // cancel returns without deleting the file.
                if (lineNumber % 50 == 0) {
                    if (ProgressDialogFragment.isCancelled()) return;
                    reportProgress(ADDRESSES, lineNumber, totalLines);
                }
    
                // The whole line is escaped before splitting, so the fields already hold escaped
                // quotes.
                String data2 = AppUtils.escapeSql(line);
                // Blank lines are skipped but still counted, so reported line numbers match the
                // file.
                if (data2.isEmpty()) continue;
    
                String clientGuid;
                String addressGuid;
                String addressText;
                String[] array = AppUtils.splitPipe(data2);
                
                // A line with fewer than three pipe fields throws here and stops the whole import
                // at that line, keeping the file.
                try {
                    clientGuid = array[0];
                    addressGuid = array[1];
                    addressText = array[2];
                } catch (Exception ex) {
                    AppUtils.logError(ex.toString(), "302d4378-e8a0-11e8-9f32-f2801f1b9fd1");
                    errors.add(describeLineError(ex.toString(), R.string.ErrorTextParsing, fileName, lineNumber));
                    return;
                }
    
                String sql = "INSERT INTO `addresses` (client, uuid, name) " +
                             "VALUES('" + clientGuid + "', '" + addressGuid + "', '" + AppUtils.escapeSql(addressText) + "');";
                DbHelper.database.execSQL(sql);
            }
            bufferedReader.close();
            
        } catch (Exception ex) {
            AppUtils.logError(ex.toString(), "302d45c6-e8a0-11e8-9f32-f2801f1b9fd1");
            errors.add(describeLineError(ex.toString(), R.string.ErrorLoadingData, fileName, lineNumber));
            return;
        }
        // The source file is deleted only after every line was inserted, so a successful import is
        // not repeated.
        file.delete();
    }

    private void importCalculations() {
    
        if (ProgressDialogFragment.isCancelled()) return;
    
        FileType fileType = CALCULATIONS;
        JSONObject object;
        String data;
        String table = "calculations";
    
        String fileName = fileType.getFileName(true);
        File file = AppHelper.getExistingFile(dataDir, fileName);
    
        if (file == null) return;
    
        DbHelper.executeSql("DELETE FROM `" + table + "`");
    
        int objectNumber = 0;
    
        try {
            // A total of 0 shows "..." instead of a percentage, since the JSON array is read in
            // one piece.
            reportProgress(fileType, 0, 0);
    
            data = AppHelper.readFileText(file);
            JSONArray array = new JSONArray(data);
    
            for (int i = 0; i < array.length(); i++) {
                objectNumber ++;
            
                JSONObject root = array.getJSONObject(i);
            
                object = root;
            
                String documentId = object.getString("document");
            
                LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
                // Rows without a document are level 2 and rows tied to a document are level 3.
                fields.put("level", documentId.isEmpty() ? 2 : 3);
                fields.put("company", AppUtils.escapeSql(object.getString("company")));
                fields.put("client", AppUtils.escapeSql(object.getString("client")));
                fields.put("document_calc", AppUtils.escapeSql(object.getString("document_calc")));
                fields.put("document", AppUtils.escapeSql(documentId));
                fields.put("document_date", AppUtils.escapeSql(object.getString("document_date")));
                fields.put("image", AppUtils.escapeSql(object.getString("image")));
                fields.put("sum_initial", object.getDouble("begin_account"));
                fields.put("sum_income", object.getDouble("incoming"));
                fields.put("sum_expense", object.getDouble("expense"));
                fields.put("sum_final", object.getDouble("end_account"));
                
                String sql = AppUtils.buildInsertSql(table, fields, false);
                DbHelper.database.execSQL(sql);
            }
        } catch (JSONException ex) {
            // objectNumber is the 1-based index of the object that failed, or the last one read;
            // describeError shows the message text only when that number is above 0.
            String error = describeError(ex.toString(), R.string.ErrorJsonParsing, fileName, objectNumber);
            errors.add(error);
            AppUtils.logError(error + "\n" + ex, "f609d412-ef31-11ec-8ea0-0242ac120002");
        } catch (Exception ex) {
            String error = describeLineError(ex.toString(), R.string.ErrorLoadingData, fileName, objectNumber);
            errors.add(error);
            AppUtils.logError(error + "\n" + ex, "3e79c82e-ef32-11ec-8ea0-0242ac120002");
            // Unlike the JSON branch, the calculations file is never deleted here, even on
            // success, so it is read again on the next import.
            logError(ex, fileName, objectNumber, "119850e8-dedb-11ed-b5ea-0242ac120002");
        }
    }

    private void importLines(FileType fileType, DocumentType documentType) {
    
        if (ProgressDialogFragment.isCancelled()) return;
        
        BufferedReader bufferedReader;
        int lineCount = 0;
        String line;
        String location;
    
        // The file name follows the current format flag, so text and JSON exports of the same type
        // are picked up in the same way.
        String fileName = fileType.getFileName(jsonFormat);
        File file = AppHelper.getExistingFile(dataDir, fileName);
        // Identities are refreshed even when no file exists, so documents already stored keep
        // consistent numbering.
        if (file == null) {
            Documents.updateIdentities(documentType);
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
    
                location =
                        "(" + MyApplication.getInstance().getString(R.string.file) + ": " + fileName + ", " +
                        MyApplication.getInstance().getString(R.string.line) + ": " + lineCount + ")";
    
                String data = AppUtils.escapeSql(line);
                if (data.isEmpty()) continue;
        
                // ExchangeRecord keeps its result in static state; errorText must be checked right
                // after each parse, before the next line overwrites it.
                ExchangeRecord.parse(data, location);
                if (!ExchangeRecord.errorText.isEmpty()) {
                    errors.add(ExchangeRecord.errorText);
                    return;
                }
        
            
                // An empty string means success; any text stops the import at this line and keeps
                // the file.
                String errorMessage = saveDocument(documentType, location);
                if (!errorMessage.isEmpty()) {
                    errors.add(errorMessage);
                    return;
                }
            }
            // A last report after the loop shows the final count, since the in-loop report fires
            // only on multiples of 50.
            reportProgress(fileType, lineCount, totalLines);
            bufferedReader.close();
        } catch (Exception ex) {
            // Read errors go only to the log and not to errors, so the user sees no message for
            // them here.
            logError(ex, fileName, lineCount, "11985944-dedb-11ed-b5ea-0242ac120002");
            return;
        }
        file.delete();
    
        Documents.updateIdentities(documentType);
    }
}
