package ua.calvemex.sync;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import app.base.ProgressDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.calvemex.at.json_reserialize.JsonClient;
import ua.calvemex.at.json_reserialize.JsonProduct;

public class DataImporter {

    private boolean jsonFormat;
    private String dataDir;
    private View view;
    private boolean cancelled;
    public boolean demo;

    private String importClients() {
        if (ProgressDialogFragment.isCancelled()) {
            return "";
        }
        String tableName = "clients";
        String fileName = SyncTables.DataFile.CLIENTS.getFileName(jsonFormat);
        File dataFile = FileUtils.getExistingFile(dataDir, fileName);
        if (dataFile == null) {
            return "";
        }

        int createdOnPDA = CursorUtils.exportStatusToInt(MyApplication.ExportStatus.CreatedOnPDA);
        int exportedToCenter = CursorUtils.exportStatusToInt(MyApplication.ExportStatus.ExportedToCenter);
        Database.executeSql("DELETE FROM `" + tableName + "` WHERE status <> " + createdOnPDA + " AND status <> " + exportedToCenter);

        if (jsonFormat) {
            Map<String, String> latLngMap = new HashMap<>();
            String sql = "SELECT uuid, lat_lng FROM `" + tableName + "`" +
                    " WHERE lat_lng <> '' AND status = " + exportedToCenter;
            Cursor cursor = Database.rawQuery(sql);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String uuid = CursorUtils.getCursorString(cursor, "uuid");
                        String latLng = CursorUtils.getCursorString(cursor, "lat_lng");
                        latLngMap.put(uuid, latLng);
                    }
                }
                finally {
                    cursor.close();
                }
            }
            boolean keepLatLng = !latLngMap.isEmpty();
            sql = "DELETE FROM `contracts`" +
                    " WHERE status <> " + CursorUtils.exportStatusToInt(MyApplication.ExportStatus.CreatedOnPDA) +
                    " AND status <> " + CursorUtils.exportStatusToInt(MyApplication.ExportStatus.ExportedToCenter);
            Database.executeSql(sql);
            sql = "DELETE FROM `property_values` WHERE table_name='" + tableName + "'";
            Database.executeSql(sql);
            sql = "DELETE FROM `addresses`";
            Database.executeSql(sql);
            sql = "DELETE FROM `recommended_products`";
            Database.executeSql(sql);
            sql = "DELETE FROM `client_discounts`";
            Database.executeSql(sql);
            sql = "DELETE FROM `scancodes` WHERE table_name='" + tableName + "'";
            Database.executeSql(sql);
            sql = "DELETE FROM `category_values` WHERE table_name='" + tableName + "'";
            Database.executeSql(sql);
            reportProgress(SyncTables.DataFile.CLIENTS, 0, 0);

            y2.e_2 jsonMapper = new y2.e_2();
            int index = 0;
            int total = countRecords(dataFile);
            try {
                FileInputStream stream = new FileInputStream(dataFile);
                g3.a_2 reader = new g3.a_2(new InputStreamReader(stream));
                reader.d();
                while (true) {
                    try {
                        boolean next = reader.u();
                        if (!next) {
                            break;
                        }
                        ++index;
                        JsonClient client = (JsonClient) jsonMapper.g(reader, JsonClient.class);
                        if (!client.check_constructor) {
                            return fileName + ": check_constructor is false";
                        }
                        if (index % 50 == 0) {
                            if (ProgressDialogFragment.isCancelled()) {
                                return "";
                            }
                            reportProgress(SyncTables.DataFile.CLIENTS, index, total);
                        }
                        String status = "";
                        if (!demo) {
                            status += CursorUtils.exportStatusToInt(MyApplication.ExportStatus.CreatedInCenter);
                        } else {
                            status += CursorUtils.exportStatusToInt(MyApplication.ExportStatus.DemoData);
                        }
                        String latLng = client.lat_lng;
                        // coordinates changed on the device win over the imported ones
                        if (keepLatLng) {
                            String latLngDb = latLngMap.get(client.uuid);
                            if (latLngDb != null) {
                                if (!latLngDb.equals(client.lat_lng)) {
                                    latLng = latLngDb;
                                    status = "" + CursorUtils.exportStatusToInt(MyApplication.ExportStatus.ExportedToCenter);
                                }
                            }
                        }
                        Map<String, Object> map = new LinkedHashMap<>();
                        map.put("uuid", client.uuid);
                        map.put("code", client.code);
                        map.put("is_folder", CursorUtils.boolToInt(client.is_folder));
                        map.put("parent", client.parent);
                        map.put("name", CursorUtils.escapeSql(client.name));
                        map.put("name_upper", CursorUtils.escapeSql(client.name.toUpperCase()));
                        map.put("status", status);
                        if (!client.is_folder) {
                            if (!TextUtils.isEmpty(client.address)) {
                                map.put("address", CursorUtils.escapeSql(client.address));
                            }
                            if (!TextUtils.isEmpty(client.telephone)) {
                                map.put("telephone", CursorUtils.escapeSql(client.telephone));
                                String searchTelephone = client.telephone.replaceAll("\\D+", "");
                                map.put("telephone_search", searchTelephone);
                            }
                            if (!TextUtils.isEmpty(client.partner)) {
                                map.put("partner", client.partner);
                            }
                            if (client.account != 0) {
                                map.put("account", client.account);
                            }
                            if (!client.lat_lng.isEmpty()) {
                                map.put("lat_lng", latLng);
                            }
                            if (client.text_color != 0) {
                                map.put("text_color", client.text_color);
                            }
                            if (client.background_color != 0) {
                                map.put("background_color", client.background_color);
                            }
                        }
                        String command = CursorUtils.buildInsertSql(tableName, map, true);
                        Database.database.execSQL(command);

                        String contractTableName = "contracts";
                        for (JsonClient.Contract contract : client.contracts) {
                            status = "";
                            if (demo) {
                                status += CursorUtils.exportStatusToInt(MyApplication.ExportStatus.DemoData);
                            } else {
                                status += CursorUtils.exportStatusToInt(MyApplication.ExportStatus.CreatedInCenter);
                            }
                            map = new LinkedHashMap<>();
                            map.put("uuid", contract.getUuid());
                            map.put("code", contract.getCode());
                            map.put("company", contract.getCompany());
                            map.put("client", client.uuid);
                            map.put("partner", contract.getPartner());
                            map.put("is_supplier", CursorUtils.boolToInt(contract.supplier || contract.is_supplier));
                            map.put("is_basic", CursorUtils.boolToInt(contract.is_basic));
                            map.put("name", CursorUtils.escapeSql(contract.getName()));
                            map.put("price_type", contract.getPriceType());
                            map.put("discount", contract.discount);
                            map.put("account", contract.account);
                            map.put("currency", contract.getCurrency());
                            map.put("is_calculation", contract.is_calculation);
                            map.put("status", status);
                            command = CursorUtils.buildInsertSql(contractTableName, map, true);
                            Database.database.execSQL(command);
                        }

                        String addressTableName = "addresses";
                        for (JsonClient.Address address : client.addresses) {
                            map = new LinkedHashMap<>();
                            String uuid = address.getUuid();
                            if (uuid.isEmpty()) {
                                uuid = UUID.randomUUID().toString();
                            }
                            map.put("uuid", uuid);
                            map.put("client", client.uuid);
                            map.put("name", CursorUtils.escapeSql(address.getName()));
                            command = CursorUtils.buildInsertSql(addressTableName, map, true);
                            Database.database.execSQL(command);
                        }

                        String recommendedTableName = "recommended_products";
                        for (JsonClient.RecommendedProduct product : client.recommended_products) {
                            map = new LinkedHashMap<>();
                            map.put("client", client.uuid);
                            map.put("product", product.getProduct());
                            map.put("description", product.getDescription());
                            map.put("count", product.quantity);
                            command = CursorUtils.buildInsertSql(recommendedTableName, map, false);
                            Database.database.execSQL(command);
                        }

                        String discountTableName = "client_discounts";
                        for (JsonClient.Discount discount : client.discounts) {
                            map = new LinkedHashMap<>();
                            map.put("client", client.uuid);
                            map.put("product", discount.getProduct());
                            map.put("discount", discount.discount);
                            command = CursorUtils.buildInsertSql(discountTableName, map, false);
                            Database.database.execSQL(command);
                        }
                        
                        for (JsonProduct.Scancode scancode : client.scancodes) {
                            map = new LinkedHashMap<>();
                            map.put("table_name", tableName);
                            map.put("scancode", CursorUtils.escapeSql(scancode.getScancode()));
                            map.put("item", client.uuid);
                            command = CursorUtils.buildInsertSql("scancodes", map, true);
                            Database.database.execSQL(command);
                        }
                        
                        String table = "clients";
                        insertPropertyValues(client.properties, table, client.uuid);
                        insertCategoryValues(client.categories, table, client.uuid);
                    } catch (g3.d_2 error) {
                        return describeError(error.toString(), R.string.ErrorJsonParsing, fileName, index);
                    }
                }
                reader.l();
                reader.close();
                stream.close();
            } catch (g3.d_2 error) {
                return describeError(error.toString(), R.string.ErrorJsonParsing, fileName, index);
            } catch (Exception error) {
                return error.toString();
            }
        } else {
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
                        reportProgress(SyncTables.DataFile.CLIENTS, index, count);
                    }
                    record = CursorUtils.escapeSql(record);
                    if (record.isEmpty()) {
                        continue;
                    }
                    String[] s = CursorUtils.splitPipe(record);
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
                        partner = "";
                        if (s.length > 7) {
                            partner = s[7];
                        }
                        account = "";
                        if (s.length > 8) {
                            account = s[8];
                        }
                    } catch (Exception error) {
                        logParseError(error, fileName, index);
                        break;
                    }
                    String status = "";
                    if (!demo) {
                        status += CursorUtils.exportStatusToInt(MyApplication.ExportStatus.CreatedInCenter);
                    } else {
                        status += CursorUtils.exportStatusToInt(MyApplication.ExportStatus.DemoData);
                    }
                    String command = "REPLACE INTO `" + tableName + "`" +
                            " (uuid, code, is_folder, parent, name, name_upper, address, telephone, status, partner, account)" +
                            " VALUES('" + uuid + "', '" + code + "', '" + is_folder + "', '" + parent + "', '" +
                            CursorUtils.escapeSql(name) + "', '" + CursorUtils.escapeSql(name.toUpperCase()) + "', '" +
                            CursorUtils.escapeSql(address) + "', '" + CursorUtils.escapeSql(telephone) + "', '" +
                            status + "', '" + partner + "', '" + account + "');";
                    Database.database.execSQL(command);
                }
                reportProgress(SyncTables.DataFile.CLIENTS, index, count);
                reader.close();
            } catch (Exception error) {
                logError(error, fileName, index, "119878a2-dedb-11ed-b5ea-0242ac120002");
            }
            dataFile.delete();
        }
        return "";
    }

    private void importCommitDocs() {
        if (ProgressDialogFragment.isCancelled()) {
            return;
        }
        String fileName = SyncTables.DataFile.COMMIT_DOCS.getFileName(jsonFormat);
        File dataFile = FileUtils.getExistingFile(dataDir, fileName);
        if (dataFile == null) {
            return;
        }

        String sql = "DELETE FROM `commited`";
        Database.executeSql(sql);

        if (jsonFormat) {
            int index = 0;
            try {
                reportProgress(SyncTables.DataFile.COMMIT_DOCS, 0, 0);
                String jsonString = FileUtils.readFileText(dataFile);
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    ++index;
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String uuid = jsonObject.getString("document");
                    int posting = jsonObject.getInt("posting");
                    String command = "REPLACE INTO `commited` (uuid, posting) VALUES(?, ?);";
                    Database.database.execSQL(command, new Object[]{uuid, String.valueOf(posting)});
                }
            } catch (JSONException error) {
                CursorUtils.logError(
                        describeError(error.toString(), R.string.ErrorJsonParsing, fileName, index) + "\n" + error,
                        "5d6c7560-f5db-11ec-b939-0242ac120002");
            } catch (Exception error) {
                CursorUtils.logError(error.toString(), "5d6c72d6-f5db-11ec-b939-0242ac120002");
            }
        } else {
            int index = 0;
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
                        reportProgress(SyncTables.DataFile.COMMIT_DOCS, index, count);
                    }

                    record = CursorUtils.escapeSql(record);
                    if (record.isEmpty()) {
                        continue;
                    }
                    String[] s = CursorUtils.splitPipe(record);
                    String uuid;
                    String posting = "";

                    try {
                        int s_count = 0;
                        uuid = s[s_count++];
                        if (s.length > s_count) {
                            posting = s[s_count];
                        }

                    } catch (Exception error) {
                        CursorUtils.logError(error.toString(), "a5a2ec92-8b15-11eb-8dcd-0242ac130003");
                        return;
                    }
                    String command = "REPLACE INTO `commited` (uuid, posting) VALUES('" + uuid + "', '" + posting + "');";
                    Database.database.execSQL(command);
                }
                reader.close();
            } catch (Exception error) {
                CursorUtils.logError(error.toString(), "98cd43c8-8b15-11eb-8dcd-0242ac130003");
                return;
            }
            dataFile.delete();
        }
    }
}
