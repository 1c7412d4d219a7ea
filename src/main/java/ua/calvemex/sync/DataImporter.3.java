package ua.calvemex.sync;

import android.text.TextUtils;
import android.view.View;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import app.base.JsonUtils;
import app.base.ProgressDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ua.calvemex.at.json_reserialize.JsonPrice;

public class DataImporter {

    public boolean demo;
    private String dataDir;
    private boolean jsonFormat;
    private ArrayList<TrackerSync.FileType> loadedTables = new ArrayList<>();
    private final ArrayList<String> errors = new ArrayList<>();
    private View view;
    private boolean finished;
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

    private boolean downloadAll() {
        String error = importRules();
        if (!error.isEmpty()) {
            errors.add(error);
            return false;
        }

        error = importSettings();
        if (!error.isEmpty()) {
            errors.add(error);
            return false;
        }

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

        error = loadCategories();
        if (!error.isEmpty()) {
            errors.add(error);
        }

        error = loadPrintForms();
        if (!error.isEmpty()) {
            errors.add(error);
        }

        if (this.loadedTables.contains(TrackerSync.FileType.AGREEMENT_PRICEGROUPS)) {
            error = loadAgreementPricegroups(this.dataDir);
            if (!error.isEmpty()) {
                errors.add(error);
                return false;
            }
        }

        if (this.loadedTables.contains(TrackerSync.FileType.AGREEMENTS)) {
            error = loadAgreements();
            if (!error.isEmpty()) {
                errors.add(error);
                return false;
            }
        }

        if (this.loadedTables.contains(TrackerSync.FileType.PROPERTIES)) {
            error = importProperties();
            if (!error.isEmpty()) {
                errors.add(error);
                return false;
            }
        }

        if (this.loadedTables.contains(TrackerSync.FileType.PRODUCTS)) {
            error = loadProducts();
            if (!error.isEmpty()) {
                errors.add(error);
                return false;
            }
        }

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

        if (this.loadedTables.contains(TrackerSync.FileType.CLIENTS)) {
            error = importClients();
            if (!error.isEmpty()) {
                errors.add(error);
                return false;
            }
        }

        if (this.loadedTables.contains(TrackerSync.FileType.CONTRACTS)) {
            error = importContracts();
            if (!error.isEmpty()) {
                errors.add(error);
                return false;
            }
        }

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

        if (!this.jsonFormat && this.loadedTables.contains(TrackerSync.FileType.RECOMMENDED_PRODUCTS)) {
            error = loadRecommendedProducts();
            if (!error.isEmpty()) {
                errors.add(error);
            }
        }

        if (this.loadedTables.contains(TrackerSync.FileType.ADDRESSES)) {
            importAddresses();
        }

        if (this.loadedTables.contains(TrackerSync.FileType.PROPERTY_VALUES)) {
            importPropertyValues();
        }

        if (this.loadedTables.contains(TrackerSync.FileType.PRICES)) {
            error = downloadPrices();
            if (!error.isEmpty()) {
                errors.add(error);
            }
        }

        if (this.loadedTables.contains(TrackerSync.FileType.CONTRACT_PRICES)) {
            error = importContractPrices();
            if (!error.isEmpty()) {
                errors.add(error);
            }
        }

        if (this.loadedTables.contains(TrackerSync.FileType.REMAINS)) {
            error = importRemains();
            if (!error.isEmpty()) {
                errors.add(error);
            }
        }

        error = prepareDocumentImport();
        if (!error.isEmpty()) {
            errors.add(error);
            return false;
        }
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
        if (this.loadedTables.contains(TrackerSync.FileType.VISIT_PLANS)) {
            importVisitPlans();
        }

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

        if (this.loadedTables.contains(TrackerSync.FileType.REPORTS)) {
            error = importReports();
            if (!TextUtils.isEmpty(error)) {
                errors.add(error);
            }
        }
        importCommitDocs();
        updateCommitted();

        if (this.loadedTables.contains(TrackerSync.FileType.CALCULATIONS)) {
            importCalculations();
        } else if (this.scope == DownloadScope.ALL || this.scope == DownloadScope.DOCUMENTS) {
            DatabaseHelper2.executeSql("DELETE FROM `calculations`");
        }
        return true;
    }

