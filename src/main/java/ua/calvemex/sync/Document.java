/*
 * Models a trade, cash or visit-plan document stored in a local SQLite database, with its header
 * fields and its lines, and loads, saves, copies and deletes them. A document is built through
 * create, createOfType or copyAs, filled by load from its type's table and the matching "_lines"
 * table, and keeps savedCopy as a baseline so that hasChanges can compare through equals. save
 * either inserts a new row (rowId 0) or updates the existing one with columns gathered by
 * fillValues. Each DocumentLine writes itself to the lines table through its outer document. The
 * document type picks one of three line shapes: visit-plan lines pointing at clients, cash lines
 * pointing at a base document with a sum, and product lines with count, unit, price and discount.
 * Static helpers resolve types from table names or uuids, open the document activities and purge
 * old rows.
 */
package ua.calvemex.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultLauncher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Cloneable so that copy can start from super.clone and then replace client and lines.
 * Most fields are package-private and are set directly by callers. rowId 0 marks a document that
 * has not been inserted yet, and isNew, canSave and hasChanges all depend on that.
 */
public class Document implements Cloneable {
    /**
     * Starts empty. The no-argument constructor keeps it empty, and load clears it again when the
     * row it reads has no code.
     */
    private String uuid = "";
    /**
     * The table's _id. It stays 0 until insert reads it back by uuid, and 0 is what isNew tests
     * for.
     */
    long rowId;
    /**
     * Filled by insert with the zero-padded row id. load treats an empty code as "no such
     * document".
     */
    String code = "";
    String date = "";
    String company = "";
    String store = "";
    String targetStore = "";
    Client client = new Client();
    String contract = "";
    Partner partner = new Partner();
    String agreement = "";
    /**
     * Uuid of the document this one was derived from. linkedDocuments finds children by matching
     * their base column against this document's uuid.
     */
    String baseUuid = "";
    String comment = "";
    String address = "";
    String shippingDate = "";
    /**
     * Kept in _id order by load. addProduct, addLineFrom, loadRecommended and DocumentLine.delete
     * change it in memory and write to the database at the same time.
     */
    public ArrayList<DocumentLine> lines = new ArrayList<>();
    /**
     * Rounded to two decimals by recalcSum. It is written to the header only for types where
     * hasSum is true.
     */
    double sum;
    DocumentType type;
    MyApplication.ClientStatus status;
    PostingState postingState;
    /**
     * When true, canSave refuses any document that is already stored, whatever its status.
     */
    boolean isProtected;
    /**
     * Snapshot taken by load when lines are loaded, and after insert or a successful update.
     * hasChanges compares against it for documents that are already stored.
     */
    public Document savedCopy;
    public static DocumentType defaultType;

    /**
     * Outcome of save and insert. The message is empty on success and also on the silent refusals
     * in save (nothing changed, or canSave false).
     */
    public static class Result {
        public final boolean ok;
        public final String message;

