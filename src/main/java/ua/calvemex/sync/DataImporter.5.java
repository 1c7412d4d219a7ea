package ua.calvemex.sync;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.base.ProgressDialogFragment;
import base.JsonUtils;
import jsonmapper.JsonMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ua.calvemex.at.json_reserialize.JsonRemain;
import ua.calvemex.at.json_reserialize.JsonReports;

public class DataImporter {

    public                  boolean                 demo;
    private                 String                  dataDir;
    private                 boolean                 jsonFormat;
    private                 boolean                 cancelled;
    private                 FragmentActivity        activity;
    private                 View                    view;
    private final           ArrayList<String>       errors = new ArrayList<>();

    private String importProperties () {

        if (ProgressDialogFragment.isCancelled()) return "";

        TrackerSync.FileType  fileType = TrackerSync.FileType.PROPERTIES;
        String fileName = fileType.getFileName(jsonFormat);
        File dataFile = AppHelper.getExistingFile(dataDir, fileName);
        if (dataFile == null) return "";

        DatabaseHelper2.executeSql("DELETE FROM `properties`");

        int lineCount = 0;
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
                    fields.put("table_name", obj.getString("table"));
                    fields.put("property_id", obj.getString("id"));
                    fields.put("property_name", AppUtils.escapeSql(obj.getString("name")));
                    fields.put("sort_order", JsonUtils.getIntByPath(obj, "sort_order"));
                    sql = AppUtils.buildInsertSql("properties", fields, false);
                    DatabaseHelper2.database.execSQL(sql);
                }
            }
            catch (JSONException e) {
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
            try {
                BufferedReader br = new BufferedReader(new FileReader(dataFile));
                lineCount = 0;
                String curLine;
                while ((curLine = br.readLine()) != null) {
                    lineCount++;
                    if (lineCount == 1) curLine = stripBom(curLine);
                    curLine = AppUtils.escapeSql(curLine);
                    if (curLine.isEmpty()) continue;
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
                        return describeLineError(e.toString(), R.string.ErrorTextParsing, fileName, lineCount);
                    }
                    String sql = "INSERT INTO `properties` (table_name, property_id, property_name) VALUES('" +
                            table_name + "', '" + property_id + "', '" + AppUtils.escapeSql(property_name) + "');";
                    DatabaseHelper2.database.execSQL(sql);
                }
                br.close();
            }
            catch (Exception e) {
                AppUtils.logError(e.toString(), "302d488c-e8a0-11e8-9f32-f2801f1b9fd1");
                return describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, lineCount);
            }
            dataFile.delete();
        }
        return "";
    }

    private void importPropertyValues () {

        if (jsonFormat) return;
        if (ProgressDialogFragment.isCancelled()) return;

        TrackerSync.FileType fileType = TrackerSync.FileType.PROPERTY_VALUES;
        int lineCount = 0;
        String fileName = fileType.getFileName(false);
        File dataFile = AppHelper.getExistingFile(dataDir, fileName);
        if (dataFile == null) return;

        DatabaseHelper2.executeSql("DELETE FROM `property_values`");

        int totalLines = countLines(dataFile);
        try {
            BufferedReader br = new BufferedReader(new FileReader(dataFile));
            lineCount = 0;
            String curLine;
            while ((curLine = br.readLine()) != null) {
                lineCount++;
                if (lineCount == 1) curLine = stripBom(curLine);
                if (lineCount % 50 == 0) {
                    if (ProgressDialogFragment.isCancelled()) return;
                    reportProgress(TrackerSync.FileType.PROPERTY_VALUES, lineCount, totalLines);
                }
                curLine = AppUtils.escapeSql(curLine);
                if (curLine.isEmpty()) continue;
                String[] splitArray = AppUtils.splitPipe(curLine);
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
                String sql = "INSERT INTO `property_values` (property_id, object, value) VALUES('" +
                        property_id + "', '" + object + "', '" + AppUtils.escapeSql(value) + "');";
                DatabaseHelper2.database.execSQL(sql);
            }
            br.close();
        }
        catch (Exception e) {
            AppUtils.logError(e.toString(), "302d4ae4-e8a0-11e8-9f32-f2801f1b9fd1");
            errors.add(describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, lineCount));
            return;
        }
        dataFile.delete();
    }

    private String importRemains () {

        if (ProgressDialogFragment.isCancelled()) return "";

        TrackerSync.FileType fileType = TrackerSync.FileType.REMAINS;
        String fileName = fileType.getFileName(jsonFormat);
        File dataFile = AppHelper.getExistingFile(dataDir, fileName);
        if (dataFile == null) {
            DatabaseHelper2.executeSql("DELETE FROM `remains_cut`");
            DatabaseHelper2.executeSql("INSERT INTO `remains_cut` SELECT store, product, SUM(quantity) FROM `remains` GROUP BY store, product");
            return "";
        }

        DatabaseHelper2.executeSql("DELETE FROM `remains`");

        int lineCount = 0;
        if (jsonFormat) {
            reportProgress(fileType, 0, 0);
            JsonMapper mapper = new JsonMapper();
            int dataCount = countRecords(dataFile);
            try {
                FileInputStream fileInputStream = new FileInputStream(dataFile);
                Reader reader = new InputStreamReader(fileInputStream);
                jsonstream.JsonStreamReader jsonReader = new jsonstream.JsonStreamReader(reader);
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    lineCount++;
                    JsonRemain line = mapper.fromJson(jsonReader, JsonRemain.class);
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
                    String sql = AppUtils.buildInsertSql("remains", fields, true);
                    DatabaseHelper2.database.execSQL(sql);
                }
                jsonReader.endArray();
                jsonReader.close();
                fileInputStream.close();
            }
            catch (jsonstream.JsonStreamException e) {
                String error = describeError(e.toString(), R.string.ErrorJsonParsing, fileName, lineCount);
                errors.add(error);
            }
            catch (Exception e) {
                errors.add(e.toString());
            }
        }
        else {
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
                        logParseError(e, fileName, lineCount);
                        break;
                    }
                    String sql = "REPLACE INTO `remains` (store, product, description, quantity) VALUES('" +
                            store + "', '" + product + "', '" + description + "', '" + quantity + "');";
                    DatabaseHelper2.database.execSQL(sql);
                }
                reportProgress(fileType, lineCount, totalLines);
                br.close();
            }
            catch (Exception e) {
                logError(e, fileName, lineCount, "11985b38-dedb-11ed-b5ea-0242ac120002");
            }
            dataFile.delete();
        }
        String sql = "INSERT INTO `remains_cut` SELECT store, product, SUM(quantity) FROM `remains` GROUP BY store, product";
        DatabaseHelper2.executeSql("DELETE FROM `remains_cut`");
        DatabaseHelper2.executeSql(sql);
        return "";
    }

    private String importReports() {

        if (demo) return "";
        if (ProgressDialogFragment.isCancelled()) return "";

        TrackerSync.FileType fileType = TrackerSync.FileType.REPORTS;
        String fileName = fileType.getFileName(true);
        File dataFile = AppHelper.getExistingFile(dataDir, fileName);
        if (dataFile == null) return "";

        DatabaseHelper2.executeSql("DELETE FROM `reports`");
        DatabaseHelper2.executeSql("DELETE FROM `reports_data`");

        reportProgress(fileType, 0, 0);

        int dataCount = 0;
        try {
            FileInputStream fileInputStream = new FileInputStream(dataFile);
            Reader reader = new InputStreamReader(fileInputStream);
            jsonstream.JsonStreamReader jsonReader = new jsonstream.JsonStreamReader(reader);
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                jsonReader.beginObject(); // открываем объект
                while (jsonReader.hasNext()) { // обрабатываем поля
                    String rootFieldName = jsonReader.nextName();
                    if (rootFieldName.equals("data_count")) dataCount += jsonReader.nextInt();
                    else jsonReader.skipValue();
                }
                jsonReader.endObject(); // закрываем объект
            }
            jsonReader.endArray();
            fileInputStream.close();
            FileInputStream jsonInputStream = new FileInputStream(dataFile);
            jsonReader = new jsonstream.JsonStreamReader(new InputStreamReader(jsonInputStream));
            JsonMapper mapper = new JsonMapper();
            jsonReader.beginArray();
            int lineCount = 0;
            while (jsonReader.hasNext()) {
                JsonReports line = mapper.fromJson(jsonReader, JsonReports.class);
                if (!line.check_constructor) return fileName + ": check_constructor is false";

                AbstractMap<String, Object> fields = new LinkedHashMap<>();
                fields.put("_id", line.id);
                fields.put("name", AppUtils.escapeSql(line.name));
                fields.put("main_list", AppUtils.boolToInt(line.main_list));
                fields.put("query", AppUtils.escapeSql(line.query).trim());
                fields.put("fields", AppUtils.escapeSql(line.fieldsToJson()));
                fields.put("resources", AppUtils.escapeSql(line.resourcesToJson()));
                fields.put("pages", AppUtils.escapeSql(line.pagesToJson()));
                String sql = AppUtils.buildInsertSql("reports", fields, false);
                DatabaseHelper2.database.execSQL(sql);

                for (JsonReports.Data data : line.data) {
                    lineCount++;
                    if (lineCount % 50 == 0) {
                        if (ProgressDialogFragment.isCancelled()) return null;
                        reportProgress(TrackerSync.FileType.REPORTS, lineCount, dataCount);
                    }
                    AbstractMap<String, Object> lineFields = new LinkedHashMap<>();
                    lineFields.put("report_id", line.id);
                    lineFields.put("field1", data.getField1());
                    lineFields.put("field1_name", AppUtils.escapeSql(data.getField1Name()));
                    lineFields.put("field2", data.getField2());
                    lineFields.put("field2_name", AppUtils.escapeSql(data.getField2Name()));
                    lineFields.put("date", AppUtils.normalizeDate(data.getDate()));
                    lineFields.put("resource1", data.resource1);
                    lineFields.put("resource2", data.resource2);
                    lineFields.put("resource3", data.resource3);
                    lineFields.put("resource4", data.resource4);
                    if (data.text_color > 0) lineFields.put("text_color", data.text_color);
                    if (data.background_color > 0) lineFields.put("background_color", data.background_color);
                    String lineSql = AppUtils.buildInsertSql("reports_data", lineFields, false);
                    DatabaseHelper2.database.execSQL(lineSql);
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

    private String importUnits () {
        if (ProgressDialogFragment.isCancelled()) return "";
        String fileName = TrackerSync.FileType.UNITS.getFileName(jsonFormat);
        File dataFile = AppHelper.getExistingFile(dataDir, fileName);
        if (dataFile == null) return "";
        DatabaseHelper2.executeSql("DELETE FROM `units`");
        BufferedReader br;
        int totalLines;
        int lineCount;
        try {
            br = new BufferedReader(new FileReader(dataFile));
            totalLines = countLines(dataFile);
            lineCount = 0;
        }
        catch (FileNotFoundException e) {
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
                    logParseError(e, fileName, lineCount);
                    break;
                }
                String sql = "REPLACE INTO `units` (uuid, product, name, ratio) VALUES('" +
                        uuid + "', '" + product + "', '" + AppUtils.escapeSql(name) + "', '" + ratio + "');";
                DatabaseHelper2.database.execSQL(sql);
            }
            reportProgress(TrackerSync.FileType.UNITS, lineCount, totalLines);
            br.close();
        }
        catch (Exception e) {
            logError(e, fileName, lineCount, "11988162-dedb-11ed-b5ea-0242ac120002");
        }

        dataFile.delete();
        return "";
    }

    private void importVisitPlans() {

        if (ProgressDialogFragment.isCancelled()) return;

        TrackerSync.FileType fileType = TrackerSync.FileType.VISIT_PLANS;
        Document.DocumentType documentType = Document.DocumentType.VISIT_PLAN;
        String fileName = fileType.getFileName(true);

        File dataFile = AppHelper.getExistingFile(dataDir, fileName);
        if (dataFile == null) return;

        reportProgress(fileType, 0, 0);
        ArrayList<String> exist = new ArrayList<>();
        Cursor cursor = DatabaseHelper2.rawQuery("SELECT uuid FROM `" + documentType.getTableName() + "`");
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
            String text = AppHelper.readFileText(dataFile);
            JSONArray array = new JSONArray(text);
            lineCount = 0;
            for (int index = 0; index < array.length(); index++) {
                lineCount++;
                JSONObject obj = array.getJSONObject(index);
                String uuid = obj.getString("uuid");
                if (exist.contains(uuid)) continue;
                AbstractMap<String, Object> headerFields = new LinkedHashMap<>();
                headerFields.put("uuid", uuid);
                headerFields.put("code", obj.getString("code").trim());
                headerFields.put("date", AppUtils.normalizeDate(obj.getString("date")));
                headerFields.put("comment", AppUtils.escapeSql(JsonUtils.getStringByPath(obj, "comment")));
                headerFields.put("is_protected", AppUtils.boolToInt(JsonUtils.getBooleanByPath(obj, "is_protected")));
                String headerSql = AppUtils.buildInsertSql(documentType.getTableName(), headerFields, true);
                DatabaseHelper2.database.execSQL(headerSql);
                String deleteSql = "DELETE FROM `" + documentType.getTableName() + "_lines` WHERE document = '" + uuid + "'";
                DatabaseHelper2.executeSql(deleteSql);
                JSONArray visitsArray = null;
                if (obj.has("visits")) {
                    visitsArray = obj.getJSONArray("visits");
                }
                if (visitsArray == null) continue;
                for (int i = 0; i < visitsArray.length(); i++) {
                    JSONObject visit = visitsArray.getJSONObject(i);
                    AbstractMap<String, Object> lineFields = new LinkedHashMap<>();
                    lineFields.put("document", uuid);
                    lineFields.put("client", visit.getString("client"));
                    lineFields.put("visit_purpose", AppUtils.escapeSql(JsonUtils.getStringByPath(visit, "visit_purpose")));
                    lineFields.put("visit_outcome", AppUtils.escapeSql(JsonUtils.getStringByPath(visit, "visit_outcome")));
                    lineFields.put("visit_date", AppUtils.escapeSql(JsonUtils.getStringByPath(visit, "visit_date")));
                    lineFields.put("is_executed", AppUtils.boolToInt(JsonUtils.getBooleanByPath(visit, "executed")));
                    lineFields.put("lat_lng", AppUtils.escapeSql(JsonUtils.getStringByPath(visit, "lat_lng")));
                    String lineSql = AppUtils.buildInsertSql(documentType.getTableName() + "_lines", lineFields, false);
                    DatabaseHelper2.database.execSQL(lineSql);
                }
            }
        }
        catch (JSONException e) {
            String error = describeError(e.toString(), R.string.ErrorJsonParsing, fileName, lineCount);
            errors.add(error);
            AppUtils.logError(error + "\n" + e, "9b24c7cd-a66e-43ba-9b01-38b37e7a61b5");
            return;
        }
        catch (Exception e) {
            String error = describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, lineCount);
            errors.add(error);
            AppUtils.logError(error + "\n" + e, "128ea5f5-ed89-4b6c-af8c-23025a756f9c");
            logError(e, fileName, lineCount, "00c8a124-0f19-43ec-b427-1d087cd71a8f");
            return;
        }
        Document.updateIdentities(documentType);
    }

    private void showProgress() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (view != null) view.setKeepScreenOn(true);
        ProgressDialogFragment.showProgress(activity, activity.getString(R.string.Process_Download));
    }

    private void startImport(boolean setIdentity) {
        finish(setIdentity);
    }

    private void logError(Exception ex, String fileName, int lineCount, String id) {
        AppUtils.logError(ex.toString(), id);
        errors.add(describeLineError(ex.toString(), R.string.ErrorLoadingData, fileName, lineCount));
    }
}
