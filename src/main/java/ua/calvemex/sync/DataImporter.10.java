package ua.calvemex.sync;

import android.content.SharedPreferences;
import android.view.View;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.base.ProgressDialogFragment;
import base.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports files from dataDir into preferences and database tables. Each method returns an empty
 * string on success or when there is nothing to import, and a user-facing error message otherwise.
 */
public class DataImporter {
    private boolean jsonFormat;
    private String dataDir;
    private boolean cancelled;
    final int batchSize;
    private View view;

    /**
     * Rules come as "key=value" lines in text mode or as one JSON object in JSON mode. The file is
     * deleted only after a successful import, so a failed file stays for the next attempt.
     */
    String importRules() {
        String fileName = SyncTables.DataFile.RULES.getFileName(jsonFormat);
        File file = FileUtils.getExistingFile(dataDir, fileName);
        if (file == null) return "";
        SharedPreferences.Editor editor = AppSettings.prefs.edit();
        if (!jsonFormat) {
            int lineNum = 0;
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    lineNum++;
                    // The first line may start with a byte order mark, which would otherwise
                    // become part of the first key.
                    if (lineNum == 1) line = stripBom(line);
                    // The line is split at the first '=', so a value may itself contain '='. Lines
                    // without '=' are skipped.
                    int eqIndex = line.indexOf("=");
                    if (eqIndex == -1) continue;
                    String key = line.substring(0, eqIndex);
                    String value = line.substring(eqIndex + 1);
                    switch (key) {
                        // In text format a flag counts as true only when its value is exactly "1".
                        // Any other value stores false.
                        case "RuleGPSTrackerOn" -> editor.putBoolean("RuleGPSTrackerOn", value.equals("1"));
                        case "ObsolescenceDocs" -> {
                            int days = CursorUtils.parseIntOr(value, 0);
                            // Document deletion runs immediately while the file is still being
                            // read. Zero, negative or unparsable values give days < 1 and delete
                            // nothing.
                            if (days < 1) break;
                            Document.deleteOlderThan(days);
                        }
                        // These two settings go to the database rather than to SharedPreferences.
                        // In JSON mode the boolean is written as an int string.
                        case "UseClients" -> AppSettings.saveSettingToDb("UseClients", value);
                        case "UsePartners" -> AppSettings.saveSettingToDb("UsePartners", value);
                        case "RuleAutoExchangeInterval" -> {
                            int interval = CursorUtils.parseIntOr(value, 0);
                            // Zero is accepted and stored, while 1 to 4 and negative values are
                            // skipped so the old setting stays. For example, 3 is ignored but 0
                            // and 5 are written.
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
                editor.apply();
                br.close();
            } catch (Exception e) {
                CursorUtils.logError(e.toString(), "5a73ed8a-e8a0-11e8-9f32-f2801f1b9fd1");
                return describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, lineNum);
            }
        }
        else {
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

            // Keys marked false are cleared before reading the file. If such a key is missing from
            // the new file, it falls back to its default instead of keeping a value from an
            // earlier import.
            ArrayList<String> emptyPrefs = new ArrayList<>();
            for (Map.Entry<String, Boolean> entry : prefs.entrySet()) {
                if (!entry.getValue()) emptyPrefs.add(entry.getKey());
            }
            AppSettings.removePrefs(emptyPrefs);

            try {
                reportProgress(SyncTables.DataFile.RULES, 0, 0);
                String text = FileUtils.readFileText(file);
                JSONObject json = new JSONObject(text);
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object val = json.get(key);
                    // Only keys listed in prefs are imported, whether marked true or false. Any
                    // other key in the file is ignored.
                    if (!prefs.containsKey(key)) continue;
                    if (key.equals("RuleGPSTrackerOn")) {
                        boolean enabled = json.getBoolean("RuleGPSTrackerOn");
                        editor.putBoolean("RuleGPSTrackerOn", enabled);
                        // Turning the rule on also switches the tracker on. Turning it off leaves
                        // GPSTrackerOn as it was.
                        if (enabled) editor.putBoolean("GPSTrackerOn", true);
                        continue;
                    }
                    if (key.equals("ObsolescenceDocs")) {
                        int days = json.getInt("ObsolescenceDocs");
                        if (days < 1) continue;
                        Document.deleteOlderThan(days);
                        continue;
                    }
                    if (key.equals("UseClients")) {
                        AppSettings.saveSettingToDb("UseClients", "" + CursorUtils.boolToInt(json.getBoolean("UseClients")));
                        continue;
                    }
                    if (key.equals("UsePartners")) {
                        AppSettings.saveSettingToDb("UsePartners", "" + CursorUtils.boolToInt(json.getBoolean("UsePartners")));
                        continue;
                    }
                    if (key.equals("RuleAutoExchangeInterval")) {
                        int interval = json.getInt("RuleAutoExchangeInterval");
                        if (interval != 0 && interval < 5) continue;
                        editor.putInt("RuleAutoExchangeInterval", interval);
                        continue;
                    }
                    // Only boolean, int, floating-point and string values are stored. Arrays,
                    // objects, null and integers too large for int match none of these branches
                    // and are skipped.
                    if (val instanceof Boolean) editor.putBoolean(key, (Boolean) val);
                    else if (val instanceof Integer) editor.putInt(key, (Integer) val);
                    else if (val instanceof Float || val instanceof Double) editor.putFloat(key, ((Number) val).floatValue());
                    else if (val instanceof String) {
                        editor.putString(key, val.toString());
                    }
                }
            } catch (Exception e) {
                String err = describeLineError(e.toString(), R.string.ErrorJsonParsing, fileName, 0);
                CursorUtils.logError(e.toString(), "6645aec8-eedc-11ec-8ea0-0242ac120002");
                return err;
            }
        }
        editor.apply();
        // Rules are reloaded only after apply(), so the values in memory reflect the file just
        // imported.
        AppSettings.loadRules();
        file.delete();
        return "";
    }

    /**
     * Each non-empty line holds scancode|item|unit|description with an optional fifth field,
     * table_name.
     */
    String importScancodes() {
        if (ProgressDialogFragment.isCancelled()) return "";
        String fileName = SyncTables.DataFile.SCANCODES.getFileName(jsonFormat);
        File file = FileUtils.getExistingFile(dataDir, fileName);
        if (file == null) return "";
        // The table is cleared before the file is read. A cancel or an early stop leaves only the
        // rows inserted so far.
        Database.executeSql("DELETE FROM `scancodes`");
        BufferedReader br;
        int totalLines;
        String tableName;
        int lineNum;
        try {
            br = new BufferedReader(new FileReader(file));
            totalLines = countLines(file);
            tableName = "products";
            lineNum = 0;
        } catch (FileNotFoundException e) {
            CursorUtils.logError(e.toString(), "302d3bd0-e8a0-11e8-9f32-f2801f1b9fd1");
            return "";
        }
        try {
            String line;
            while ((line = br.readLine()) != null) {
                lineNum++;
                if (lineNum == 1) line = stripBom(line);
                // Progress and cancellation are checked every 50 lines to keep the overhead low. A
                // cancel returns without deleting the file.
                if (lineNum % 50 == 0) {
                    if (ProgressDialogFragment.isCancelled()) return "";
                    reportProgress(SyncTables.DataFile.SCANCODES, lineNum, totalLines);
                }
                if (line.isEmpty()) continue;
                String[] values = CursorUtils.splitPipe(line);
                String scancode;
                String item;
                String unit;
                String description;
                try {
                    scancode = values[0];
                    item = values[1];
                    unit = values[2];
                    description = values[3];
                    // tableName is carried over between lines. A line without a fifth field reuses
                    // the last value seen, starting with "products".
                    if (values.length > 4) tableName = values[4];
                } catch (Exception e) {
                    // A line with fewer than four fields stops the import. The rows already read
                    // are kept, and the file is still deleted below.
                    logParseError(e, fileName, lineNum);
                    break;
                }
                String query = "REPLACE INTO `scancodes` (scancode, item, unit, description, table_name) VALUES(?, ?, ?, ?, ?);";
                Database.database.execSQL(query, new Object[]{scancode, item, unit, description, tableName});
            }
            // This final report shows completion even when the line count is not a multiple of 50.
            reportProgress(SyncTables.DataFile.SCANCODES, lineNum, totalLines);
            br.close();
        } catch (Exception e) {
            logError(e, fileName, lineNum, "11987da2-dedb-11ed-b5ea-0242ac120002");
        }
        file.delete();
        return "";
    }

    @SuppressWarnings("unchecked")
    String importSettings() {
        String fileName = SyncTables.DataFile.SETTINGS.getFileName(jsonFormat);
        File file = FileUtils.getExistingFile(dataDir, fileName);
        if (file == null) return "";
        // view_order is cleared in both formats, but only JSON mode refills it.
        Database.executeSql("DELETE FROM `view_order`");
        if (!jsonFormat) {
            int lineNumber = 0;
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                SharedPreferences.Editor editor = AppSettings.prefs.edit();
                String line;
                while ((line = br.readLine()) != null) {
                    lineNumber++;
                    if (lineNumber == 1) line = stripBom(line);
                    int eqIndex = line.indexOf("=");
                    if (eqIndex == -1) continue;
                    String key = line.substring(0, eqIndex);
                    String val = line.substring(eqIndex + 1);

                    // Empty values for these keys are ignored so the existing setting is kept.
                    // OfferStartingGPS is the exception and is always written.
                    if (key.equals("OfferStartingGPS")) editor.putBoolean("OfferStartingGPS", val.equals("1"));
                    else if (key.equals("GPSTracker_HTTP") && !val.isEmpty()) editor.putString("GPSTracker_HTTP", val);
                    else if (key.equals("ServerPictures") && !val.isEmpty()) AppSettings.ExchangeSettings.picturesServer = val;
                    else if (key.equals("ExchangeVersion") && !val.isEmpty()) editor.putString("ExchangeVersion", val);
                }
                editor.apply();
                br.close();
            } catch (Exception e) {
                CursorUtils.logError(e.toString(), "01974696-8691-11e9-bc42-526af7764f64");
                return describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, lineNumber);
            }
        }
        else {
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

            ArrayList<String> emptyPrefs = new ArrayList<>();
            for (Map.Entry<String, Boolean> entry : prefs.entrySet()) {
                if (!entry.getValue()) emptyPrefs.add(entry.getKey());
            }
            AppSettings.removePrefs(emptyPrefs);

            try {
                reportProgress(SyncTables.DataFile.SETTINGS, 0, 0);
                String text = FileUtils.readFileText(file);
                SharedPreferences.Editor editor = AppSettings.prefs.edit();
                JSONObject json = new JSONObject(text);
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object val = json.get(key);
                    // view_order, document_dependencies and fr are handled structurally and do not
                    // need to be listed in prefs.
                    if (key.equals("view_order")) {
                        for (JSONObject row : JsonUtils.iterateObjects(json.getJSONArray("view_order"))) {
                            String query = "INSERT INTO `view_order` (page, view, visible) VALUES(?, ?, ?)";
                            Database.database.execSQL(query, new Object[]{row.getString("page"), row.getString("view"),
                                    CursorUtils.boolToInt(JsonUtils.getBooleanByPath(row, "visible"))});
                        }
                    }
                    else if (key.equals("document_dependencies")) {
                        for (JSONObject row : JsonUtils.iterateObjects(json.getJSONArray("document_dependencies"))) {
                            String document = row.getString("document");
                            // Dependencies are replaced for each document listed in the file.
                            // Documents not listed keep their existing rows.
                            String query = "DELETE FROM `document_dependencies` WHERE document = ?";
                            Database.database.execSQL(query, new Object[]{document});
                            for (Object child : JsonUtils.iterateStrings(row.getJSONArray("childs"))) {
                                query = "INSERT INTO `document_dependencies` (document, child_document) VALUES(?, ?)";
                                Database.database.execSQL(query, new Object[]{document, (String) child});
                            }
                        }
                    }
                    else if (key.equals("fr")) {
                        JSONObject data = json.getJSONObject("fr");
                        String frType = JsonUtils.getStringByPath(data, "type");
                        editor.putString("fr_type", frType);
                        // Only the fields for the chosen fiscal type are written. Fields of any
                        // other type stay as they were.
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
                        // ExchangeSettings, which is saved in step 356.
                        if (key.equals("ServerPictures") && !json.getString("ServerPictures").isEmpty())
                            AppSettings.ExchangeSettings.picturesServer = json.getString("ServerPictures");
                        else if (key.equals("BaseCurrency"))
                            AppSettings.baseCurrency = json.getString("BaseCurrency");
                        else {
                            if (val instanceof Boolean) editor.putBoolean(key, (Boolean) val);
                            else if (val instanceof Integer) editor.putInt(key, (Integer) val);
                            else if (val instanceof Float || val instanceof Double) editor.putFloat(key, ((Number) val).floatValue());
                            else if (val instanceof String) {
                                editor.putString(key, val.toString());
                            }
                        }
                    }
                }
                editor.apply();
            } catch (Exception e) {
                String err = describeLineError(e.toString(), R.string.ErrorJsonParsing, fileName, 0);
                CursorUtils.logError(e.toString(), "fb3e62e6-eed6-11ec-8ea0-0242ac120002");
                return err;
            }
        }
        // The exchange settings are saved before all settings are reloaded, so the new pictures
        // server is kept by the reload.
        AppSettings.ExchangeSettings.save();
        AppSettings.loadAllSettings();
        file.delete();
        return "";
    }

    String importStores() {
        // Stores are imported only when the licence enables this feature. Otherwise the file is
        // left untouched.
        if (!AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.STORES)) return "";
        SyncTables.DataFile dataFile = SyncTables.DataFile.STORES;
        String fileName = dataFile.getFileName(jsonFormat);
        File file = FileUtils.getExistingFile(dataDir, fileName);
        if (file == null) return "";
        // The table is cleared even if parsing fails later, so a bad file leaves no stores.
        Database.executeSql("DELETE FROM `stores`");
        int lineNum = 0;
        if (jsonFormat) {
            try {
                reportProgress(dataFile, 0, 0);
                String fileText = FileUtils.readFileText(file);
                JSONArray json = new JSONArray(fileText);
                for (int i = 0; i < json.length(); i++) {
                    // In JSON mode lineNum counts array elements, so error messages point at the
                    // element number.
                    lineNum++;
                    JSONObject row = json.getJSONObject(i);
                    String query = "INSERT INTO `stores` (uuid, is_folder, parent, name) VALUES(?, ?, ?, ?)";
                    Database.database.execSQL(query, new Object[]{row.getString("uuid"),
                            CursorUtils.boolToInt(JsonUtils.getBooleanByPath(row, "is_folder")),
                            JsonUtils.getStringByPath(row, "parent"), row.getString("name")});
                }
            } catch (JSONException e) {
                String err = describeError(e.toString(), R.string.ErrorJsonParsing, fileName, lineNum);
                CursorUtils.logError(err + "\n" + e, "f609e132-ef31-11ec-8ea0-0242ac120002");
                return err;
            } catch (Exception e) {
                String err = describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, lineNum);
                CursorUtils.logError(err + "\n" + e, "3e79d06c-ef32-11ec-8ea0-0242ac120002");
                logError(e, fileName, lineNum, "11985f2a-dedb-11ed-b5ea-0242ac120002");
                return err;
            }
            // If the default store no longer exists after the import, it is cleared both in memory
            // and in the database.
            if (!AppSettings.defaultStore.isEmpty() && Database.queryString("uuid", "stores", "uuid='" +
                    CursorUtils.escapeSql(AppSettings.defaultStore) + "'").isEmpty()) {
                AppSettings.defaultStore = "";
                AppSettings.saveSettingToDb("DefaultStore", "");
            }
            return "";
        }
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                lineNum++;
                if (lineNum == 1) line = stripBom(line);
                // Blank lines are skipped, but they still count toward the line numbers shown in
                // errors.
                if (line.isEmpty()) continue;
                String[] values = CursorUtils.splitPipe(line);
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
                    // A short line aborts the whole import and keeps the file. Rows inserted
                    // before that line remain.
                    String err = describeLineError(e.toString(), R.string.ErrorTextParsing, fileName, lineNum);
                    CursorUtils.logError(e.toString(), "5a73e45c-e8a0-11e8-9f32-f2801f1b9fd1");
                    return err;
                }
                query = "INSERT INTO `stores` (uuid, is_folder, parent, name) VALUES(?, ?, ?, ?);";
                Database.database.execSQL(query, new Object[]{uuid, isFolder, parent, CursorUtils.escapeSql(name)});
            }
            br.close();
        } catch (Exception e) {
            CursorUtils.logError(e.toString(), "9d697c94-5623-11ea-8e2d-0242ac130003");
            return describeLineError(e.toString(), R.string.ErrorLoadingData, fileName, lineNum);
        }
        file.delete();
        return "";
    }

    /**
     * The result is non-empty only when findImport reports something for importFile.
     */
    public String getRecentDataWarning(String importFile) {
        if (!findImport(importFile).isEmpty()) {
            return MyApplication.getInstance().getString(R.string.NoRecentDataForImport);
        }
        return "";
    }
}
