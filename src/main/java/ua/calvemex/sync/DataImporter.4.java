package ua.calvemex.sync;

import android.view.View;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import json.JsonMapper;
import jsonstream.JsonParseException;
import jsonstream.JsonStreamReader;
import ua.calvemex.at.json_reserialize.JsonProduct;
import app.base.ProgressDialogFragment;

public class DataImporter {
    public boolean demo;

    private ArrayList<SyncTables.DataFile> loadedTables = new ArrayList<>();
    private View view;
    private boolean cancelled;
    private String dataDir;
    private boolean jsonFormat;

    private String loadPrintForms() {
        if (demo) return "";
        if (ProgressDialogFragment.isCancelled()) {
            return "";
        }

        Database.executeSql("DELETE FROM `print_forms`");

        JSONArray dataArray;
        final SyncTables.DataFile dataFile = SyncTables.DataFile.PRINT_FORMS;
        int linesProcessed = 0;
        String filename = dataFile.getFileName(true);

        // Check if file exists
        File dataFileObj = FileUtils.getExistingFile(dataDir, filename);
        if (dataFileObj == null) {
            return "";
        }

        try {
            reportProgress(dataFile, 0, 0);

            String dataString = FileUtils.readFileText(dataFileObj);
            dataArray = new JSONArray(dataString);

            for (int i = 0; i < dataArray.length(); i++) {
                linesProcessed++;

                JSONObject row = dataArray.getJSONObject(i);

                AbstractMap<String, Object> columns = new LinkedHashMap<>();
                columns.put("_id", row.getInt("id"));
                columns.put("name", AppUtils.escapeSql(row.getString("name")));
                columns.put("query", AppUtils.escapeSql(row.getString("query")));
                columns.put("html", AppUtils.escapeSql(row.getString("html")));
                columns.put("pages", AppUtils.escapeSql(row.getString("pages")));

                String sql = AppUtils.buildInsertSql("print_forms", columns, false);

                Database.database.execSQL(sql);
            }

        } catch (JSONException e) {
            String errorMsg = describeError(e.toString(), R.string.ErrorJsonParsing, filename, linesProcessed);

            AppUtils.logError(errorMsg + "\n" + e, "4dc675a7-22db-4042-9212-cc7cdb6faef1");
            return errorMsg;
        } catch (Exception e) {
            String errorMsg = describeLoadError(e.toString(), R.string.ErrorLoadingData, filename, linesProcessed);

            logError(e, filename, linesProcessed, "4012d29a-a231-457b-89eb-effde32127e9");
            return errorMsg;
        }

        return "";
    }