        public Result(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    /**
     * CHECK gets the CheckDocument subclass, so later casts to CheckDocument in load, equals,
     * describe and fillValues succeed. Any other type gets a fresh unsaved document with a new
     * uuid and the current date.
     */
    static Document createOfType(DocumentType type) {
        if (type == DocumentType.CHECK) {
            return new CheckDocument();
        }
        return new Document(type);
    }

    /**
     * One row of productTotals. count1 is the quantity in the compared document and count2 the
     * total over the other documents, both in base units (count times unit ratio).
     */
    public static class ProductCount {
        public String product;
        public double count1;
        public double count2;
        public ProductCount(String product, double count1, double count2) {
            this.product = product;
            this.count1 = count1;
            this.count2 = count2;
        }
    }

    /**
     * Serializable because it travels inside DocumentProperties as an Intent extra.
     */
    public static class DocumentItemRef implements Serializable {
        public DirectoryState.DirectoryType ref;
        public String label;
        public DocumentItemRef(DirectoryState.DirectoryType ref, String label) {
            this.ref = ref;
            this.label = label;
        }
    }

    /**
     * Extra handed to DocumentActivity. openEditor sets isCreate to true and fills in the base
     * document. openByUuid sets it to false and gives only the uuid and type.
     */
    public static class DocumentProperties implements Serializable {
        public boolean isCreate;
        public DocumentType type;
        public String uuid;
        public String description;
        public DocumentType baseType;
        public String baseUuid;
        public ArrayList<DocumentItemRef> items = new ArrayList<>();
    }

    // Payload of a line that refers to a client visit or to another document
    public static class LineSource {
        /**
         * Text fields default to empty strings, so a line read for another document type still
         * holds non-null values here.
         */
        String visitPurpose = "";
        String outcome = "";
        String visitDate = "";
        String latLng = "";
        /**
         * Defaults to an UNDEFINED placeholder, so link.document is non-null and isBlank, getUuid
         * and copyLine can be called on it without a check.
         */
        Document document = new Document();
        /**
         * Set only by the visit-plan branch of the cursor constructor and stays null otherwise.
         */
        Client client;
        boolean executed;
        double sum;

        /**
         * Reads different cursor columns depending on the owner's type: client and visit columns
         * for VISIT_PLAN, and table_name, base and sum for cash operations. Any other type leaves
         * all defaults in place.
         */
        LineSource(DocumentType type, Cursor cursor) {
            if (type == DocumentType.VISIT_PLAN) {
                client = new Client(AppUtils.getCursorString(cursor, "client"));
                executed = AppUtils.getCursorBoolean(cursor, "is_executed");
                visitPurpose = AppUtils.getCursorString(cursor, "visit_purpose");
                outcome = AppUtils.getCursorString(cursor, "visit_outcome");
                visitDate = AppUtils.getCursorString(cursor, "visit_date");
                latLng = AppUtils.getCursorString(cursor, "lat_lng");
            }
            else if (AppUtils.isCashOperation(type)) {
                String tableName = AppUtils.getCursorString(cursor, "table_name");
                String base = AppUtils.getCursorString(cursor, "base");
                // A known table name gives the base document its type directly, which saves the
                // uuid lookup in create. An empty name gives UNDEFINED, and the constructor then
                // skips load, so only the uuid is kept. In both cases lines are not loaded.
                if (!tableName.isEmpty()) document = Document.create(base, Document.typeByTableName(tableName), false);
                else document = Document.create(base, DocumentType.UNDEFINED, false);
                sum = AppUtils.getCursorDouble(cursor, "sum");
            }
        }

        /**
         * A null document is replaced by an empty UNDEFINED one, so code that reads link.document
         * does not have to check for null.
         */
        public LineSource(Document document, double sum) {
            this.document = document == null ? new Document() : document;
            this.sum = sum;
        }
    }

    /**
     * Non-static inner class. Each line reads and writes its outer document's type, uuid, lines,
     * agreement, client and partner, so a line belongs to exactly the document that created it.
     */
    public class DocumentLine implements Cloneable {
        String displayName;
        Product product;
        String description = "";
        String priceType = "";
        double count;
        String unit;
        String unitName = "";
        double ratio;
        double price;
        double discount;
        boolean isBox;
        LineSource link;
        long rowId;

        public Document getDocument() { return Document.this; }

        /**
         * Result of calcAmounts: unit holds the chosen price type uuid, amount the price, and
         * discountValue the discount percent.
         */
        public static class LineAmounts {
            public final String unit;
            public final double amount;
            public final double discountValue;
            LineAmounts(String unit, double amount, double discountValue) {
                this.unit = unit;
                this.amount = amount;
                this.discountValue = discountValue;
            }
        }

        /**
         * The price type falls back in order: the product's type for the agreement, then the
         * document's priceType(), then the database default. The discount falls back from the
         * product's client or partner discount to the first non-zero segment discount (only when
         * partners are enabled), and then to the document's discount(). The amount is the price
         * for the description and price type multiplied by the ratio of unitUuid.
         */
        public LineAmounts calcAmounts(Product product, String description, String unitUuid) {
            String unit = product.getPriceType(agreement);
            if (unit.isEmpty()) {
                unit = priceType();
            }
            if (unit.isEmpty()) {
                unit = Database.getDefaultPriceTypeUuid();
            }
            double discountValue = product.getDiscount(client, partner);
            // Segments are tried in the order getSegments returns them, and the loop stops at the
            // first segment whose discount is not zero.
            if (discountValue == 0 && AppSettings.usePartners) {
                for (String segmentUuid : partner.getSegments()) {
                    discountValue = Database.getSegmentDiscount(segmentUuid);
                    if (discountValue != 0) {
                        break;
                    }
                }
            }
            if (discountValue == 0) {
                discountValue = discount();
            }
            // Example: a price of 12.5 for the description and a unit ratio of 6 give an amount of
            // 75.
            double amount = product.getPriceForDescription(description, unit) * Database.getUnitRatio(unitUuid);
            return new LineAmounts(unit, amount, discountValue);
        }

        /**
         * Used by copyLine, which then sets each field itself. rowId stays 0, so the next save
         * inserts the line.
         */
        DocumentLine() {
        }
        /**
         * rowId is read in every branch. The other columns depend on the outer type and must match
         * the SELECT that load issued for that type.
         */
        DocumentLine(Cursor cursor) {
            rowId = AppUtils.getCursorLong(cursor, "_id");
            if (type == DocumentType.VISIT_PLAN) {
                link = new LineSource(type, cursor);
                // Visit-plan lines are shown by the name of the client they point at.
                displayName = link.client.name;
            } else if (usesTableLines()) {
                link = new LineSource(type, cursor);
                // A cash line whose base document is blank shows an empty name. Otherwise it shows
                // the base document's long name with the date and without the time.
                displayName = link.document.isBlank() ? "" : link.document.describe(false, true, false);
            } else {
                // Product-line columns come from the joined query in load, so unit_name and ratio
                // are the units table's values at read time.
                product = new Product(AppUtils.getCursorString(cursor, "product"));
                description = AppUtils.getCursorString(cursor, "description");
                displayName = product.getDisplayName(AppUtils.getCursorString(cursor, "description_name"));
                count = AppUtils.getCursorDouble(cursor, "count");
                unit = AppUtils.getCursorString(cursor, "unit");
                unitName = AppUtils.getCursorString(cursor, "unit_name");
                ratio = AppUtils.getCursorDouble(cursor, "ratio");
                price = AppUtils.getCursorDouble(cursor, "price");
                discount = AppUtils.getCursorDouble(cursor, "discount");
                priceType = AppUtils.getCursorString(cursor, "price_type");
                isBox = AppUtils.getCursorBoolean(cursor, "is_box");
            }
        }
        /**
         * A null or empty unit falls back to the product's main unit. With useRatio the line is
         * kept in the main unit, and count becomes the ratio of the requested unit: scanning a
         * unit with ratio 12 gives count 12 of the main unit. The local unit still holds the
         * requested unit at that point.
         */
        DocumentLine(Product product, String description, String unit, boolean isBox, boolean useRatio) {
            this.product = product;
            this.description = description;
            displayName = product.getDisplayName(Database.lookupValue(DirectoryState.DirectoryType.DESCRIPTIONS, description));
            if (unit == null || unit.isEmpty()) {
                unit = product.mainUnit;
            }
            this.unit = unit;
            count = 1;
            if (useRatio) {
                this.unit = product.mainUnit;
                count = Database.getUnitRatio(unit);
            }
            // Sets only ratio, taken from the final this.unit.
            refreshPrice();
            // Price, price type and discount are filled only for types that carry sums, and stay 0
            // or empty for the others.
            if (hasSum()) {
                LineAmounts amounts = calcAmounts(product, description, this.unit);
                priceType = amounts.unit;
                price = amounts.amount;
                discount = amounts.discountValue;
            }
            this.isBox = isBox;
            // Looked up after this.unit is final, so a line built with useRatio shows the main
            // unit's name.
            unitName = Database.lookupValue(DirectoryState.DirectoryType.UNITS, this.unit);
        }
        /**
         * Cash line pointing at a base document with an amount. Nothing else is set, and rowId 0
         * makes the first save an insert.
         */
        DocumentLine(Document document, double sumValue) {
            link = new LineSource(document, sumValue);
        }
        /**
         * Removes the line from memory first, so updateSum recalculates without it (or saves a new
         * document whole), and then deletes the row by owner uuid and _id. The result reflects
         * only that DELETE.
         */
        public boolean delete() {
            lines.remove(this);
            updateSum();
            return Database.executeSql("DELETE FROM `" + type.getTableName() + "_lines` WHERE document = " + sqlValue(uuid)
                + " AND _id IN (" + rowId + ')');
        }
        /**
         * Shallow copy: product and link are shared with the original, and the copy keeps the same
         * outer document. The null branch cannot run, because the class implements Cloneable.
         */
        @Override public Object clone() {
            try {
                return super.clone();
            }
            catch (CloneNotSupportedException e) { return null; }
        }
        /**
         * Cash lines report link.sum. Product lines take count × price minus the discount percent,
         * rounded to two places. Example: count 3, price 10 and discount 5 give 30 − 1.5 = 28.5.
         */
        public double getAmount() {
            if (usesTableLines()) return link.sum;
            return AppUtils.round(count * price - count * price * discount / 100, 2);
        }
        public boolean isReady() {
            if (type == DocumentType.VISIT_PLAN) {
                return link == null || link.client == null || link.client.hasNoUuid();
            }
            if (usesTableLines())
                return link == null || link.document == null || link.document.isBlank();
            return product == null || product.hasNoUuid();
        }
        /**
         * Doubles are compared with Double.compare. displayName, unitName and link are not
         * compared, so a change to a cash line's link does not make two lines unequal.
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DocumentLine that = (DocumentLine) o;
            return (rowId == that.rowId && Double.compare(that.count, count) == 0 && Double.compare(that.ratio, ratio) == 0 && Double.compare(that.price, price) == 0 && Double.compare(that.discount, discount) == 0 && isBox == that.isBox && Objects.equals(product, that.product) && Objects.equals(description, that.description) && Objects.equals(priceType, that.priceType) && Objects.equals(unit, that.unit));
        }
        public boolean isNew() { return rowId == 0; }
        /**
         * Refuses an UNDEFINED type, a type without lines, or an owner that canSave rejects
         * (showing the toast). The rest splits into three paths by type, and each builds a column
         * map and runs an INSERT or an UPDATE.
         */
        public boolean save() {
            if (type == null || type == DocumentType.UNDEFINED) return false;
            if (!type.hasLines()) return false;
            if (!Document.this.canSave(true)) return false;
            String table = type.getTableName() + "_lines";
            // Visit-plan lines are only updated, never inserted. Only the execution fields are
            // written, so client and purpose stay as imported.
            if (type == DocumentType.VISIT_PLAN) {
                if (isNew()) return false;
                LinkedHashMap<String, Object> values = new LinkedHashMap<>();
                values.put("is_executed", AppUtils.boolToInt(link.executed));
                values.put("visit_outcome", link.outcome);
                values.put("visit_date", link.visitDate);
                values.put("lat_lng", link.latLng);
                return Database.executeSql(AppUtils.buildUpdateSql(table, values, "_id=" + rowId));
            }
            if (usesTableLines()) {
                // The first line's base document becomes the header's baseUuid. When it differs,
                // the header is saved first, so its base column matches its lines.
                if (!lines.isEmpty() && !baseUuid.equals(lines.get(0).link.document.getUuid())) {
                    baseUuid = lines.get(0).link.document.getUuid();
                    Document.this.save();
                }
                LinkedHashMap<String, Object> values = new LinkedHashMap<>();
                // The owner column is set only on insert, so an update never moves a line to
                // another document.
                if (isNew()) values.put("document", getUuid());
                values.put("table_name", link.document.type.getTableName());
                values.put("base", link.document.getUuid());
                values.put("sum", link.sum);
                if (isNew()) {
                    boolean ok = Database.executeSql(AppUtils.buildInsertSql(table, values, false));
                    // The new _id is read back so that later saves of this line update the same
                    // row instead of inserting again.
                    if (ok) rowId = Database.getLastId(table);
                    return ok;
                }
                return Database.executeSql(AppUtils.buildUpdateSql(table, values, "_id=" + rowId));
            }
            LinkedHashMap<String, Object> values = new LinkedHashMap<>();
            if (isNew()) values.put("document", getUuid());
            values.put("product", product.getUuid());
            values.put("description", description);
            values.put("count", count);
            values.put("unit", unit);
            values.put("price", price);
            values.put("discount", discount);
            // The stored sum is the amount at save time, so it has to be saved again after count,
            // price or discount change.
            values.put("sum", getAmount());
            values.put("price_type", priceType);
            values.put("is_box", AppUtils.boolToInt(isBox));
            if (isNew()) {
                boolean ok = Database.executeSql(AppUtils.buildInsertSql(table, values, false));
                if (ok) rowId = Database.getLastId(table);
                return ok;
            }
            return Database.executeSql(AppUtils.buildUpdateSql(table, values, "_id=" + rowId));
        }
        public void refreshPrice() { ratio = Database.getUnitRatio(unit); }
        /**
         * Uses the same fields as equals, so equal lines hash alike.
         */
        @Override public int hashCode() { return Objects.hash(rowId, product, description, priceType, count, unit, ratio, price, discount, isBox); }
    }

    /**
     * Adds the raw counts without converting them by unit ratio, so lines in different units are
     * added as they stand.
     */
    public double totalCount() {
        double result = 0;
        for (DocumentLine line : lines) result += line.count;
        return result;
    }
    /**
     * Not rounded, unlike recalcSum, which rounds the same total to two places.
     */
    public double totalAmount() {
        double result = 0;
        for (DocumentLine line : lines) result += line.getAmount();
        return result;
    }
    /**
     * Read from the posting column by postingFrom: 1 is POSTED, −1 is DELETED and any other value
     * is WRITED.
     */
    enum PostingState { POSTED, WRITED, DELETED }
    /**
     * Each constant names its header table, and its lines live in the same name with "_lines"
     * appended. UNDEFINED has an empty table name and no lines, while every other type has lines.
     */
    enum DocumentType {
        UNDEFINED("", false),
        ORDER("doc_orders", true),
        SALE("doc_sales", true),
        SALE_RETURN("doc_returns", true),
        CASH("doc_cash", true),
        CASH_MINUS("doc_cashminus", true),
        PURCHASE_ORDER("doc_purchase_order", true),
        PURCHASE("doc_purchase", true),
        PURCHASE_RETURN("doc_purchasereturn", true),
        POSTING("doc_posting", true),
        TRANSFER("doc_transfer", true),
        REVISION("doc_inventory", true),
        CHECK("doc_check", true),
        VISIT_PLAN("doc_visitplans", true);

        private String tableName;
        private final boolean hasLines;

        DocumentType(String tableName, boolean hasLines) {
            this.tableName = tableName;
            this.hasLines = hasLines;
        }

        /**
         * shortName changes the result only for ORDER, SALE and CASH. UNDEFINED gives an empty
         * string.
         */
        public String getName(boolean shortName) {
            Context context = MyApplication.getInstance();
            if (this == ORDER) return context.getString(shortName ? R.string.DocOrder_short : R.string.DocOrder);
            if (this == SALE) return context.getString(shortName ? R.string.DocSale_short : R.string.DocSale);
            if (this == CASH) return context.getString(shortName ? R.string.DocCash_short : R.string.DocCash);
            if (this == SALE_RETURN) return context.getString(R.string.DocSaleReturn);
            if (this == CASH_MINUS) return context.getString(R.string.DocCashMinus);
            if (this == PURCHASE_ORDER) return context.getString(R.string.DocPurchaseOrder);
            if (this == PURCHASE) return context.getString(R.string.DocPurchase);
            if (this == PURCHASE_RETURN) return context.getString(R.string.DocPurchaseReturn);
            if (this == POSTING) return context.getString(R.string.Doc_Posting);
            if (this == TRANSFER) return context.getString(R.string.Doc_Transfer);
            if (this == REVISION) return context.getString(R.string.Inventory);
            if (this == CHECK) return context.getString(R.string.Check);
            if (this == VISIT_PLAN) return context.getString(R.string.DocVisitPlan);
            return "";
        }

        public String getTableName() { return tableName; }

        public boolean hasLines() { return hasLines; }
    }
    /**
     * Labels are read from string resources when the enum is first initialised. They are what
     * fillValues stores in payment_type, and paymentTypeOf matches them back.
     */
    enum PaymentType {
        UNDEFINED(""),
        CASH(MyApplication.getInstance().getString(R.string.tag_payment_type_cash)),
        CARD(MyApplication.getInstance().getString(R.string.tag_payment_type_card));
        String label;
        PaymentType(String label) { this.label = label; }
    }
    /**
     * A null type is resolved by typeByUuid, which queries every document table. The CHECK result
     * is a CheckDocument. loadLines is passed on to load.
     */
    static Document create(String uuid, DocumentType type, boolean loadLines) {
        if (type == null) type = typeByUuid(uuid);
        if (type == DocumentType.CHECK) return new CheckDocument(uuid, loadLines);
        return new Document(uuid, type, loadLines);
    }
    public String getUuid() { return uuid; }
    /**
     * Example: ORDER, code "00012" and date d give "doc_orders|00012|d". updateIdentities builds
     * the same format in SQL.
     */
    public static String makeIdentity(DocumentType type, String code, String formattedDate) { return type.getTableName() + '|' + code + '|' + formattedDate; }
    public static PostingState postingFrom(int value) {
        if (value == 1) return PostingState.POSTED;
        if (value == -1) return PostingState.DELETED;
        return PostingState.WRITED;
    }
    /**
     * Rebuilds identify for every row of the type's table from its own code and date. UNDEFINED is
     * skipped because it has no table.
     */
    public static void updateIdentities(DocumentType type) {
        if (type == DocumentType.UNDEFINED) return;
        Database.executeSql("UPDATE " + type.getTableName() + " SET identify='" + type.getTableName() + "' || '|' || code || '|' || date");
    }
    /**
     * Linear search over allTypes. An empty or unknown name yields UNDEFINED.
     */
    public static DocumentType typeByTableName(String tableName) {
        for (DocumentType dt : allTypes()) if (dt.getTableName().equals(tableName)) return dt;
        return DocumentType.UNDEFINED;
    }

    /**
     * Builds one SELECT per document table, joined by UNION, and each SELECT returns its own table
     * name as a literal when the uuid is found there. The first returned row decides the type. No
     * row or a null cursor leaves UNDEFINED.
     */
    public static DocumentType typeByUuid(String uuid) {
        DocumentType result = DocumentType.UNDEFINED;
        String query = "";
        for (DocumentType dt : allTypes()) {
            // The first SELECT gets no UNION prefix, so the query never starts with a dangling
            // UNION.
            if (query.isEmpty()) {
                query += "SELECT '" + dt.getTableName() + "' AS table_name FROM `" + dt.getTableName() + "` WHERE uuid=" + sqlValue(uuid);
            }
            else {
                query += "\nUNION\n";
                query += "SELECT '" + dt.getTableName() + "' AS table_name FROM `" + dt.getTableName() + "` WHERE uuid=" + sqlValue(uuid);
            }
        }
        Cursor cursor = Database.rawQuery(query);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    String tableName = AppUtils.getCursorString(cursor, "table_name");
                    result = typeByTableName(tableName);
                }
            }
            finally {
                cursor.close();
            }
        }

