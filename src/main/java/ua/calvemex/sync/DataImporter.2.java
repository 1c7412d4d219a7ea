package ua.calvemex.sync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.base.ProgressDialogFragment;
import mapper.JsonMapper;
import parser.JsonParseException;
import parser.JsonStreamReader;
import ua.calvemex.at.json_reserialize.JsonDocument;

public class DataImporter {
    private String dataDir;
    private boolean jsonFormat;
    private final ArrayList<String> errors = new ArrayList<String>();
    private boolean cancelled;
    public boolean demo;

    private void importDocument(TrackerSync.FileType fileType, Document.DocumentType docType) {
        if (ProgressDialogFragment.isCancelled())
            return;
        String fileName = fileType.getFileName(jsonFormat);
        File file = AppHelper.getExistingFile(dataDir, fileName);
        String table = docType.getTableName();
        if (MyApplication.getAppState().hasProperties(table))
            DatabaseHelper2.executeSql("DELETE FROM `property_values` WHERE object IN ( " +
                    "SELECT uuid FROM `" + table + "` WHERE status <> " +
                    AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedOnPDA) + " AND status <> " +
                    AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedToCenter) + ")");
        if (MyApplication.getAppState().hasCategories(table))
            DatabaseHelper2.executeSql("DELETE FROM `category_values` WHERE object IN ( " +
                    "SELECT uuid FROM `" + table + "` WHERE status <> " +
                    AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedOnPDA) + " AND status <> " +
                    AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedToCenter) + ")");
        if (AppUtils.isOrderOrSale(docType))
            DatabaseHelper2.executeSql("UPDATE `" + table + "` SET debt=0");
        if (file == null)
            return;
        if (jsonFormat) {
            int number = 0;
            reportProgress(fileType, 0, 0);
            JsonMapper mapper = new JsonMapper();
            int totalCount = countRecords(file);
            try {
                FileInputStream inputStream = new FileInputStream(file);
                JsonStreamReader reader = new JsonStreamReader(new InputStreamReader(inputStream));
                reader.beginArray();
                while (reader.hasNext()) {
                    number++;
                    JsonDocument document = mapper.fromJson(reader, JsonDocument.class);
                    if (!document.check_constructor) {
                        errors.add(fileName + ": check_constructor is false");
                        return;
                    }
                    if (number % 50 == 0) {
                        if (ProgressDialogFragment.isCancelled())
                            return;
                        reportProgress(fileType, number, totalCount);
                    }
                    if (docType.hasLines()) {
                        String deleteLinesSql = "DELETE FROM `" + table + "_lines` WHERE document = ?";
                        try {
                            DatabaseHelper2.database.execSQL(deleteLinesSql, new Object[]{document.uuid});
                        }
                        catch (Exception ex) {
                            errors.add(describeLineError(ex.toString(), R.string.ErrorLoadingData, fileName, 0));
                            return;
                        }
                    }
                    AbstractMap<String, Object> values = new LinkedHashMap<String, Object>();
                    String status = "";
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
                    if (!demo)
                        values.put("is_protected", AppUtils.boolToInt(document.is_protected));
                    if (AppUtils.isTradeDocumentWithCash(docType)) {
                        values.put("sum", document.sum);
                        values.put("currency", document.currency);
                        values.put("currency_rate", document.currency_rate);
                    }
                    if (AppUtils.isOrderOrSale(docType)) {
                        if (document.debt != 0)
                            values.put("debt", document.debt);
                    }
                    if (AppUtils.isSaleOrPurchase(docType))
                        values.put("company", document.company);
                    if (AppUtils.isTradeDocument(docType))
                        values.put("store", document.store);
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
                    if (document.background_color != 0)
                        values.put("background_color", document.background_color);
                    String insertSql = AppUtils.buildInsertSql(table, values, true);
                    DatabaseHelper2.database.execSQL(insertSql);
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
                        lineValues.put("price_type", "");
                        lineValues.put("is_box", AppUtils.boolToInt(product.is_box));
                        String lineSql = AppUtils.buildInsertSql(table + "_lines", lineValues, false);
                        DatabaseHelper2.database.execSQL(lineSql);
                    }
                    for (JsonDocument.RowDocuments documentLine: document.documents) {
                        AbstractMap<String, Object> lineValues = new LinkedHashMap<String, Object>();
                        lineValues.put("document", document.uuid);
                        lineValues.put("table_name", documentLine.getTableName());
                        lineValues.put("base", documentLine.getBase());
                        lineValues.put("sum", documentLine.sum);
                        String lineSql = AppUtils.buildInsertSql(table + "_lines", lineValues, false);
                        DatabaseHelper2.database.execSQL(lineSql);
                    }
                    if (AppUtils.isCashOperation(docType) && document.documents.isEmpty()) {
                        AbstractMap<String, Object> lineValues = new LinkedHashMap<String, Object>();
                        lineValues.put("document", document.uuid);
                        lineValues.put("base", document.base);
                        lineValues.put("sum", document.sum);
                        String lineSql = AppUtils.buildInsertSql(table + "_lines", lineValues, false);
                        DatabaseHelper2.database.execSQL(lineSql);
                    }
                    insertPropertyValues(document.properties, table, document.uuid);
                    insertCategoryValues(document.categories, table, document.uuid);
                }
                Document.updateIdentities(docType);
                reader.endArray();
                reader.close();
                inputStream.close();
                return;
            }
            catch (JsonParseException ex) {
                errors.add(describeError(ex.toString(), R.string.ErrorJsonParsing, fileName, number));
                return;
            }
            catch (Exception ex) {
                errors.add(ex.toString());
                return;
            }
        }
        else {
            int number = 0;
            int totalCount = countLines(file);
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                boolean parsingHead = true;
                String line;
                while ((line = reader.readLine()) != null) {
                    number++;
                    if (number == 1)
                        line = stripBom(line);
                    if (number % 50 == 0) {
                        if (ProgressDialogFragment.isCancelled())
                            return;
                        reportProgress(fileType, number, totalCount);
                    }
                    if (line.trim().equalsIgnoreCase("[HEAD]")) {
                        parsingHead = true;
                        continue;
                    }
                    if (line.trim().equalsIgnoreCase("[ROWS]")) {
                        parsingHead = false;
                        continue;
                    }
                    String fileAndLine = "(" + MyApplication.getInstance().getString(R.string.file) + ": " +
                            fileName + ", " + MyApplication.getInstance().getString(R.string.line) + ": " + number + ")";
                    line = AppUtils.escapeSql(line);
                    if (line.isEmpty())
                        continue;
                    if (parsingHead) {
                        ExchangeRecord.parse(line, fileAndLine);
                        String exchangeError = ExchangeRecord.errorText;
                        if (!exchangeError.isEmpty()) {
                            errors.add(exchangeError);
                            return;
                        }
                        String documentError = saveDocument(docType, fileAndLine);
                        if (!documentError.isEmpty()) {
                            errors.add(documentError);
                            return;
                        }
                    }
                    if (!parsingHead) {
                        String lineError = insertDocumentLine(line, ExchangeRecord.code, docType, fileAndLine);
                        if (!lineError.isEmpty()) {
                            errors.add(lineError);
                            return;
                        }
                    }
                }
                reportProgress(fileType, number, totalCount);
                reader.close();
            }
            catch (Exception ex) {
                logError(ex, fileName, number, "119855b6-dedb-11ed-b5ea-0242ac120002");
                return;
            }
        }
        file.delete();
        Document.updateIdentities(docType);
    }
}