    private String loadProducts() {
        if (ProgressDialogFragment.isCancelled()) {
            return "";
        }

        final SyncTables.DataFile dataFile = SyncTables.DataFile.PRODUCTS;
        int linesProcessed = 0;
        String filename = dataFile.getFileName(jsonFormat);

        // Check if file exists
        File dataFileObj = FileUtils.getExistingFile(dataDir, filename);
        if (dataFileObj != null) {
            Database.executeSql("DELETE FROM `products`");
            Database.executeSql("DELETE FROM `property_values` WHERE table_name='products'");

            if (!AppSettings.getBooleanPref("bip", false)) {
                if (jsonFormat) {
                    Database.executeSql("DELETE FROM `descriptions`");
                    Database.executeSql("DELETE FROM `units`");
                    Database.executeSql("DELETE FROM `scancodes` WHERE table_name='' OR table_name='products'");
                    Database.executeSql("DELETE FROM `prices`");
                    Database.executeSql("DELETE FROM `remains`");
                    Database.executeSql("DELETE FROM `category_values` WHERE table_name='products'");

                    reportProgress(dataFile, 0, 0);
                    JsonMapper jsonMapper = new JsonMapper();
                    int recordsCount = countRecords(dataFileObj);

                    try {
                        FileInputStream is = new FileInputStream(dataFileObj);
                        JsonStreamReader jsonReader = new JsonStreamReader(new InputStreamReader(is));

                        jsonReader.begin();

                        while (jsonReader.hasNext()) {
                            linesProcessed++;

                            JsonProduct product = jsonMapper.read(jsonReader, JsonProduct.class);

                            if (!product.check_constructor) {
                                return filename + ": check_constructor is false";
                            }

                            if (linesProcessed % 50 == 0) {
                                if (ProgressDialogFragment.isCancelled()) {
                                    return "";
                                }

                                reportProgress(SyncTables.DataFile.PRODUCTS, linesProcessed, recordsCount);
                            }

                            AbstractMap<String, Object> mainColumns = new LinkedHashMap<>();
                            mainColumns.put("uuid", AppUtils.escapeSql(product.uuid));
                            mainColumns.put("code", AppUtils.escapeSql(product.code));
                            mainColumns.put("is_folder", AppUtils.boolToInt(product.is_folder));
                            mainColumns.put("parent", AppUtils.escapeSql(product.parent));
                            mainColumns.put("name", AppUtils.escapeSql(product.name));
                            mainColumns.put("name_upper", AppUtils.escapeSql(product.name.toUpperCase()));

                            if (!product.is_folder) {
                                mainColumns.put("main_unit", AppUtils.escapeSql(product.unit));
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

                            for (JsonProduct.Description row : product.descriptions) {
                                AbstractMap<String, Object> columns = new LinkedHashMap<>();
                                columns.put("uuid", AppUtils.escapeSql(row.getUuid()));
                                columns.put("product", AppUtils.escapeSql(product.uuid));
                                columns.put("name", AppUtils.escapeSql(row.getName()));
                                columns.put("rest", row.quantity);

                                sql = AppUtils.buildInsertSql("descriptions", columns, false);
                                Database.database.execSQL(sql);
                            }
                            for (JsonProduct.Unit row : product.units) {
                                AbstractMap<String, Object> columns = new LinkedHashMap<>();
                                columns.put("uuid", AppUtils.escapeSql(row.getUuid()));
                                columns.put("product", AppUtils.escapeSql(product.uuid));
                                columns.put("name", AppUtils.escapeSql(row.getName()));
                                columns.put("ratio", row.ratio);

                                sql = AppUtils.buildInsertSql("units", columns, false);
                                Database.database.execSQL(sql);
                            }
                            for (JsonProduct.Scancode row : product.scancodes) {
                                AbstractMap<String, Object> columns = new LinkedHashMap<>();
                                columns.put("table_name", "products");
                                columns.put("scancode", AppUtils.escapeSql(row.getScancode()));
                                columns.put("item", AppUtils.escapeSql(product.uuid));
                                columns.put("unit", AppUtils.escapeSql(!row.getUnit().isEmpty() ? row.getUnit() : product.unit));
                                columns.put("description", AppUtils.escapeSql(row.getDescription()));

                                sql = AppUtils.buildInsertSql("scancodes", columns, true);
                                Database.database.execSQL(sql);
                            }
                            for (JsonProduct.Price row : product.prices) {
                                AbstractMap<String, Object> columns = new LinkedHashMap<>();
                                columns.put("price_type", AppUtils.escapeSql(row.getPriceType()));
                                columns.put("product", AppUtils.escapeSql(product.uuid));
                                columns.put("description", AppUtils.escapeSql(row.getDescription()));
                                columns.put("price", row.price);

                                sql = AppUtils.buildInsertSql("prices", columns, false);
                                Database.database.execSQL(sql);
                            }
                            for (JsonProduct.Stock row : product.stock) {
                                AbstractMap<String, Object> columns = new LinkedHashMap<>();
                                columns.put("store", AppUtils.escapeSql(row.getStore()));
                                columns.put("product", AppUtils.escapeSql(product.uuid));
                                columns.put("description", AppUtils.escapeSql(row.getDescription()));
                                columns.put("quantity", row.quantity);

                                sql = AppUtils.buildInsertSql("remains", columns, false);
                                Database.database.execSQL(sql);
                            }

                            insertPropertyValues(product.properties, "products", product.uuid);
                            insertCategoryValues(product.categories, "products", product.uuid);
                        }

                        if (!loadedTables.contains(SyncTables.DataFile.PRICES)) {
                            Database.executeSql("DELETE FROM `prices_cut`");
                            Database.executeSql("INSERT INTO `prices_cut` SELECT price_type, product, MAX(price) FROM `prices` GROUP BY price_type, product");
                        }

                        if (!loadedTables.contains(SyncTables.DataFile.REMAINS)) {
                            Database.executeSql("DELETE FROM `remains_cut`");
                            Database.executeSql("INSERT INTO `remains_cut` SELECT store, product, SUM(quantity) FROM `remains` GROUP BY store, product");
                        }

                        jsonReader.endDocument();

                        jsonReader.close();
                        is.close();

                    } catch (JsonParseException e) {
                        return describeError(e.toString(), R.string.ErrorJsonParsing, filename, linesProcessed);
                    } catch (Exception e) {
                        return e.toString();
                    }

                } else {
                    try {
                        FileReader fileReader = new FileReader(dataFileObj);
                        BufferedReader reader = new BufferedReader(fileReader);
                        int recordsCount = countLines(dataFileObj);

                        // In the demo version large catalogs get some product names replaced
                        boolean demoParsing = AppSettings.Feature.isDemo() && !AppUtils.isOwnDevice() && recordsCount > 2000;

                        try {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                linesProcessed++;
                                if (linesProcessed == 1) line = stripBom(line);

                                if (linesProcessed % 50 == 0) {
                                    if (ProgressDialogFragment.isCancelled()) {
                                        return "";
                                    }

                                    reportProgress(SyncTables.DataFile.PRODUCTS, linesProcessed, recordsCount);
                                }

                                // Escape SQL special characters
                                line = AppUtils.escapeSql(line);

                                // Skip blank lines
                                if (line.isEmpty()) continue;

                                String[] lineArray = AppUtils.splitPipe(line);

                                String uuid, code, isFolder, parent, parentName, vendorCode, mainUnit, quantity, priceGroup = "";
                                try {
                                    // Check mandatory columns
                                    uuid = lineArray[0];
                                    code = lineArray[1];
                                    isFolder = lineArray[2];
                                    parent = lineArray[3];
                                    parentName = lineArray[4];
                                    vendorCode = lineArray[5];
                                    mainUnit = lineArray[6];
                                    quantity = lineArray[7];

                                    if (lineArray.length > 8) {
                                        priceGroup = lineArray[8];
                                    }
                                } catch (Exception e) {
                                    logParseError(e, filename, linesProcessed);
                                    break;
                                }

                                if (demoParsing) {
                                    if (new Random().nextInt(10) == 0) {
                                        parentName = "*" + MyApplication.getInstance().getString(R.string.DemoVersion) + "*";
                                    }
                                }

                                String sql = "REPLACE INTO `products` (uuid, code, is_folder, parent, name, name_upper"
                                        + ", article, main_unit, rest, price_group) VALUES('"
                                        + uuid + "', '" + AppUtils.escapeSql(code) + "', '" + isFolder
                                        + "', '" + parent + "', '" + AppUtils.escapeSql(parentName) + "'"
                                        + ", '" + AppUtils.escapeSql(parentName.toUpperCase())
                                        + "', '" + vendorCode + "', '" + mainUnit + "'"
                                        + ", '" + quantity + "', '" + priceGroup
                                        + "');";

                                Database.database.execSQL(sql);
                            }

                            reportProgress(SyncTables.DataFile.PRODUCTS, linesProcessed, recordsCount);
                            reader.close();

                        } catch (Exception e) {
                            logError(e, filename, linesProcessed, "11984a08-dedb-11ed-b5ea-0242ac120002");
                        }

                        dataFileObj.delete();

                    } catch (FileNotFoundException e) {
                        AppUtils.logError(e.toString(), "3cf92aaa-e89f-11e8-9f32-f2801f1b9fd1");
                    }

                }

            }
        }

        if (!AppSettings.Feature.isFeatureEnabled(AppSettings.PrefKey.STORES)) {
            Database.executeSql("DELETE FROM `stores`");
            Database.executeSql("DELETE FROM `remains`");
        }

        return "";
    }