        return result;
    }
    /**
     * Declaration order without UNDEFINED, which gives the thirteen types that have tables. Loops
     * over allTypes therefore never touch an empty table name.
     */
    public static ArrayList<DocumentType> allTypes() {
        ArrayList<DocumentType> result = new ArrayList<>();
        for (DocumentType dt : DocumentType.values()) {
            if (dt != DocumentType.UNDEFINED) result.add(dt);
        }
        return result;
    }
    /**
     * Maps each dependent type's constant name to a display label, in the order the app state
     * lists them. A label gets a note when documents based on this one already exist for that
     * type, which costs one query per dependent type.
     */
    public static LinkedHashMap<String, String> typeLabels(Document document) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        ArrayList<DocumentType> subtypes = MyApplication.getAppState().getDependencies(document.type);
        for (int i = 0; i < subtypes.size(); i++) {
            DocumentType type = subtypes.get(i);
            String label = type.getName(false);
            if (document.type == DocumentType.CHECK && !((CheckDocument)document).isReturn) label += ' ' + MyApplication.getInstance().getString(R.string.CheckTypeReturn);
            if (!document.linkedDocuments(type).isEmpty()) label += "\n (" + MyApplication.getInstance().getString(R.string.DocumentAlreadyExists) + ')';
            result.put(type.name(), label);
        }
        return result;
    }
    /**
     * Cash operations store lines as links to base documents with sums instead of product lines.
     */
    public boolean usesTableLines() { return AppUtils.isCashOperation(type); }
    /**
     * Empty, null or unknown names give UNDEFINED instead of throwing from valueOf.
     */
    public static DocumentType parseType(String key) {
        if (TextUtils.isEmpty(key)) return DocumentType.UNDEFINED;
        try {
            return DocumentType.valueOf(key);
        } catch (Exception ignor) { return DocumentType.UNDEFINED; }
    }
    /**
     * A missing or UNDEFINED type is resolved from the uuid before opening. A warning is shown and
     * nothing opens when the uuid is empty or no table holds it.
     */
    public static void openByUuid(Context context, DocumentType type, String uuid) {
        if (TextUtils.isEmpty(uuid)) { AppUtils.showWarning("Document uuid is empty!", true); return; }
        if (type == null || type == DocumentType.UNDEFINED) type = typeByUuid(uuid);
        if (type == null || type == DocumentType.UNDEFINED) { AppUtils.showWarning("Document type isn't defined!", true); return; }
        DocumentProperties properties = new DocumentProperties();
        properties.isCreate = false;
        properties.uuid = uuid;
        properties.type = type;
        Intent intent = new Intent(context, DocumentActivity.class);
        intent.putExtra("AT.DocumentProperties", properties);
        context.startActivity(intent);
    }
    public String getPath() { return type.getTableName() + '/' + getUuid(); }
    /**
     * With a launcher the list opens in selection mode so the caller receives a result. Without
     * one it is simply started. The client filter is added only when it is not empty.
     */
    public static void openList(Context context, DocumentType type, ActivityResultLauncher<Intent> launcher, String clientUUID) {
        if (type == null || type == DocumentType.UNDEFINED) return;
        Intent intent = new Intent(context, DocsActivity.class);
        intent.putExtra("AT.DocumentType", type.name());
        if (!TextUtils.isEmpty(clientUUID)) intent.putExtra("AT.Client", clientUUID);
        if (launcher != null) {
            intent.putExtra("AT.IsSelectionMode", true);
            launcher.launch(intent);
        }
        else context.startActivity(intent);
    }
    /**
     * Runs validationError first and shows its text instead of opening, so context must be an
     * Activity here. The items are copied into a new list before they go into the extra.
     */
    public static void openEditor(Context context, DocumentType type, String title, Document doc, ArrayList<DocumentItemRef> items) {
        String validationError = Document.validationError(context);
        if (!validationError.isEmpty()) {
            AppUtils.showInfoDialog((Activity) context, validationError, null);
            return;
        }
        DocumentProperties properties = new DocumentProperties();
        properties.isCreate = true;
        properties.type = type;
        properties.description = title;
        properties.baseType = doc == null ? DocumentType.UNDEFINED : doc.type;
        properties.baseUuid = doc == null ? "" : doc.getUuid();
        properties.items = items != null ? new ArrayList<>(items) : new ArrayList<>();
        Intent intent = new Intent(context, DocumentActivity.class);
        intent.putExtra("AT.DocumentProperties", properties);
        context.startActivity(intent);
    }
    /**
     * Loads only for a defined type. A null type would reach load and fail there, which is why
     * create resolves it first.
     */
    Document(String uuid, DocumentType type, boolean loadLines) {
        this.type = type;
        this.uuid = uuid;
        if (type != DocumentType.UNDEFINED) load(loadLines);
    }
    /**
     * Empty placeholder: UNDEFINED type, empty uuid and rowId 0.
     */
    Document() {
        type = DocumentType.UNDEFINED;
    }
    /**
     * New unsaved document: random uuid, current date, created-on-device status and WRITED posting
     * state. rowId stays 0.
     */
    Document(DocumentType type) {
        this.type = type;
        uuid = UUID.randomUUID().toString();
        date = AppUtils.nowSqlFormatted(false);
        status = MyApplication.ClientStatus.CreatedOnPDA;
        postingState = PostingState.WRITED;
    }
    /**
     * Builds a derived document of another type. It copies only the header fields the new type
     * supports, and baseUuid points at the source. Product types copy the source's lines without
     * rowIds. Cash types get one line linking the source with its sum, and addLineFrom saves that
     * line at once.
     */
    Document(Document source, DocumentType otherType) {
        this.type = otherType;
        uuid = UUID.randomUUID().toString();
        date = AppUtils.nowSqlFormatted(false);
        status = MyApplication.ClientStatus.CreatedOnPDA;
        company = source.company;
        if (hasClient()) client = source.client;
        if (hasContract()) contract = source.contract;
        if (hasPartner()) { partner = source.partner; agreement = source.agreement; }
        baseUuid = source.uuid;
        if (!usesTableLines()) store = source.store;
        if (hasAddressField()) address = source.address;
        comment = source.comment;
        postingState = PostingState.WRITED;
        // copyLinesInto also recalculates sum from the copied lines.
        if (type.hasLines() && !usesTableLines()) copyLinesInto(source, this);
        if (usesTableLines()) addLineFrom(source, source.sum);
    }
    /**
     * An empty result means creation is allowed. The checks run in order: a full import today,
     * then location permission, then the clock. When a drift limit is set, the clock check's
     * answer is returned whatever it is.
     */
    static String validationError(Context context) {
        if (AppSettings.RuleSettings.ruleNoCreateDocumentWithoutImportData) {
            // The first ten characters of the stored import timestamp must equal
            // nowSqlFormatted(true). Otherwise creation is refused.
            String lastImport = AppUtils.truncate(AppSettings.getStringPref("LastestFullImportData", ""), 10);
            if (!lastImport.equals(AppUtils.nowSqlFormatted(true))) return context.getString(R.string.NoCreateDocumentWithoutImportData);
        }
        if (AppSettings.RuleSettings.ruleNoCreateDocumentWithoutGps && !AppUtils.hasLocationPermission()) return context.getString(R.string.NoCreateDocumentWithoutGps);
        if (AppSettings.getMaxTimeDriftMinutes() > 0) return AppSettings.ClockCheck.checkDeviceTime(context);
        return "";
    }
    /**
     * Reads the header row by uuid with the fixed columns plus those listed for the type, and
     * fills optional fields only when the cursor has their column. With loadLines it then replaces
     * the lines and takes a new savedCopy baseline.
     */
    public void load(boolean loadLines) {
        if (type == DocumentType.UNDEFINED) { AppUtils.showWarning("Document type not specified", false); return; }
        String additionalColumns = "";
        // Each extra column is appended with a leading comma, right after the fixed "posting"
        // column.
        for (Map.Entry<String, String> entry : Database.getDocumentColumns(type).entrySet()) {
            additionalColumns += ", " + entry.getKey().toString();
        }
        Cursor cursor = Database.rawQuery("SELECT _id, code, base, date, " +
                                                     "comment, status, is_protected, posting" + additionalColumns + " FROM `" + type.getTableName() + "` WHERE uuid=" + sqlValue(uuid));

        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    rowId = AppUtils.getCursorLong(cursor, "_id");
                    code = AppUtils.getCursorString(cursor, "code");
                    date = AppUtils.getCursorString(cursor, "date");
                    baseUuid = AppUtils.getCursorString(cursor, "base");
                    comment = AppUtils.getCursorString(cursor, "comment");
                    status = AppUtils.intToExportStatus(AppUtils.getCursorInt(cursor, "status"));
                    postingState = postingFrom(AppUtils.getCursorInt(cursor, "posting"));
                    isProtected = AppUtils.getCursorBoolean(cursor, "is_protected");
                    // getColumnIndex returns −1 for columns the type's table lacks. client and
                    // partner are reset to empty objects in that case, so values from an earlier
                    // load do not survive.
                    if (cursor.getColumnIndex("company") != -1) company = AppUtils.getCursorString(cursor, "company");
                    if (cursor.getColumnIndex("store") != -1) store = AppUtils.getCursorString(cursor, "store");
                    if (cursor.getColumnIndex("client") != -1) client = new Client(AppUtils.getCursorString(cursor, "client"));
                    else client = new Client();
                    if (cursor.getColumnIndex("contract") != -1) contract = AppUtils.getCursorString(cursor, "contract");
                    if (cursor.getColumnIndex("partner") != -1) partner = new Partner(AppUtils.getCursorString(cursor, "partner"));
                    else partner = new Partner();
                    if (cursor.getColumnIndex("agreement") != -1) agreement = AppUtils.getCursorString(cursor, "agreement");
                    if (cursor.getColumnIndex("sum") != -1) sum = AppUtils.getCursorDouble(cursor, "sum");
                    if (cursor.getColumnIndex("address") != -1) address = AppUtils.getCursorString(cursor, "address");
                    if (cursor.getColumnIndex("shipping_date") != -1) shippingDate = AppUtils.getCursorString(cursor, "shipping_date");
                    if (cursor.getColumnIndex("store2") != -1) targetStore = AppUtils.getCursorString(cursor, "store2");
                    // These columns exist only for checks. The cast holds because create and
                    // createOfType build CheckDocument for CHECK.
                    if (type == DocumentType.CHECK) {
                        ((CheckDocument) this).isReturn = AppUtils.getCursorBoolean(cursor, "is_return");
                        ((CheckDocument) this).paymentType = paymentTypeOf(AppUtils.getCursorString(cursor, "payment_type"));
                        ((CheckDocument) this).total = AppUtils.getCursorDouble(cursor, "payment_amount");
                        ((CheckDocument) this).paid = AppUtils.getCursorBoolean(cursor, "is_punched");
                        ((CheckDocument) this).copies = AppUtils.getCursorInt(cursor, "fr_shift");
                        ((CheckDocument) this).cashier = AppUtils.getCursorString(cursor, "fr_document_char_number");
                        ((CheckDocument) this).lineCount = AppUtils.getCursorInt(cursor, "fr_document_number");
                        ((CheckDocument) this).customerName = AppUtils.getCursorString(cursor, "fr_url");
                    }
                }
            }
            finally {
                cursor.close();
            }
        }
        // Without lines, load returns before the baseline, so savedCopy keeps whatever it held
        // before.
        if (!loadLines) return;
        // An empty code means no stored row was read. uuid is cleared and a baseline is taken, and
        // lines are left as they were.
        if (code.isEmpty()) {
            uuid = "";
            savedCopy = copy(false);
            savedCopy.lines = copyLines(lines, false);
            return;
        }
        // Cleared before reading, so a reload replaces the lines instead of appending duplicates.
        lines.clear();
        if (type.hasLines()) {
            String table = type.getTableName() + "_lines";
            if (type == DocumentType.VISIT_PLAN) {
                Cursor cur = Database.rawQuery("SELECT lines._id, lines.client, lines.visit_purpose, lines.visit_outcome, " +
                                                          "lines.is_executed, lines.visit_date, lines.lat_lng FROM `" + table + "` AS lines WHERE document=" + sqlValue(uuid) + " ORDER BY lines._id");
                if (cur != null) {
                    try {
                        while (cur.moveToNext()) { lines.add(new DocumentLine(cur)); }
                    }
                    finally {
                        cur.close();
                    }
                }
            }
            else if (usesTableLines()) {
                Cursor cur = Database.rawQuery("SELECT lines._id, lines.table_name, lines.base, lines.sum " +
                                                          "FROM `" + table + "` AS lines WHERE document=" + sqlValue(uuid) + " ORDER BY lines._id");
                if (cur != null) {
                    try {
                        while (cur.moveToNext()) { lines.add(new DocumentLine(cur)); }
                    }
                    finally {
                        cur.close();
                    }
                }
            }
            else {
                // LEFT JOINs keep lines whose product, description or unit has no directory row,
                // and those lines get empty names and a zero ratio from the cursor helpers.
                Cursor cur = Database.rawQuery("SELECT lines._id, products.uuid AS product, descriptions.uuid AS description, " +
                                                          "descriptions.name AS description_name, count, lines.unit, units.name AS unit_name, units.ratio, products.code, " +
                                                          "products.article, price, discount, lines.price_type, sum, lines.is_box FROM `" + table + "` AS lines LEFT JOIN `products` ON " +
                                                          "products.uuid = lines.product LEFT JOIN `descriptions` ON descriptions.uuid = lines.description LEFT JOIN `units` ON units.uuid = lines.unit " +
                                                          "WHERE document=" + sqlValue(uuid) + " ORDER BY lines._id");
                if (cur != null) {
                    try {
                        while (cur.moveToNext()) lines.add(new DocumentLine(cur));
                    }
                    finally {
                        cur.close();
                    }
                }
            }
        }
        // The baseline shares uuid and rowId with this document, and its lines are separate clones
        // that keep their rowIds.
        savedCopy = copy(false);
        savedCopy.lines = copyLines(lines, false);
    }
    /**
     * A new document always counts as changed. Otherwise equals is used, and it compares header
     * fields (plus check fields) but not lines.
     */
    public boolean hasChanges() {
        if (isNew()) return true;
        return !equals(savedCopy);
    }
    public boolean isNew() { return rowId == 0; }
    /**
     * Builds the type name, a sale or return suffix for checks, and then either a "new" marker or
     * the trimmed code. The date is added only when showDate is set, and the time only when
     * showTime is also set.
     */
    public String describe(boolean shortName, boolean showDate, boolean showTime) {
        if (type == null) return "";
        String result = type.getName(shortName);
        if (type == DocumentType.CHECK) {
            if (!((CheckDocument) this).isReturn)
                result += " " + MyApplication.getInstance().getString(R.string.CheckTypeSale);
            else
                result += " " + MyApplication.getInstance().getString(R.string.CheckTypeReturn);
        }

        if (isNew()) {
            result += " (" + MyApplication.getInstance().getString(R.string.word_new) + ')';
        }
        else {
            result += ' ' + code.trim();
            if (showDate) result += ' ' + MyApplication.getInstance().getString(R.string.document_from) + ' ' + AppUtils.convertDateFormat(date, !showTime);
        }
        return result;
    }
    /**
     * A check target needs the CheckDocument constructor so the copy is built as that subclass.
     */
    public Document copyAs(DocumentType otherType) {
        return otherType == DocumentType.CHECK ? new CheckDocument(this) : new Document(this, otherType);
    }
    /**
     * A new document can always be saved, and a protected stored one never can. The toast explains
     * the refusal only for exported or center-created statuses, and other statuses refuse
     * silently.
     */
    public boolean canSave(boolean showMessage) {
        if (isNew()) return true;
        if (isProtected) {
            if (status == MyApplication.ClientStatus.ExportedToCenter || status == MyApplication.ClientStatus.ExportedAndExistingInCenter) {
                if (showMessage) AppUtils.showInfoToast(MyApplication.getInstance().getString(R.string.ExportedDocumentCanNotBeSaved), false);
            }
            else if (status == MyApplication.ClientStatus.CreatedInCenter) {
                if (showMessage) AppUtils.showInfoToast(MyApplication.getInstance().getString(R.string.CreatedInCenterDocumentCanNotBeSaved), false);
            }
        }
        return !isProtected;
    }
    /**
     * Builds the line, scaling count by unit ratio when scanQuantityFromRatio is set. With merging
     * on, a line matching product, description, unit, price and discount gets the new count added.
     * Otherwise the line is appended. Either line is saved at once, and the header sum is then
     * updated.
     */
    public void addProduct(Product product, String description, String unit, boolean isBox) {
        if (!type.hasLines()) return;
        DocumentLine line = newLine(product, description, unit, isBox, AppSettings.scanQuantityFromRatio);
        int foundIndex = AppSettings.mergeDocumentLines ? findLineIndex(line, true, true, true) : -1;
        if (foundIndex != -1) {
            DocumentLine existing = lines.get(foundIndex);
            existing.count += line.count;
            existing.save();
        }
        else {
            lines.add(line);
            line.save();
        }
        updateSum();
    }
    /**
     * Saves the new line at once but does not update the document's sum.
     */
    public void addLineFrom(Document doc, double sumValue) {
        DocumentLine newLine = newLineFrom(doc, sumValue);
        lines.add(newLine);
        newLine.save();
    }
    /**
     * Produces "{}" unless GPS storing is enabled and a last location is known, in which case it
     * holds a location object with lat and lng. A JSONException leaves the location out.
     */
    public String buildExtraData() {
        JSONObject json = new JSONObject();
        if (AppSettings.getBooleanPref("StoreGpsInsideDocument", false)) {
            if (!AppUtils.isEmptyLatLng(GPSTracker.LocationState.lastLatLng)) {
                try {
                    JSONObject location = new JSONObject();
                    location.put("lat", GPSTracker.LocationState.lastLatLng.latitude);
                    location.put("lng", GPSTracker.LocationState.lastLatLng.longitude);
                    json.put("location", location);
                } catch (JSONException e) { }
            }
        }
        return json.toString();
    }
    /**
     * With partners enabled, the agreement decides. Otherwise the contract's price type is used,
     * then the database default, so the result is empty only if that default is empty.
     */
    public String priceType() {
        if (AppSettings.usePartners) return priceTypeFromAgreement();
        String result = "";
        if (!contract.isEmpty())
            result = Database.queryString("price_type", "contracts", "uuid = " + sqlValue(contract));
        if (result.isEmpty()) result = Database.getDefaultPriceTypeUuid();
        return result;
    }
    public String priceTypeFromAgreement() {
        String result = "";
        if (!agreement.isEmpty())
            result = Database.queryString("price_type", "agreements", "uuid = " + sqlValue(agreement));
        if (result.isEmpty()) result = Database.getDefaultPriceTypeUuid();
        return result;
    }
    /**
     * The agreement's discount wins, and the contract is asked only when that gives 0. With
     * neither set, the result is 0.
     */
    public double discount() {
        double result = 0;
        if (!agreement.isEmpty())
            result = Database.queryDouble("discount", "agreements", "uuid = " + sqlValue(agreement));
        if (result == 0 && !contract.isEmpty())
            result = Database.queryDouble("discount", "contracts", "uuid = " + sqlValue(contract));
        return result;
    }
    /**
     * Tries the contract or agreement price first, then the product's price for the agreement,
     * then the list price for the price type named by the parameter type, multiplied by ratio.
     * Example: no contract or agreement price, a list price of 4 and ratio 6 give 24.
     */
    public double priceFor(Product product, String description, String type, double ratio) {
        double result = contractPrice(product, description);
        if (result != 0) return result;
        result = product.getPrice(description, agreement);
        if (result != 0) return result;
        return product.getPriceForDescription(description, type) * ratio;
    }
    /**
     * Picks the basic contract of the client, or of the partner when there is no client.
     * is_supplier is 1 for purchase documents and 0 otherwise. The result is empty when none
     * matches.
     */
    public String defaultContract() {
        if (!hasContract()) return "";
        int coming = AppUtils.isPurchaseDocument(type) ? 1 : 0;
        if (!client.hasNoUuid())
            return Database.queryString("uuid", "contracts", "client=" + sqlValue(client.getUuid()) + " AND is_basic=1 AND is_supplier=" + coming);
        if (!partner.hasNoUuid())
            return Database.queryString("uuid", "contracts", "partner=" + sqlValue(partner.getUuid()) + " AND is_basic=1 AND is_supplier=" + coming);
        return "";
    }
    /**
     * True when the current contract belongs to the client, or failing that to the partner, with
     * the same supplier flag that defaultContract uses.
     */
    protected boolean contractMatches() {
        if (!hasContract()) return false;
        int coming = AppUtils.isPurchaseDocument(type) ? 1 : 0;
        boolean result = false;
        if (!client.hasNoUuid())
            result = !Database.queryString("uuid", "contracts", "client=" + sqlValue(client.getUuid()) + " AND uuid=" + sqlValue(contract) + " AND is_supplier=" + coming).isEmpty();
        if (!result && !partner.hasNoUuid())
            result = !Database.queryString("uuid", "contracts", "partner=" + sqlValue(partner.getUuid()) + " AND uuid=" + sqlValue(contract) + " AND is_supplier=" + coming).isEmpty();
        return result;
    }
    /**
     * super.clone copies every field shallowly, so client is cloned and lines are copied
     * separately, while partner stays shared. With generateNewUuid the clone becomes a new unsaved
     * document, and check printing fields are cleared. Its lines are rebuilt by copyLinesInto so
     * they belong to the clone, because line clones still point at this document.
     */
    public Document copy(boolean generateNewUuid) {
        try {
            Document clone = (Document) super.clone();
            clone.client = client.clone();
            clone.lines = copyLines(lines, generateNewUuid);
            if (generateNewUuid) {
                clone.rowId = 0;
                clone.setUuid(UUID.randomUUID().toString());
                clone.code = "";
                clone.status = MyApplication.ClientStatus.CreatedOnPDA;
                clone.postingState = PostingState.WRITED;
                clone.isProtected = false;
                if (type == DocumentType.CHECK) {
                    ((CheckDocument) clone).paid = false;
                    ((CheckDocument) clone).copies = 0;
                    ((CheckDocument) clone).cashier = "";
                    ((CheckDocument) clone).lineCount = 0;
                    ((CheckDocument) clone).customerName = "";
                }
                copyLinesInto(this, clone);
            }
            return clone;
        }
        catch (CloneNotSupportedException e) { return null; }
    }
    /**
     * Clones stay bound to the document that owned the source lines. resetRowId makes them insert
     * as new rows on save.
     */
    public static ArrayList<DocumentLine> copyLines(ArrayList<DocumentLine> source, boolean resetRowId) {
        ArrayList<DocumentLine> result = new ArrayList<>(source.size());
        for (DocumentLine line : source) {
            DocumentLine clone = (DocumentLine) line.clone();
            if (resetRowId) clone.rowId = 0;
            result.add(clone);
        }
        return result;
    }
    /**
     * Each line is rebuilt through target.copyLine, so its outer document is target, and target's
     * sum is then recalculated from them.
     */
    public static void copyLinesInto(Document source, Document target) {
        target.lines.clear();
        for (DocumentLine line : source.lines) target.lines.add(target.copyLine(line));
        target.recalcSum();
    }
    /**
     * Returns null for 0 because every unsaved line shares that rowId.
     */
    public DocumentLine lineById(long rowId) {
        if (rowId == 0) return null;
        for (DocumentLine line : lines) {
            if (line.rowId == rowId) return line;
        }
        return null;
    }
    /**
     * The link is recreated only when this document uses cash lines, and otherwise it stays null.
     * rowId stays 0.
     */
    public DocumentLine copyLine(DocumentLine source) {
        DocumentLine clone = new DocumentLine();
        clone.product = source.product;
        clone.description = source.description;
        clone.priceType = source.priceType;
        clone.count = source.count;
        clone.unit = source.unit;
        clone.ratio = source.ratio;
        clone.price = source.price;
        clone.discount = source.discount;
        clone.isBox = source.isBox;
        clone.displayName = source.displayName;
        clone.unitName = source.unitName;
        if (usesTableLines()) clone.link = new LineSource(source.link.document, source.link.sum);
        return clone;
    }
    /**
     * Product and description must always match. Unit, price and discount are compared only when
     * their flags are set, with exact double equality. The first match wins, and −1 means none.
     */
    public int findLineIndex(DocumentLine line, boolean checkUnit, boolean checkPrice, boolean checkDiscount) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).product.equals(line.product) && lines.get(i).description.equals(line.description)
                    && (!checkUnit || lines.get(i).unit.equals(line.unit))
                    && (!checkPrice || lines.get(i).price == line.price)
                    && (!checkDiscount || lines.get(i).discount == line.discount)) return i;
        }
        return -1;
    }
    /**
     * The has* flags below decide which header columns fillValues writes and what the
     * derived-document constructor copies. Each maps the type through AppUtils, and hasPartner
     * also requires the partners setting.
     */
    public boolean hasClient() { return AppUtils.isStockDocument(type); }
    public boolean hasCompany() { return AppUtils.isSaleOrPurchase(type); }
    public boolean hasContract() { return hasClient() || hasPartner(); }
    public boolean hasStore() { return AppUtils.isTradeDocument(type); }
    public boolean hasAddressField() { return AppUtils.isOrderOrSaleOnly(type); }
    public boolean hasShippingDate() { return AppUtils.isSaleOrOrder(type); }
    public boolean hasPartner() { return AppUtils.isOrderOrPurchaseDocument(type) && AppSettings.usePartners; }
    public boolean hasSum() { return AppUtils.isTradeDocumentWithCash(type); }
    /**
     * Deletes the lines first and the header only if that worked. Category values are deleted in
     * every case, and the result does not include that last step.
     */
    public boolean delete() {
        boolean result = true;
        if (type.hasLines())
            result = Database.executeSql("DELETE FROM `" + type.getTableName() + "_lines` WHERE document = " + sqlValue(uuid));
        if (result) result = Database.executeSql("DELETE FROM `" + type.getTableName() + "` WHERE uuid = " + sqlValue(uuid));
        Database.executeSql("DELETE FROM `category_values` WHERE object=" + sqlValue(uuid));
        return result;
    }
    public boolean hasShipping() { return AppUtils.isSaleOrOrder(type); }
    public boolean isDiscountable() { return AppUtils.canUseStores(type); }
    public boolean isSaleLike() { return AppUtils.isInventoryOperation(type); }
    public boolean isOrderLike() { return type == DocumentType.ORDER || type == DocumentType.SALE || type == DocumentType.SALE_RETURN || type == DocumentType.CHECK; }
    /**
     * && binds tighter than ||, so the cast runs only when the type is CHECK.
     */
    public boolean isSale() { return type == DocumentType.ORDER || type == DocumentType.SALE || type == DocumentType.CHECK && !((CheckDocument) this).isReturn; }
    public boolean isReturn() { return type == DocumentType.SALE_RETURN || type == DocumentType.CHECK && ((CheckDocument) this).isReturn; }
    public boolean hasHeadVisitMarker() { return hasClient(); }
    public boolean isSpecialType() { return AppUtils.isFinancialDocument(type); }
    /**
     * False for types that are not order-like, even when their lines carry discounts.
     */
    public boolean hasDiscounts() {
        if (!isOrderLike()) return false;
        for (DocumentLine line : lines) {
            if (line.discount != 0) return true;
        }
        return false;
    }
    /**
     * Instance factories, so lines are created with this document as their outer instance.
     */
    public DocumentLine newLine(Product product, String description, String unit, boolean isBox, boolean useRatio) { return new DocumentLine(product, description, unit, isBox, useRatio); }
    public DocumentLine newLineFrom(Document doc, double value) { return new DocumentLine(doc, value); }
    /**
     * Quotes and escapes the text for SQL, and a null value becomes the quoted text "null".
     */
    private static String sqlValue(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
    /**
     * Takes a new baseline after a write, so hasChanges reports false until the next edit.
     */
    private void refreshLines() {
        savedCopy = copy(false);
        savedCopy.lines = copyLines(lines, false);
    }
    /**
     * Returns 0 when the document has no contract, or with partners enabled no agreement, which is
     * then the lookup key.
     */
    public double contractPrice(Product product, String description) {
        // With partners enabled, the agreement uuid is looked up in the contract column.
        String target = AppSettings.usePartners ? agreement : contract;
        if (target.isEmpty()) return 0;
        double price = 0;
        String unit = "";
        Cursor cursor = Database.rawQuery("SELECT price_type, price FROM `contract_prices` WHERE contract = " + sqlValue(target) + " AND product = " + sqlValue(product.getUuid()) + " AND description = " + sqlValue(description));
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    unit = AppUtils.getCursorString(cursor, "price_type");
                    price = AppUtils.parseLocalizedDouble(AppUtils.getCursorString(cursor, "price"));
                }
            }
            finally {
                cursor.close();
            }
        }
        // When the exact description has no row, the row with an empty description is tried, but
        // only for a non-empty description.
        if (unit.isEmpty() && !description.isEmpty()) {
            cursor = Database.rawQuery("SELECT price_type, price FROM `contract_prices` WHERE contract = " + sqlValue(target) + " AND product = " + sqlValue(product.getUuid()) + " AND description = ''");
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        unit = AppUtils.getCursorString(cursor, "price_type");
                        price = AppUtils.parseLocalizedDouble(AppUtils.getCursorString(cursor, "price"));
                    }
                }
                finally {
                    cursor.close();
                }
            }
        }
        // A row with a price type but a zero price uses the product's list price for that type.
        if (price == 0 && !unit.isEmpty()) price = product.getPriceForDescription(description, unit);
        return price;
    }
    /**
     * Adds the recommended products of the partner or client that are not yet in the document,
     * each priced through priceFor and saved at once. The return value counts every row read,
     * including products that were already present. Ends by reloading header and lines from the
     * database.
     */
    public int loadRecommended() {
        Cursor cursor = Database.rawQuery("SELECT product, description, count FROM `recommended_products` WHERE client="
                                                        + sqlValue((AppSettings.usePartners ? partner : client).getUuid()) + " ORDER BY _id");
        String unit = priceType();
        if (unit.isEmpty()) unit = AppSettings.defaultPriceType;
        int count = 0;
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    count++;
                    DocumentLine newLine = new DocumentLine(new Product(AppUtils.getCursorString(cursor, "product")), AppUtils.getCursorString(cursor, "description"), null, false, false);
                    // All flags are off, so any existing line with the same product and
                    // description blocks the recommendation.
                    if (findLineIndex(newLine, false, false, false) == -1) {
                        newLine.count = AppUtils.getCursorDouble(cursor, "count");
                        newLine.price = priceFor(newLine.product, newLine.description, unit, newLine.ratio);
                        newLine.discount = newLine.product.getDiscount(client, partner);
                        lines.add(newLine);
                        newLine.save();
                    }
                }
            }
            finally {
                cursor.close();
            }
        }
        if (count > 0) updateSum();
        // Replaces the in-memory lines and the baseline with what is now stored.
        load(true);
        return count;
    }
    /**
     * Writes the sum only for types that have one. A new document has no row yet, so it is
     * inserted with its sum instead (recommended products on a new order).
     */
    public void updateSum() {
        if (!hasSum()) return;
        if (isNew()) { save(); return; }
        recalcSum();
        // The sum is written as Java's text form of the double, for example '38.83'. savedCopy.sum
        // follows it, so this write alone does not register as a change.
        if (Database.executeSql("UPDATE " + type.getTableName() + " SET sum='" + sum + "' WHERE _id=" + rowId))
            savedCopy.sum = sum;
    }
    /**
     * Example: line amounts 28.5 and 10.333 give 38.833, which is stored as 38.83.
     */
    public void recalcSum() {
        double value = 0;
        for (DocumentLine line : lines) value += line.getAmount();
        sum = AppUtils.round(value, 2);
    }
    /**
     * Only sales and orders have calculations. The ORDER BY clause is appended to the condition,
     * so the row with the lowest level supplies sum_final.
     */
    public double calcSum() {
        if (type != DocumentType.SALE && type != DocumentType.ORDER) return 0;
        return Database.queryDouble("sum_final", "calculations", "document_calc=" + sqlValue(uuid) + " ORDER BY level LIMIT 1");
    }
    /**
     * The contract's company comes first. The agreement's is used only when that is empty and
     * partners are enabled.
     */
    public String companyName() {
        String result = "";
        if (hasContract() && !contract.isEmpty()) result = Database.queryString("company", "contracts", "uuid = " + sqlValue(contract));
        if (result.isEmpty() && AppSettings.usePartners && !agreement.isEmpty()) result = Database.queryString("company", "agreements", "uuid = " + sqlValue(agreement));
        return result;
    }
    /**
     * True for an UNDEFINED or null type, or when no user field is filled. A store equal to the
     * default store counts as empty.
     */
    public boolean isBlank() {
        return type == null || type == DocumentType.UNDEFINED || client.hasNoUuid() && contract.isEmpty() && partner.hasNoUuid() && agreement.isEmpty() && (store.isEmpty() || store.equals(AppSettings.defaultStore)) &&
                   comment.isEmpty() && sum == 0 && address.isEmpty() && shippingDate.isEmpty() && lines.isEmpty();
    }
    /**
     * Splits "table|code|date" into the short type name, the code and the date. Any exception,
     * such as fewer than three parts, gives an empty string.
     */
    public static String describeIdentity(String identity) {
        try {
            String[] parts = AppUtils.splitPipe(identity);
            DocumentType type = typeByTableName(parts[0]);
            return type.getName(true) + ' ' + parts[1] + ' ' + MyApplication.getInstance().getString(R.string.document_from) + ' ' + AppUtils.convertDateFormat(parts[2], false);
        }
        catch (Exception ignor) { return ""; }
    }
    /**
     * Header rows go first. Lines and category values are deleted only when that succeeded and the
     * type has lines. An empty list does nothing.
     */
    public static void deleteByUuids(DocumentType type, ArrayList uuids) {
        if (uuids.isEmpty()) return;
        if (Database.executeSql("DELETE FROM `" + type.getTableName() + "` WHERE uuid IN (" + AppUtils.joinQuoted(uuids) + ')') && type.hasLines()) {
            Database.executeSql("DELETE FROM `" + type.getTableName() + "_lines` WHERE document IN (" + AppUtils.joinQuoted(uuids) + ')');
            Database.executeSql("DELETE FROM `category_values` WHERE object IN (" + AppUtils.joinQuoted(uuids) + ')');
        }
    }
    /**
     * For each type, collects documents older than days that were not created on this device and
     * deletes them with deleteByUuids. Zero or negative days do nothing. Example: 30 keeps the
     * last thirty days.
     */
    public static void deleteOlderThan(int days) {
        if (days <= 0) return;
        for (DocumentType type : Document.allTypes()) {
            ArrayList documentUuids = new ArrayList<>();
            Cursor cursor = Database.rawQuery("SELECT uuid FROM `" + type.getTableName() + "` WHERE `date` < date('now', '-" + days + " day') " +
                                                         "AND status <> " + AppUtils.exportStatusToInt(MyApplication.ClientStatus.CreatedOnPDA));
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) documentUuids.add(AppUtils.getCursorString(cursor, "uuid"));
                }
                finally {
                    cursor.close();
                }
            }
            deleteByUuids(type, documentUuids);
        }
    }
    /**
     * Compares quantities of the parameter savedCopy against the documents listed, reading their
     * lines from type's table. Only documents whose type has lines are included. A new document or
     * a null type gives an empty list.
     */
    public ArrayList<ProductCount> productTotals(Document savedCopy, ArrayList<Document> documents, DocumentType type) {
        ArrayList<ProductCount> result = new ArrayList<>();
        if (savedCopy.isNew() || type == null) return result;
        ArrayList<String> uuids = new ArrayList<>();
        for (Document doc : documents) {
            if (doc.type.hasLines()) uuids.add(doc.getUuid());
        }
        if (uuids.isEmpty()) return result;
        // UNION ALL keeps equal rows apart so they are all summed. Example: 2 of a unit with ratio
        // 6 in the document give count1 12, and lines of 5 and 7 in other documents give count2
        // 12.
        String sql = "SELECT product,\n" +
            "       SUM(count1) AS count1,\n" +
            "       SUM(count2) AS count2\n" +
            "FROM\n" +
            "  (SELECT doc1_lines.product,\n" +
            "          doc1_lines.count * units.ratio AS count1,\n" +
            "          0 AS count2\n" +
            "   FROM " + savedCopy.type.getTableName() + "_lines AS doc1_lines\n" +
            "   LEFT JOIN units ON units.uuid = doc1_lines.unit\n" +
            "   WHERE doc1_lines.document = " + sqlValue(savedCopy.getUuid()) + "\n" +
            "   UNION ALL SELECT doc2_lines.product,\n" +
            "                0,\n" +
            "                doc2_lines.count * units.ratio\n" +
            "   FROM " + type.getTableName() + "_lines AS doc2_lines\n" +
            "   LEFT JOIN units ON units.uuid = doc2_lines.unit\n" +
            "   WHERE doc2_lines.document IN (" + AppUtils.joinQuoted(uuids) + "))\n" +
            "GROUP BY product\n";
        Cursor cursor = Database.rawQuery(sql);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String product = AppUtils.getCursorString(cursor, "product");
                    double count1 = AppUtils.getCursorDouble(cursor, "count1");
                    double count2 = AppUtils.getCursorDouble(cursor, "count2");
                    result.add(new ProductCount(product, count1, count2));
                }
            }
            finally {
                cursor.close();
            }
        }
        return result;
    }
    /**
     * The contract is kept only if it matches the new client, and otherwise the default contract
     * replaces it. The company is then derived from the contract or agreement.
     */
    public void setClient(String clientUuid) {
        client = new Client(clientUuid);
        if (contract.isEmpty() || !contractMatches()) contract = defaultContract();
        company = companyName();
    }
    /**
     * A null type means every dependent type of this document. Returns the documents whose base is
     * this uuid, ordered by date. Each one is created without lines and with its type resolved by
     * one more query. An empty uuid gives a warning and an empty list.
     */
    public ArrayList<Document> linkedDocuments(DocumentType linkedType) {
        ArrayList<Document> result = new ArrayList<>();
        ArrayList<DocumentType> subtypes = new ArrayList<>();
        if (linkedType == null) subtypes = MyApplication.getAppState().getDependencies(type);
        else subtypes.add(linkedType);
        if (subtypes.isEmpty()) return result;
        if (uuid.isEmpty()) {
            AppUtils.showWarning(MyApplication.getInstance().getString(R.string.ErrorGetDocumentByUuid), true);
            return result;
        }
        String query = "";
        for (DocumentType dt : subtypes) {
            if (!query.isEmpty()) query += "\nUNION\n";
            query += "SELECT uuid, date FROM `" + dt.getTableName() + "` WHERE base=" + sqlValue(uuid);
        }
        Cursor cursor = Database.rawQuery(query + " ORDER BY date");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) result.add(create(AppUtils.getCursorString(cursor, "uuid"), null, false));
            }
            finally {
                cursor.close();
            }
        }
        return result;
    }
    /**
     * Each line is saved at once, while the new sum is recalculated only in memory and not written
     * to the header.
     */
    public void setAllDiscounts(double discountValue) {
        for (DocumentLine line : lines) {
            line.discount = discountValue;
            line.save();
        }
        recalcSum();
    }
    /**
     * Adds the type-specific columns to the given map and returns that same map. Both insert and
     * the update in save use it.
     */
    public LinkedHashMap<String, Object> fillValues(LinkedHashMap<String, Object> valuesMap) {
        if (hasSum()) valuesMap.put("sum", sum);
        if (hasCompany()) valuesMap.put("company", companyName());
        if (hasStore()) valuesMap.put("store", store);
        if (type == DocumentType.TRANSFER) valuesMap.put("store2", targetStore);
        if (hasClient()) valuesMap.put("client", client.getUuid());
        if (hasContract()) valuesMap.put("contract", contract);
        if (hasPartner()) {
            valuesMap.put("partner", partner.getUuid());
            valuesMap.put("agreement", agreement);
        }
        if (hasAddress()) valuesMap.put("address", AppUtils.escapeSql(address));
        if (hasShipping()) valuesMap.put("shipping_date", shippingDate);
        if (type == DocumentType.CHECK) {
            CheckDocument checkDocument = (CheckDocument) this;
            valuesMap.put("is_return", AppUtils.boolToInt(checkDocument.isReturn));
            valuesMap.put("payment_type", checkDocument.paymentType.label);
            valuesMap.put("payment_amount", checkDocument.total);
            valuesMap.put("is_punched", AppUtils.boolToInt(checkDocument.paid));
            valuesMap.put("fr_document_char_number", checkDocument.cashier);
            valuesMap.put("fr_document_number", checkDocument.lineCount);
            valuesMap.put("fr_shift", checkDocument.copies);
            valuesMap.put("fr_url", checkDocument.customerName);
        }
        return valuesMap;
    }
    /**
     * Matches by label, so an empty label gives UNDEFINED, and so does any value that matches
     * none.
     */
    public Document.PaymentType paymentTypeOf(String value) {
        for (Document.PaymentType paymentType : Document.PaymentType.values()) if (paymentType.label.equals(value)) return paymentType;
        return Document.PaymentType.UNDEFINED;
    }
    /**
     * The date comes from the database clock. A missing uuid is generated. After the header insert
     * succeeds, code, identify and a GPS point are set, and then every line is inserted. A failed
     * line save does not change the result.
     */
    private Result insert() {
        if (type == DocumentType.UNDEFINED) {
            return new Result(false, "Document type is not defined");
        }
        if (uuid.isEmpty()) uuid = UUID.randomUUID().toString();
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("date", "#datetime('now', 'localtime')");
        values.put("uuid", uuid);
        values.put("base", baseUuid);
        values.put("comment", AppUtils.escapeSql(comment));
        if (AppSettings.getBooleanPref("StoreGpsInsideDocument", false)) values.put("extra_data", buildExtraData());
        LinkedHashMap<String, Object> removeColumns = fillValues(values);
        if (Database.executeSql(AppUtils.buildInsertSql(type.getTableName(), removeColumns, false))) {
            // rowId is read back by uuid. The code is the id padded to 5 digits, for example
            // "00012", and identify is rebuilt from the stored date.
            code = String.format("%05d", rowId = Database.queryLong("_id", type.getTableName(), "uuid=" + sqlValue(uuid)));
            Database.executeSql("UPDATE " + type.getTableName() + " SET code=" + sqlValue(code) + ", identify=" + sqlValue(type.getTableName() + '|' + code + '|') + " || date WHERE uuid=" + sqlValue(uuid));
            if (AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.GPS)) {
                GPSTracker.saveDocumentPoint(this, GPSTracker.TrackingMode.FOREGROUND);
            }
        }
        else return new Result(false, MyApplication.getInstance().getString(R.string.ErrorWriteToDB));
        // rowId is set by now, so each line's canSave check sees a stored document.
        for (DocumentLine line : lines) {
            line.save();
        }
        refreshLines();
        return new Result(true, "");
    }
    public void setUuid(String uuidValue) { uuid = uuidValue; }
    /**
     * Compares header fields, plus check fields for checks, but not lines, which is why hasChanges
     * only sees header edits.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        boolean baseEquals = (rowId == ((Document) object).rowId && Double.compare(((Document) object).sum, sum) == 0 && Objects.equals(uuid, ((Document) object).uuid) && Objects.equals(
            code, ((Document) object).code) && Objects.equals(date, ((Document) object).date) && Objects.equals(company, ((Document) object).company) && Objects.equals(store, ((Document) object).store)
                                 && Objects.equals(targetStore, ((Document) object).targetStore) && Objects.equals(client, ((Document) object).client) && Objects.equals(contract,
            ((Document) object).contract) && Objects.equals(partner, ((Document) object).partner) && Objects.equals(agreement, ((Document) object).agreement) && Objects.equals(baseUuid,
            ((Document) object).baseUuid) && Objects.equals(comment, ((Document) object).comment) && Objects.equals(address, ((Document) object).address) && Objects.equals(shippingDate, ((Document) object).shippingDate)
                                 && status == ((Document) object).status && type == ((Document) object).type && postingState == ((Document) object).postingState);
        if (baseEquals && type == DocumentType.CHECK) {
            CheckDocument checkDoc = (CheckDocument) this;
            CheckDocument otherDoc = (CheckDocument) object;
            return (Objects.equals(checkDoc.paymentType, otherDoc.paymentType)
                        && Double.compare(checkDoc.total, otherDoc.total) == 0
                        && checkDoc.paid == otherDoc.paid && checkDoc.isReturn == otherDoc.isReturn && Integer.valueOf(checkDoc.copies).equals(Integer.valueOf(otherDoc.copies))
                        && Objects.equals(checkDoc.cashier, otherDoc.cashier)
                        && Integer.valueOf(checkDoc.lineCount).equals(Integer.valueOf(otherDoc.lineCount))
                        && Objects.equals(checkDoc.customerName, otherDoc.customerName));
        }
        return baseEquals;
    }
    @Override
    public int hashCode() {
        return Objects.hash(rowId, uuid, code, date, company, store, targetStore, client, contract, partner, agreement, baseUuid, sum, comment, address, shippingDate, status, type, postingState,
                            lines);
    }
    public boolean hasAddress() { return AppUtils.isOrderOrSaleOnly(type); }
    /**
     * Order matters. An UNDEFINED type fails, an unsavable or unchanged document fails silently,
     * and then the prohibition and cash rules are checked. After that, contract or agreement is
     * cleared when its owner is missing, a cash line may be added, sum is recalculated, and the
     * document is inserted or updated.
     */
    public Result save() {
        if (type == DocumentType.UNDEFINED) return new Result(false, "Document type is not defined");
        if (canSave(false) && hasChanges()) {
            ReferenceDataCache.ProhibitionResult prohibition = MyApplication.getAppState().checkProhibition(Document.this);
            // The document is rejected when prohibition.allowed is false, with its description as
            // the message.
            if (!prohibition.allowed) {
                return new Result(false, prohibition.description);
            }
            // A cash document with no base is refused under this rule unless multi-line cash
            // documents are allowed.
            if (AppSettings.RuleSettings.ruleNoMoneyWithoutDocument && baseUuid.isEmpty() && usesTableLines()) {
                if (!AppSettings.isMultilineCashDocument()) {
                    return new Result(false, MyApplication.getInstance().getString(R.string.NoMoneyWithoutDocument));
                }
            }
            if (client.hasNoUuid()) contract = "";
            if (partner.hasNoUuid()) agreement = "";
            // A cash document with a sum but no lines gets a line pointing at its base with that
            // sum, so recalcSum does not drop it to 0. Example: sum 150 gives one line of 150 and
            // a recalculated sum of 150.
            if (usesTableLines() && sum > 0 && lines.isEmpty()) addLineFrom(Document.create(baseUuid, null, false), sum);
            recalcSum();
            if (isNew()) return insert();
            LinkedHashMap<String, Object> values = new LinkedHashMap<>();
            // identify is rebuilt from the current code and date, so it follows any date edit.
            values.put("identify", makeIdentity(type, code, date));
            values.put("date", date);
            values.put("base", baseUuid);
            values.put("comment", AppUtils.escapeSql(comment));
            values.put("status", AppUtils.exportStatusToInt(status));
            LinkedHashMap<String, Object> removeValues = fillValues(values);
            // A failed update shows a warning and keeps the baseline, so the changes are written by
            // the next save.
            if (!Database.executeSql(AppUtils.buildUpdateSql(type.getTableName(), removeValues, "uuid = " + sqlValue(uuid)))) {
                AppUtils.showWarning(MyApplication.getInstance().getString(R.string.ErrorWriteToDB), true);
                return new Result(false, "");
            }
            refreshLines();
            return new Result(true, "");
        }
        return new Result(false, "");
    }
}