    private String downloadPartners() {
        if (app.base.ProgressDialogFragment.isCancelled()) {
            return "";
        }
        String fileName = TrackerSync.FileType.PARTNERS.getFileName(true);
        File file = AppHelper.getExistingFile(this.dataDir, fileName);
        if (file != null) {
            DatabaseHelper2.executeSql("DELETE FROM `partners`");
            DatabaseHelper2.executeSql("DELETE FROM `agreements` WHERE partner <> ''");
            DatabaseHelper2.executeSql("DELETE FROM `partner_calculations`");
            DatabaseHelper2.executeSql("DELETE FROM `partner_discounts`");
            try {
                reportProgress(TrackerSync.FileType.PARTNERS, 0, 0);
                JSONArray jsonArray = new JSONArray(AppHelper.readFileText(file));
                for (int i = 0; i < jsonArray.length(); ++i) {
                    if (i % 50 == 0) {
                        if (app.base.ProgressDialogFragment.isCancelled()) {
                            return "";
                        }
                        reportProgress(TrackerSync.FileType.PARTNERS, i, jsonArray.length());
                    }
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String uuid = jsonObject.getString("uuid");
                    boolean isFolder = JsonUtils.getBooleanByPath(jsonObject, "is_folder");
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
                    if (!isFolder) {
                        dataSet.put("address", AppUtils.escapeSql(JsonUtils.getStringByPath(jsonObject, "address")));
                        String phone = AppUtils.escapeSql(JsonUtils.getStringByPath(jsonObject, "telephone"));
                        if (!TextUtils.isEmpty(phone)) {
                            dataSet.put("telephone", AppUtils.escapeSql(phone));
                            dataSet.put("telephone_search", phone.replaceAll("\\D+", ""));
                        }
                        dataSet.put("account", JsonUtils.getDoubleByPath(jsonObject, "account"));
                    }

                    String sql = AppUtils.buildInsertSql("partners", dataSet, true);
                    DatabaseHelper2.database.execSQL(sql);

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
                            DatabaseHelper2.database.execSQL(contractSql);
                        }
                    }

                    boolean containsAgreements = jsonObject.has("agreements");
                    if (containsAgreements) {
                        JSONArray agreementsArray = jsonObject.getJSONArray("agreements");
                        for (int j = 0; j < agreementsArray.length(); ++j) {
                            JSONObject agreement = agreementsArray.getJSONObject(j);

                            AbstractMap<String, Object> agreementDataSet = new LinkedHashMap<>();
                            agreementDataSet.put("uuid", agreement.getString("uuid"));
                            agreementDataSet.put("segment", JsonUtils.getStringByPath(agreement, "segment"));
                            agreementDataSet.put("partner", uuid);
                            agreementDataSet.put("company", agreement.getString("company"));
                            agreementDataSet.put("name", AppUtils.escapeSql(agreement.getString("name")));
                            agreementDataSet.put("price_type", JsonUtils.getStringByPath(agreement, "price_type"));
                            agreementDataSet.put("discount", JsonUtils.getDoubleByPath(agreement, "discount"));
                            agreementDataSet.put("currency", JsonUtils.getStringByPath(agreement, "currency"));

                            String agreementSql = AppUtils.buildInsertSql("agreements", agreementDataSet, false);
                            DatabaseHelper2.database.execSQL(agreementSql);
                        }
                    }

                    if (jsonObject.has("addresses")) {
                        JSONArray addressesArray = jsonObject.getJSONArray("addresses");
                        for (int j = 0; j < addressesArray.length(); ++j) {
                            JSONObject address = addressesArray.getJSONObject(j);
                            String addressUuid = address.has("uuid") ?
                                    address.getString("uuid") : UUID.randomUUID().toString();

                            AbstractMap<String, Object> addressDataSet = new LinkedHashMap<>();
                            addressDataSet.put("uuid", addressUuid);
                            addressDataSet.put("client", uuid);
                            addressDataSet.put("name", AppUtils.escapeSql(address.getString("name")));

                            String addressSql = AppUtils.buildInsertSql("addresses", addressDataSet, false);
                            DatabaseHelper2.database.execSQL(addressSql);
                        }
                    }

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
                            DatabaseHelper2.database.execSQL(recommendedSql);
                        }
                    }