    private String loadProhibitions() {
        if (ProgressDialogFragment.isCancelled()) {
            return "";
        }

        Database.executeSql("DELETE FROM `prohibitions`");

        JSONArray dataArray;
        final SyncTables.DataFile dataFile = SyncTables.DataFile.PROHIBITIONS;
        int linesProcessed = 0;
        String filename = dataFile.getFileName(true);

        // Check if file exists
        File dataFileObj = FileUtils.getExistingFile(dataDir, filename);
        if (dataFileObj == null) {
            return "";
        }

        try {
            reportProgress(dataFile, 0, 0);

            String dataString = FileUtils.readFileText(dataFileObj);
            dataArray = new JSONArray(dataString);

            for (int i = 0; i < dataArray.length(); i++) {
                linesProcessed++;

                JSONObject row = dataArray.getJSONObject(i);

                AbstractMap<String, Object> columns = new LinkedHashMap<>();
                columns.put("doc_type", AppUtils.escapeSql(row.getString("doc_type")));
                columns.put("object_type", AppUtils.escapeSql(row.getString("object_type")));
                columns.put("object_uuid", AppUtils.escapeSql(row.getString("object_uuid")));
                columns.put("description", AppUtils.escapeSql(row.getString("description")));

                String sql = AppUtils.buildInsertSql("prohibitions", columns, false);

                Database.database.execSQL(sql);
            }

        } catch (JSONException e) {
            String errorMsg = describeError(e.toString(), R.string.ErrorJsonParsing, filename, linesProcessed);

            AppUtils.logError(errorMsg + "\n" + e, "4600d4f4-d0e5-4078-a795-1c8509455922");
            return errorMsg;
        } catch (Exception e) {
            String errorMsg = describeLoadError(e.toString(), R.string.ErrorLoadingData, filename, linesProcessed);

            logError(e, filename, linesProcessed, "c9fb0a75-4b2a-414a-945e-bdb2cc7a47de");
            return errorMsg;
        }

        return "";
    }

}
