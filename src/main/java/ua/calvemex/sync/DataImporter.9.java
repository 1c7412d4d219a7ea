package ua.calvemex.sync;

import android.view.View;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.AbstractMap;
import java.util.LinkedHashMap;

import base.JsonUtils;
import app.base.ProgressDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.calvemex.sync.TrackerSync.FileType;

// Loads reference data (currencies, descriptions, partner segments, price groups, price types and recommended
// products) from exchange files into the local database, and saves documents.
public class DataImporter {

    // Data directory path
    private String dataDir;
    private boolean jsonFormat;
    public boolean demo;

    private View view;
    private boolean cancelled;

    public void startExchange() {
        if (cancelled)
            AppSettings.putLong2("LastAutoExchange", System.currentTimeMillis());
        MyApplication.getSerialExecutor().submit(this::runImport);
    }

    String loadCurrencies() {
        if (!jsonFormat)
            return "";
        FileType fileType = FileType.CURRENCIES;
        String filename = fileType.getFileName(true);
        File file = AppHelper.getExistingFile(dataDir, filename);
        if (file == null)
            return "";

        // Clear the existing table first
        DatabaseHelper2.executeSql("DELETE FROM `currencies`");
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
                DatabaseHelper2.database.execSQL(query);
            }
        } catch (JSONException io) {
            error = describeError(io.toString(), R.string.ErrorJsonParsing, filename, 0);
            AppUtils.logError(error + "\n" + io, "02f91204-3646-11ed-a261-0242ac120002");
        } catch (Exception e) {
            error = describeLineError(e.toString(), R.string.ErrorLoadingData, filename, 0);
            logError(e, filename, 0, "11988c8e-dedb-11ed-b5ea-0242ac120002");
        }
        return error;
    }

    String loadDescriptions() {
        if (ProgressDialogFragment.isCancelled())
            return "";

        String fileName = FileType.DESCRIPTIONS.getFileName(jsonFormat);
        File file = AppHelper.getExistingFile(dataDir, fileName);
        if (file == null)
            return "";

        // Clear the existing table first
        DatabaseHelper2.executeSql("DELETE FROM `descriptions`");
        BufferedReader reader;
        int total;
        int i = 0;
        try {
            reader = new BufferedReader(new FileReader(file));
            total = countLines(file);
        } catch (FileNotFoundException e) {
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

                data = AppUtils.splitPipe(input);

                String uuid, product, name, rest;
                try {
                    uuid = data[0];
                    product = data[1];
                    name = data[2];
                    rest = data[3];
                } catch (Exception exception) {
                    logParseError(exception, fileName, i);
                    break;
                }

                query = new StringBuilder("REPLACE INTO `descriptions` (uuid, product, name, rest)");
                query.append(" VALUES('").append(uuid).append("', '").append(product).append("', '"+ AppUtils.escapeSql(name) +"', '").append(rest).append("');");
                DatabaseHelper2.database.execSQL(query.toString());
            }
            reportProgress(FileType.DESCRIPTIONS, i, total);
            reader.close();
        } catch (Exception e) {
            logError(e, fileName, i, "11987fbe-dedb-11ed-b5ea-0242ac120002");
        }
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
        String error;

        String tableName = documentType.getTableName();

        // Delete the existing lines of this document first
        if (documentType.hasLines()) {
            StringBuilder query = new StringBuilder("DELETE FROM `" + tableName + "_lines`");
            query.append(" WHERE document = '").append(ExchangeRecord.code).append("'");
            try {
                DatabaseHelper2.database.execSQL(query.toString());
            } catch (Exception exception) {
                AppUtils.logError(exception.toString(), "5a73ef6a-e8a0-11e8-9f32-f2801f1b9fd1");
                return MyApplication.getInstance().getString(R.string.ErrorLoadingData) + " " + tableLine;
            }
        }

        // Check that the document date is filled in
        if (ExchangeRecord.partnerName.isEmpty())
            return MyApplication.getInstance().getString(R.string.ErrorConvertDateDocument) + " " + tableLine;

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
        fields.put("uuid", ExchangeRecord.code);
        fields.put("code", ExchangeRecord.description);
        fields.put("base", ExchangeRecord.segment);
        fields.put("date", ExchangeRecord.partnerName);
        fields.put("comment", ExchangeRecord.weight);
        fields.put("status", status);
        fields.put("posting", ExchangeRecord.note);
        fields.put("is_protected", "1");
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

        String query = AppUtils.buildInsertSql(tableName, fields, true);
        DatabaseHelper2.executeSql(query);
        try {
            DatabaseHelper2.database.execSQL(query);
        } catch (Exception exception) {
            AppUtils.logError(exception.toString(), "5a73f14a-e8a0-11e8-9f32-f2801f1b9fd1");
            return MyApplication.getInstance().getString(R.string.ErrorLoadingData) + " " + tableLine;
        }

        // Add a cash operation row to the lines table
        if (AppUtils.isCashOperation(documentType)) {
            fields = new LinkedHashMap<>();
            fields.put("document", ExchangeRecord.code);
            fields.put("base", ExchangeRecord.segment);
            fields.put("sum", ExchangeRecord.quantity);
            query = AppUtils.buildInsertSql(tableName + "_lines", fields, false);
            DatabaseHelper2.database.execSQL(query);
        }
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
        String error, company, product, count, price, discount, sum, isBox, priceType, tableName;
        String[] valuesArray;
        tableName = type.getTableName();
        valuesArray = AppUtils.splitPipe(stTableLine);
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
            return MyApplication.getInstance().getString(R.string.ErrorTextParsing) + " " + tableLine;
        }
        StringBuilder query = new StringBuilder("INSERT INTO " + tableName + "_lines");
        query.append(" (document, product, description, count, unit, price, discount, price_type, sum, is_box)");
        query.append(" VALUES('").append(documentID).append("', '").append(company).append("', '").append(product).append("', '").append(count).append("', '").append(price).append("', '").append(priceType).append("', '").append(discount).append("', '").append("").append("', '").append(sum).append("', '").append(isBox).append("');");
        try {
            DatabaseHelper2.database.execSQL(query.toString());
            return error = "";
        } catch (Exception exception) {
            AppUtils.logError(exception.toString(), "7e4133b2-e8a0-11e8-9f32-f2801f1b9fd1");
            return MyApplication.getInstance().getString(R.string.ErrorLoadingData) + " " + tableLine;
        }
    }

    String loadPartnerSegments() {
        FileType fileType = FileType.PARTNER_SEGMENTS;
        String fileName = fileType.getFileName(true);
        File file = AppHelper.getExistingFile(dataDir, fileName);
        if (file == null) return "";
        JSONObject data;
        int i = 0;
        DatabaseHelper2.executeSql("DELETE FROM `partner_segments`");
        try {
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
                fields.put("discount", JsonUtils.getDoubleByPath(data, "discount"));
                String query = AppUtils.buildInsertSql("partner_segments", fields, false);
                DatabaseHelper2.database.execSQL(query);
            }
            return "";
        } catch (JSONException io) {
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
        FileType fileType = FileType.PRICE_GROUPS;
        String fileName = fileType.getFileName(true);
        File file = AppHelper.getExistingFile(dataDir, fileName);
        if (file == null)
            return "";
        JSONObject data;
        int i = 0;
        DatabaseHelper2.executeSql("DELETE FROM `pricegroups`");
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
                String query = AppUtils.buildInsertSql("pricegroups", fields, false);
                DatabaseHelper2.database.execSQL(query);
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
        int i = 0;
        FileType fileType = FileType.PRICE_TYPES;
        String fileName = fileType.getFileName(jsonFormat);
        File file = AppHelper.getExistingFile(dataDir, fileName);
        if (file == null) return "";

        DatabaseHelper2.executeSql("DELETE FROM `pricetypes`");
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
                    DatabaseHelper2.database.execSQL(query);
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

            if (!AppSettings.defaultPriceType.isEmpty() && DatabaseHelper2.queryString("uuid", "pricetypes", "uuid='" + AppSettings.defaultPriceType + "'").isEmpty()) {
                AppSettings.defaultPriceType = "";
                AppSettings.saveSettingToDb("DefaultPriceType", "");
            }
            return "";
        } else {
            String input, stError;
            String[] data;
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                while ((input = reader.readLine()) != null) {
                    i++;
                    if (i == 1) input = stripBom(input);

                    input = AppUtils.escapeSql(input);

                    if (input.isEmpty()) continue;
                    data = AppUtils.splitPipe(input);

                    String uuid, name;
                    try {
                        uuid = data[0];
                        name = data[1];
                    } catch (Exception exception) {
                        stError = describeLineError(exception.toString(), R.string.ErrorTextParsing, fileName, i);
                        AppUtils.logError(exception.toString(), "5a73e45c-e8a0-11e8-9f32-f2801f1b9fd1");
                        return stError;
                    }

                    StringBuilder query = new StringBuilder("INSERT INTO `pricetypes` (uuid, name)");
                    query.append(" VALUES('" + uuid + "', '" + AppUtils.escapeSql(name) + "');");
                    DatabaseHelper2.database.execSQL(query.toString());
                }
                reader.close();
            } catch (Exception exception) {
                AppUtils.logError(exception.toString(), "5a73e592-e8a0-11e8-9f32-f2801f1b9fd1");
                stError = describeLineError(exception.toString(), R.string.ErrorLoadingData, fileName, i);
                return stError;
            }
            file.delete();

            if (AppSettings.defaultPriceType.isEmpty())
                AppSettings.defaultPriceType = DatabaseHelper2.getDefaultPriceTypeUuid();
            
            return "";
        }
    }

    /**
     * Loads recommended products to `recommended_products` table
     * @return status text
     */
    String loadRecommendedProducts() {
        if (ProgressDialogFragment.isCancelled())
            return "";

        String filename = FileType.RECOMMENDED_PRODUCTS.getFileName(jsonFormat);
        File file = AppHelper.getExistingFile(dataDir, filename);
        if (file == null)
            return "";

        DatabaseHelper2.executeSql("DELETE FROM `recommended_products`");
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

                data = AppUtils.splitPipe(input);

                String client, product, description, count;
                try {
                    client = data[0];
                    product = data[1];
                    description = data[2];
                    count = data[3];
                } catch (Exception exception) {
                    logParseError(exception, filename, i);
                    break;
                }

                query = new StringBuilder("REPLACE INTO `recommended_products` (client, product, description, count)");
                query.append(" VALUES('").append(client).append("', '").append(product).append("', '").append(description).append("', '").append(count).append("');");
                DatabaseHelper2.database.execSQL(query.toString());
            }
            reportProgress(FileType.RECOMMENDED_PRODUCTS, i, total);
            reader.close();
        } catch (Exception e) {
            logError(e, filename, i, "11986da8-dedb-11ed-b5ea-0242ac120002");
        }
        file.delete();
        return "";
    }
}