                    if (jsonObject.has("discounts")) {
                        JSONArray discountsArray = jsonObject.getJSONArray("discounts");
                        for (int j = 0; j < discountsArray.length(); ++j) {
                            JSONObject discount = discountsArray.getJSONObject(j);

                            AbstractMap<String, Object> discountDataSet = new LinkedHashMap<>();
                            discountDataSet.put("partner", uuid);
                            discountDataSet.put("product", discount.getString("product"));
                            discountDataSet.put("discount", discount.getDouble("discount"));

                            String discountSql = AppUtils.buildInsertSql("partner_discounts", discountDataSet, false);
                            DatabaseHelper2.database.execSQL(discountSql);
                        }
                    }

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
                            DatabaseHelper2.database.execSQL(calculationSql);
                        }
                    }
                }
            } catch (JSONException ex) {
                logParseError(ex, fileName, 0);
            } catch (Exception ex) {
                logError(ex, fileName, 0, "11986a6a-dedb-11ed-b5ea-0242ac120002");
            }
        }
        return "";
    }

    private String downloadPrices() {
        if (ProgressDialogFragment.isCancelled()) {
            return "";
        }
        String fileName = TrackerSync.FileType.PRICES.getFileName(this.jsonFormat);
        File file = AppHelper.getExistingFile(this.dataDir, fileName);
        if (file != null) {
            DatabaseHelper2.executeSql("DELETE FROM `prices`");
            if (this.jsonFormat) {
                reportProgress(TrackerSync.FileType.PRICES, 0, 0);
                y2.e_2 jsonMapper = new y2.e_2();
                int totalCount = 0;
                int rowNumber = 0;
                try {
                    FileInputStream inputStream = new FileInputStream(file);
                    g3.a_2 jsonStreamReader = new g3.a_2(new InputStreamReader(inputStream));
                    jsonStreamReader.d();
                    // The first pass only counts the entries for the progress display
                    while (jsonStreamReader.u()) {
                        ++rowNumber;
                        jsonStreamReader.m0();
                    }
                    inputStream.close();
                    totalCount = rowNumber;
                    rowNumber = 0;

                    g3.a_2 priceReader = new g3.a_2(new InputStreamReader(new FileInputStream(file)));
                    priceReader.d();
                    while (priceReader.u()) {
                        ++rowNumber;
                        JsonPrice jsonPrice = (JsonPrice) jsonMapper.g(priceReader, JsonPrice.class);
                        if (!jsonPrice.check_constructor) {
                            errors.add(fileName + ": " + "check_constructor is false");
                            if (app.base.ProgressDialogFragment.isCancelled()) {
                                return "";
                            }
                        }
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
                        DatabaseHelper2.database.execSQL(sql);
                    }
                    priceReader.l();
                    priceReader.close();
                    inputStream.close();
                } catch (g3.d_2 ex) {
                    errors.add(this.describeError(ex.toString(), R.string.ErrorJsonParsing, fileName, rowNumber));
                    return "";
                } catch (Exception ex) {
                    errors.add(ex.toString());
                    return "";
                }
            } else {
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
                        if (line.isEmpty()) {
                            continue;
                        }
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
                            return "";
                        }
                        String priceSql = "REPLACE INTO `prices` (price_type, product, description, " +
                                "price) VALUES(?, ?, ?, ?);";
                        DatabaseHelper2.database.execSQL(priceSql,
                                new Object[]{priceType, product, description, price});
                    }
                    reportProgress(TrackerSync.FileType.PRICES, lineNumber, totalLines);
                    bufferedReader.close();
                } catch (Exception ex) {
                    logError(ex, fileName, lineNumber, "11986f38-dedb-11ed-b5ea-0242ac120002");
                }
                file.delete();
            }
        }
        DatabaseHelper2.executeSql("DELETE FROM `prices_cut`");
        DatabaseHelper2.executeSql("INSERT INTO `prices_cut` SELECT price_type, product, MAX(price) FROM `prices` GROUP BY price_type, product");
        return "";
    }

}
