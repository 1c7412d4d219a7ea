/*
 * Opens one SQLite database per alias and keeps its connection in the static database field, which
 * every static helper here reads through rawQuery or executeSql. The constructor opens the
 * database through SQLiteOpenHelper. That call runs onCreate on a new file, or onUpgrade when the
 * stored version is older. The constructor then reads the demo flag, upgrades the schema and loads
 * settings and app state. onCreate builds the whole schema through createTables, using
 * createDocumentTable, getDocumentColumns and createIndex. The query helpers build SQL text, read
 * only the first row and fall back to 0 or an empty string. If the constructor has not yet opened
 * a connection, rawQuery returns null and every helper returns its fallback value.
 */
package ua.calvemex.sync;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Through BaseColumns, _ID ("_id") is the primary key column name used throughout the schema.
 */
@SuppressLint({"NewApi", "DefaultLocale"})
public class Database extends SQLiteOpenHelper implements BaseColumns {
    // The shared connection. It stays null until the constructor opens the database or onCreate
    // sets it. rawQuery and executeSql return their failure values while it is null.
    static SQLiteDatabase database;
    // Used in the shown code only to name the file in the access error message.
    static String databaseName = "";
    // Cached demo flag, set from the info table each time the constructor opens a database.
    private static boolean demoMode;

    public Database(String alias) {
        // The file is alias + ".db" at schema version 17. getWritableDatabase below triggers
        // onCreate or onUpgrade as needed before it returns.
        super(MyApplication.getInstance(), alias + ".db", null, 17);
        databaseName = TrackingDatabase.getDatabaseFileName(alias);
        // If opening fails, the error is logged and the constructor returns. The demo flag, the
        // schema upgrade and all settings loads are skipped, and database keeps whatever value it
        // had before.
        try {
            database = getWritableDatabase();
        } catch (Exception e) {
            MyApplication.addLogMessage(MyApplication.getInstance().getString(R.string.ErrorAccessDatabase) + " '. " +  databaseName + "'\n" + e);
            AppUtils.logError(e.toString(), "b0a63248-e8a1-11e8-9f32-f2801f1b9fd1");
            return;
        }

        // Demo mode is on only when info holds the row property 'isDemo' with value '1'. This goes
        // through queryLong, so it relies on database being assigned just above.
        isDemoMode(Database.queryLong("COUNT(*)", "info", "`property`='isDemo' AND `value`='1'") > 0);

        // Settings and app state are loaded only after this upgrade, so they read the upgraded
        // schema.
        SchemaUpdater.upgrade(database);

        AppSettings.loadDefaultPriceAndStore();
        AppSettings.ExchangeSettings.load();
        AppSettings.loadRules();
        MyApplication.getAppState().loadAll();
    }

    // Lists tables in a fixed order: directory tables (skipping UNDEFINED and empty keys), then
    // each document table followed by its _lines table when the type has lines, then prices,
    // scancodes and calculations. When system is true it also adds the bookkeeping tables
    // commited, imports and info. isDatabaseEmpty passes false so those are not counted.
    public static ArrayList<String> getTableNames(boolean system) {
        ArrayList<String> tableNames = new ArrayList<>();
        for (DirectoryState.DirectoryType dt : DirectoryState.DirectoryType.values()) {
            if (dt != DirectoryState.DirectoryType.UNDEFINED) {
                String tableName = dt.getKey();
                if (!tableName.isEmpty())
                    tableNames.add(tableName);
            }
        }
        for (Document.DocumentType dt : Document.allTypes()) {
            String tableName = dt.getTableName();
            tableNames.add(tableName);
            if (dt.hasLines())
                tableNames.add(tableName + "_lines");
        }
        tableNames.add("prices");
        tableNames.add("scancodes");
        tableNames.add("calculations");
        if (system) {
            tableNames.add("commited");
            tableNames.add("imports");
            tableNames.add("info");
        }
        return tableNames;
    }

    // field is used both as the SELECT expression and as the column name read back. For example,
    // "COUNT(*)" works because SQLite names that result column by its expression text. condition
    // is inserted as raw SQL, so callers escape values themselves, as the ones here do with
    // DatabaseUtils.sqlEscapeString. Returns 0 when there is no row, no connection or the query
    // fails.
    public static long queryLong(String field, String tableName, String condition) {
        long result = 0;
        String sql = "SELECT " + field + " FROM `" + tableName + "`" + (condition.isEmpty() ? "" : " WHERE " + condition);
        Cursor cursor = rawQuery(sql);
        if (cursor != null) {
            try {
                // The loop body runs at most once, so only the first row counts. With no ORDER BY,
                // which row that is depends on SQLite.
                while (cursor.moveToNext()) {
                    result = AppUtils.getCursorLong(cursor, field);
                    break;
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    // A null or empty uuid gives "" without consulting the name cache.
    public static String lookupValue(DirectoryState.DirectoryType type, String uuid) {
        return TextUtils.isEmpty(uuid) ? "" : ReferenceDataCache.NameCache.getName(type.getKey(), uuid);
    }

    // Returns 0 when the unit uuid has no row, because queryDouble falls back to 0.
    public static double getUnitRatio(String unitUuid) {
        return queryDouble("ratio", "units", "uuid = " + DatabaseUtils.sqlEscapeString(unitUuid));
    }

    // Unlike queryLong, an empty tableName drops the FROM clause, so an expression can be selected
    // on its own. Returns "" when there is no row or the query fails.
    public static String queryString(String field, String tableName, String condition) {
        String result = "";
        String sql = "SELECT " + field + (tableName.isEmpty() ? "" : " FROM `" + tableName + "`") + (condition.isEmpty() ? "" : " WHERE " + condition);
        Cursor cursor = Database.rawQuery(sql);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result = AppUtils.getCursorString(cursor, field);
                    break;
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    // Common leading columns of directory tables. Folders and items share one table and are told
    // apart by is_folder, which defaults to 0 (an item), and they are linked through parent.
    public static String getBaseColumnsDefinition() {
        return _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, code TEXT, is_folder INTEGER NOT NULL DEFAULT 0, parent TEXT, name TEXT";
    }

    // The condition becomes text such as "_id=5" because _ID is a String, so the char '=' is
    // appended as text. Returns "" when no row has that id.
    public static String getUuidById(long id, DirectoryState.DirectoryType dirType) {
        return queryString("uuid", dirType.getKey(), _ID + '=' + id);
    }

    public static boolean hasColumn(String tableName, String columnName) {
        String sql = "SELECT COUNT(*) AS count FROM pragma_table_info(" + DatabaseUtils.sqlEscapeString(tableName) + ") WHERE name=" + DatabaseUtils.sqlEscapeString(columnName);

        long columnCount = 0;
        Cursor cursor = Database.rawQuery(sql);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    columnCount = AppUtils.getCursorLong(cursor, "count");
                    break;
                }
            } finally {
                cursor.close();
            }
        }


        return columnCount > 0;
    }

    public static boolean isDemoMode() {
        return demoMode;
    }

    // Only data tables are checked (system = false), and the loop stops at the first table with a
    // row. A failed count also yields 0, so unreadable tables are treated as empty.
    public static boolean isDatabaseEmpty() {
        for (String tableName : Database.getTableNames(false)) {
            if (Database.queryLong("COUNT(*)", tableName, "") > 0) {
                return false;
            }
        }
        return true;
    }

    // Reads the _id of the first address whose client matches either uuid. Any match counts,
    // because AUTOINCREMENT ids start at 1. Both c and p are dereferenced, so neither may be null.
    public static boolean hasAddresses(Client c, Partner p) {
        return Database.queryLong(_ID, "addresses","client=" + DatabaseUtils.sqlEscapeString(c.getUuid()) + " OR client=" + DatabaseUtils.sqlEscapeString(p.getUuid())) != 0;
    }

    // Counts category_values rows for this object in any table_name.
    public static boolean hasCategoryValue(String client) {
        return Database.queryLong("COUNT(*)", "category_values", "object=" + DatabaseUtils.sqlEscapeString(client)) > 0;
    }

    // sqlite_master lists indexes, views and triggers too, so any schema object with this name
    // makes the result true.
    public static boolean tableExists(String tableName) {
        return Database.queryLong("COUNT(name)", "sqlite_master", "name=" + DatabaseUtils.sqlEscapeString(tableName)) > 0;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A connection that is already open is kept. Tables are always created through db, the
        // database being created.
        if (Database.database == null) {
            Database.database = db;
        }
        // createTables gets an empty alias here, so the info row 'alias' is written with an empty
        // value until saveAlias is called again.
        createTables(db, "");
    }

    // Only demo databases are changed here: every table is dropped and the schema rebuilt empty.
    // Other databases pass through this method unchanged. Errors are logged and not rethrown, so
    // opening carries on.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            Cursor res;

            res = db.rawQuery("SELECT * FROM `info` WHERE `property`='isDemo' AND `value`='1'", null);
            if (res != null) {
                try {
                    // A demo database is recreated from scratch
                    if (res.getCount() > 0) {
                        // Lists every table. android_metadata and sqlite_sequence are skipped
                        // below because they belong to Android and SQLite rather than to this
                        // schema.
                        res = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
                        while (res.moveToNext()) {
                            String tn = res.getString(0);
                            if (tn.equals("android_metadata")) continue;
                            if (tn.equals("sqlite_sequence")) continue;
                            db.execSQL("DROP TABLE IF EXISTS " + tn);
                        }
                        // onCreate recreates all tables, including an empty info table, so the
                        // demo flag has to be written again afterwards.
                        onCreate(db);
                        // REPLACE works as an upsert because info.property has a unique index.
                        db.execSQL("REPLACE INTO `info` (`property`, `value`) VALUES('isDemo', '1')");
                    }
                } finally {
                    res.close();
                }
            }

        } catch (Exception e) {
            AppUtils.logError(e.toString(), "39e0f1f6-59ec-465e-989c-ea4d8408d858");
        }
    }

    /**
     * Save current alias into database
     */
    public static void saveAlias(SQLiteDatabase database, String alias) {
        // The alias is bound as a parameter. The unique index on info.property keeps a single
        // 'alias' row, which is replaced on each call.
        database.execSQL("REPLACE INTO info (`property`, `value`) VALUES('alias', ?)", new Object[]{alias});
    }

    // Only sets the cached flag; nothing is written to the info table.
    public static void isDemoMode(boolean flag) {
        demoMode = flag;
    }

    // Creates the full schema in one pass, each table followed by its indexes. The CREATE TABLE
    // statements have no IF NOT EXISTS, so the database must not already hold these tables. The
    // first failure stops all later statements. It is logged and reported, statements already run
    // are not undone here, and the exception is not passed on.
    public static void createTables(SQLiteDatabase database, String alias) {
        try {

            database.execSQL("CREATE TABLE `settings` (`key` TEXT, `value` TEXT);");
            createIndex(database, "settings", "key", true);

            database.execSQL("CREATE TABLE `companies` (" + getBaseColumnsDefinition() + ");");
            createIndex(database, "companies", "uuid", true);

            database.execSQL("CREATE TABLE `clients` (" + getBaseColumnsDefinition() + ", name_upper TEXT, address TEXT, telephone TEXT, telephone_search TEXT, account DOUBLE NOT NULL DEFAULT 0, `status` INTEGER NOT NULL DEFAULT 0, `partner` TEXT NOT NULL DEFAULT '', `lat_lng` TEXT NOT NULL DEFAULT '', `text_color` INTEGER NOT NULL DEFAULT 0, `background_color` INTEGER NOT NULL DEFAULT 0);");
            createIndex(database, "clients", "uuid", true);
            createIndex(database, "clients", "parent", false);

            database.execSQL("CREATE TABLE `contracts` (" + getBaseColumnsDefinition() + ", company TEXT, client TEXT, partner TEXT, is_supplier INTEGER NOT NULL DEFAULT 0, is_basic INTEGER NOT NULL DEFAULT 0, price_type TEXT NOT NULL DEFAULT '', discount DOUBLE NOT NULL DEFAULT 0, account DOUBLE NOT NULL DEFAULT 0, status INTEGER NOT NULL DEFAULT 0, `currency` TEXT NOT NULL DEFAULT '', is_calculation INTEGER NOT NULL DEFAULT 0);");
            createIndex(database, "contracts", "uuid", true);

            database.execSQL("CREATE TABLE `products` (" + getBaseColumnsDefinition() + ", name_upper TEXT, article TEXT, main_unit TEXT, rest DOUBLE NOT NULL DEFAULT 0, price_group TEXT NOT NULL DEFAULT '', `text_color` INTEGER NOT NULL DEFAULT 0, `background_color` INTEGER NOT NULL DEFAULT 0);");
            createIndex(database, "products", "uuid", true);
            createIndex(database, "products", "parent", false);

            database.execSQL("CREATE TABLE `descriptions` (" + getBaseColumnsDefinition() + ", product TEXT, rest DOUBLE NOT NULL DEFAULT 0);");
            createIndex(database, "descriptions", "uuid", true);
            createIndex(database, "descriptions", "product", false);

            // The unique index allows each scancode only once across all tables it may point to
            // through table_name.
            database.execSQL("CREATE TABLE `scancodes` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, table_name TEXT, scancode TEXT, item TEXT, unit Text, description TEXT);");
            createIndex(database, "scancodes", "scancode", true);

            database.execSQL("CREATE TABLE `units` (" + getBaseColumnsDefinition() + ", product TEXT, ratio DOUBLE NOT NULL DEFAULT 0);");
            createIndex(database, "units", "uuid", true);

            database.execSQL("CREATE TABLE `pricetypes` (" + getBaseColumnsDefinition() + ");");
            createIndex(database, "pricetypes", "uuid", true);
            database.execSQL("CREATE TABLE `prices` (price_type TEXT, product TEXT, description TEXT, price DOUBLE NOT NULL DEFAULT 0);");
            // At most one price per price type, product and description combination.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS prices_pricetype_item_description_index ON prices(price_type, product, description)");

            database.execSQL("CREATE TABLE `stores` (" + getBaseColumnsDefinition() + ");");
            createIndex(database, "stores", "uuid", true);
            database.execSQL("CREATE TABLE `remains` (store TEXT, product TEXT, description TEXT, quantity DOUBLE NOT NULL DEFAULT 0);");
            createIndex(database, "remains", "store", false);
            createIndex(database, "remains", "product", false);

            database.execSQL("CREATE TABLE `prices_cut` (price_type TEXT, product TEXT, price DOUBLE NOT NULL DEFAULT 0);");
            createIndex(database, "prices_cut", "product", false);
            database.execSQL("CREATE TABLE `remains_cut` (store TEXT, product TEXT, quantity DOUBLE NOT NULL DEFAULT 0);");
            createIndex(database, "remains_cut", "product", false);

            // createDocumentTable returns at once for UNDEFINED, so every other type gets a table
            // and, where it has lines, a _lines table.
            for (Document.DocumentType type : Document.allTypes())
                createDocumentTable(database, type);

            database.execSQL("CREATE TABLE `commited` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, `uuid` TEXT, `posting` INTEGER NOT NULL DEFAULT 0);");
            // A document uuid can appear only once in commited.
            createIndex(database, "commited", "uuid", true);

            // duration is NOT NULL with no default, so every insert into imports must supply it.
            database.execSQL("CREATE TABLE `imports` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME, file TEXT, type TEXT, duration INTEGER NOT NULL);");
            database.execSQL("CREATE TABLE `info` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, `property` TEXT, `value` TEXT);");
            // The unique property index makes info a key/value store; the REPLACE statements for
            // isDemo and alias depend on it.
            createIndex(database, "info", "property", true);

            database.execSQL("CREATE TABLE `addresses` (" + getBaseColumnsDefinition() + ", client TEXT);");
            createIndex(database, "addresses", "uuid", true);
            createIndex(database, "addresses", "client", false);

            database.execSQL("CREATE TABLE calculations (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, `level` INTEGER, `client` TEXT, `company` TEXT, `document_calc` TEXT, `document` TEXT, `document_date` DATETIME, `image` TEXT, `sum_initial` DOUBLE NOT NULL DEFAULT 0, `sum_income` DOUBLE NOT NULL DEFAULT 0, `sum_expense` DOUBLE NOT NULL DEFAULT 0, `sum_final` DOUBLE NOT NULL DEFAULT 0);");
            createIndex(database, "calculations", "client", false);
            createIndex(database, "calculations", "document_calc", false);

            database.execSQL("CREATE TABLE `properties` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, table_name TEXT, property_id TEXT, property_name TEXT, sort_order INTEGER NOT NULL DEFAULT 0);");
            database.execSQL("CREATE TABLE `property_values` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, table_name TEXT, property_id INTEGER, object TEXT, value TEXT);");
            createIndex(database, "property_values", "object", false);

            database.execSQL("CREATE TABLE `categories` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, table_name TEXT, name TEXT, sort_order INTEGER NOT NULL DEFAULT 0);");
            database.execSQL("CREATE TABLE `category_values` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, table_name TEXT, category TEXT, object TEXT);");
            createIndex(database, "categories", "uuid", true);
            createIndex(database, "category_values", "table_name", false);
            createIndex(database, "category_values", "object", false);

            database.execSQL("CREATE TABLE `recommended_products` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, client TEXT, partner TEXT NOT NULL DEFAULT '', product TEXT, description TEXT, count DOUBLE NOT NULL DEFAULT 0);");
            createIndex(database, "recommended_products", "client", false);

            database.execSQL("CREATE TABLE `partner_segments` (" + getBaseColumnsDefinition() + ", segment TEXT, partner TEXT, discount DOUBLE NOT NULL DEFAULT 0);");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS partner_segments_Segment_Partner_index ON partner_segments(segment, partner)");

            // telephone_search is declared without a type, unlike the same column in clients.
            database.execSQL("CREATE TABLE `partners` (" + getBaseColumnsDefinition() + ", name_upper TEXT, address TEXT, telephone TEXT, telephone_search, account DOUBLE NOT NULL DEFAULT 0, status INTEGER NOT NULL DEFAULT 0);");
            createIndex(database, "partners", "uuid", true);
            createIndex(database, "partners", "parent", false);

            database.execSQL("CREATE TABLE `agreements` (" + getBaseColumnsDefinition() + ", `segment` TEXT, `partner` TEXT, `company` TEXT, `price_type` TEXT, `discount` DOUBLE NOT NULL DEFAULT 0, `currency` TEXT NOT NULL DEFAULT '');");
            createIndex(database, "agreements", "uuid", true);
            createIndex(database, "agreements", "partner", false);
            createIndex(database, "agreements", "segment", false);

            database.execSQL("CREATE TABLE `contract_prices` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, contract TEXT, product TEXT, description TEXT, price_type TEXT, price DOUBLE NOT NULL DEFAULT 0);");
            createIndex(database, "contract_prices", "contract", false);

            database.execSQL("CREATE TABLE `pricegroups` (" + getBaseColumnsDefinition() + ");");
            createIndex(database, "pricegroups", "uuid", true);

            database.execSQL("CREATE TABLE `agreement_pricegroups` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, agreement TEXT, price_group TEXT, price_type TEXT);");

            database.execSQL("CREATE TABLE `partner_calculations` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, `company` TEXT, `partner` TEXT, `client` TEXT, `contract` TEXT, `account` DOUBLE NOT NULL DEFAULT 0);");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS clientcalculations_company_partner_client_contract_index ON partner_calculations(company, partner, client, contract)");

            database.execSQL("CREATE TABLE `client_discounts` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, client TEXT, product TEXT, discount DOUBLE NOT NULL DEFAULT 0);");
            createIndex(database, "client_discounts", "client", false);
            createIndex(database, "client_discounts", "product", false);

            database.execSQL("CREATE TABLE `partner_discounts` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, partner TEXT, product TEXT, discount DOUBLE NOT NULL DEFAULT 0);");
            createIndex(database, "partner_discounts", "partner", false);
            createIndex(database, "partner_discounts", "product", false);

            database.execSQL("CREATE TABLE `currencies` (" + getBaseColumnsDefinition() + ", short_name TEXT, rate DOUBLE NOT NULL DEFAULT 0);");
            createIndex(database, "currencies", "uuid", true);

            database.execSQL("CREATE TABLE `pictures` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, item TEXT, file_name TEXT NOT NULL DEFAULT '');");
            createIndex(database, "pictures", "item", false);

            // _id here is a plain NOT NULL column, not AUTOINCREMENT. Ids must come from the
            // inserted data, and the unique index below rejects duplicates.
            database.execSQL("CREATE TABLE `reports` (" + _ID + " INTEGER NOT NULL, name TEXT, main_list INTEGER NOT NULL DEFAULT 0, fields TEXT, resources TEXT, pages TEXT, conditions TEXT, `query` TEXT);");
            createIndex(database, "reports", _ID, true);

            database.execSQL("CREATE TABLE `reports_data` (report_id INTEGER NOT NULL, field1 TEXT, field1_name TEXT, field2 TEXT, field2_name TEXT, `date` DATETIME, resource1 DOUBLE NOT NULL DEFAULT 0, resource2 DOUBLE NOT NULL DEFAULT 0, resource3 DOUBLE NOT NULL DEFAULT 0, resource4 DOUBLE NOT NULL DEFAULT 0, `text_color` INTEGER NOT NULL DEFAULT 0, `background_color` INTEGER NOT NULL DEFAULT 0);");// Report Data
            createIndex(database, "reports_data", "field1", false);
            createIndex(database, "reports_data", "field2", false);
            createIndex(database, "reports_data", "date", false);

            database.execSQL("CREATE TABLE `filters` (`filter` TEXT, params TEXT);");
            createIndex(database, "filters", "filter", true);

            database.execSQL("CREATE TABLE `view_order` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, page TEXT, `view` TEXT, visible INTEGER NOT NULL DEFAULT 0);");
            database.execSQL("CREATE TABLE `fr_log` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, `date` DATETIME, fr TEXT, method TEXT, command TEXT, request TEXT, response TEXT);");
            // Creates and fills document_dependencies in the middle of the schema build, so a
            // failure there also stops every table after it.
            insertDocumentDependencies(database);

            database.execSQL("CREATE TABLE `print_forms` (" + _ID + " INTEGER NOT NULL, name TEXT, `query` TEXT, html TEXT, pages TEXT);");
            // As with reports, print form ids are supplied by the data and kept unique by this
            // index.
            createIndex(database, "print_forms", _ID, true);
            database.execSQL("CREATE TABLE `prohibitions` (_id INTEGER PRIMARY KEY AUTOINCREMENT, doc_type TEXT, object_type TEXT, object_uuid TEXT, description TEXT);");

            // Written last, after the info table it needs exists.
            saveAlias(database, alias);

        } catch (Exception e) {
            AppUtils.logError(e.toString(), "b0a635c2-e8a1-11e8-9f32-f2801f1b9fd1");
            MyApplication.addLogMessage(MyApplication.getInstance().getString(R.string.ErrorDatabaseCreation_EN));
        }
    }

    // Creates document_dependencies, which fails if the table exists, and inserts eleven
    // parent-to-child pairs of document table names. For example, the pair (order, sale) becomes a
    // row with document set to ORDER's table name and child_document set to SALE's. Entries are
    // inserted in list order.
    static public void insertDocumentDependencies(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE `document_dependencies` (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, document TEXT, child_document TEXT)");
        List<Map.Entry<Document.DocumentType, Document.DocumentType>> dependencies = new ArrayList<>();
        Document.DocumentType order = Document.DocumentType.ORDER, sale = Document.DocumentType.SALE, cash = Document.DocumentType.CASH, saleReturn = Document.DocumentType.SALE_RETURN, cashMinus = Document.DocumentType.CASH_MINUS, purchaseOrder = Document.DocumentType.PURCHASE_ORDER, purchase = Document.DocumentType.PURCHASE, purchaseReturn = Document.DocumentType.PURCHASE_RETURN, check = Document.DocumentType.CHECK;
        dependencies.add(new AbstractMap.SimpleEntry<>(order, sale));
        dependencies.add(new AbstractMap.SimpleEntry<>(order, cash));
        dependencies.add(new AbstractMap.SimpleEntry<>(sale, cash));
        dependencies.add(new AbstractMap.SimpleEntry<>(sale, saleReturn));
        dependencies.add(new AbstractMap.SimpleEntry<>(saleReturn, cashMinus));
        dependencies.add(new AbstractMap.SimpleEntry<>(purchaseOrder, cashMinus));
        dependencies.add(new AbstractMap.SimpleEntry<>(purchaseOrder, purchase));
        dependencies.add(new AbstractMap.SimpleEntry<>(purchase, cashMinus));
        dependencies.add(new AbstractMap.SimpleEntry<>(purchase, purchaseReturn));
        dependencies.add(new AbstractMap.SimpleEntry<>(purchaseReturn, cash));
        // Check can be a child document for itself
        dependencies.add(new AbstractMap.SimpleEntry<>(check, check));

        for (Map.Entry<Document.DocumentType, Document.DocumentType> it : dependencies) {
            database.execSQL("INSERT INTO `document_dependencies` (document, child_document)" +
                    " VALUES('" + it.getKey().getTableName() + "', '" + it.getValue().getTableName() + "')");
        }
    }

    // Builds one CREATE TABLE from fixed leading columns, the type-specific columns and fixed
    // trailing columns. Each type-specific column adds its own trailing ", ", so an empty map
    // joins `comment` straight to `status` without a stray comma. The uuid index is unique, so
    // each document uuid appears once per table.
    public static void createDocumentTable(SQLiteDatabase database, Document.DocumentType type) {
        if (type == Document.DocumentType.UNDEFINED)
            return;

        String tableName = type.getTableName();

        String additionalColumns = "";

        LinkedHashMap<String, String> columns = getDocumentColumns(type);
        for (Map.Entry<String, String> column : columns.entrySet()) {
            additionalColumns += "`" + column.getKey() + "` " + column.getValue() + ", ";
        }

        database.execSQL("CREATE TABLE " + tableName + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, `uuid` TEXT, `code` TEXT, `date` DATETIME, `identify` TEXT, `base` TEXT, `comment` TEXT NOT NULL DEFAULT '', " + additionalColumns + "`status` INTEGER NOT NULL DEFAULT 0, `posting` INTEGER NOT NULL DEFAULT 0, `extra_data` TEXT NOT NULL DEFAULT '', is_protected INTEGER NOT NULL DEFAULT 0, `background_color` INTEGER NOT NULL DEFAULT 0);");
        createIndex(database, tableName, "uuid", true);

        // Line tables have three layouts: visit plan rows with client and visit fields, cash rows
        // (CASH and CASH_MINUS) that point to a base document with a sum, and product rows for
        // every other type. All of them are indexed on document.
        if (type.hasLines()) {
            if (type == Document.DocumentType.VISIT_PLAN)
                database.execSQL("CREATE TABLE " + tableName + "_lines (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, document TEXT, client TEXT NOT NULL DEFAULT '', visit_purpose TEXT NOT NULL DEFAULT '', visit_outcome TEXT NOT NULL DEFAULT '', visit_date TEXT, is_executed INTEGER NOT NULL DEFAULT 0, lat_lng TEXT NOT NULL DEFAULT '');");
            else {
                if (type == Document.DocumentType.CASH || type == Document.DocumentType.CASH_MINUS)
                    database.execSQL("CREATE TABLE " + tableName + "_lines (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, document TEXT, table_name TEXT, base TEXT, sum DOUBLE NOT NULL DEFAULT 0);");
                else
                    database.execSQL("CREATE TABLE " + tableName + "_lines (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, document TEXT, product TEXT, description TEXT, count DOUBLE NOT NULL DEFAULT 0, unit Text, price DOUBLE NOT NULL DEFAULT 0, price_type TEXT NOT NULL, discount DOUBLE NOT NULL DEFAULT 0, sum DOUBLE NOT NULL DEFAULT 0, is_box INTEGER NOT NULL DEFAULT 0);");
            }
            createIndex(database, tableName + "_lines", "document", false);
        }
    }

    // The column is lowercased before use in both the index name and the ON clause. For example,
    // ("info", "property", true) gives "CREATE UNIQUE INDEX IF NOT EXISTS iu_info$property_index
    // ON info(`property`)". IF NOT EXISTS makes repeated calls harmless.
    public static void createIndex(SQLiteDatabase database, String tableName, String column, boolean isUnique) {
        column = column.toLowerCase();
        String indexName = (isUnique ? "iu" : "in") + '_' + tableName + '$' + column + "_index"; // iu - Index Unique; in - Index Non-unique;
        String sql;
        sql = isUnique ? "CREATE UNIQUE" : "CREATE";
        sql += " INDEX IF NOT EXISTS " + indexName + " ON " + tableName + "(`" + column + "`)";
        database.execSQL(sql);
    }

    // Returns false when there is no connection or the statement throws; the exception is logged,
    // not rethrown.
    public static boolean executeSql(String sql) {
        if (database == null)
            return false;

        try {
            database.execSQL(sql);
            return true;

        } catch (Exception e) {
            AppUtils.logError(e.toString(), "b0a63cf2-e8a1-11e8-9f32-f2801f1b9fd1");
            return false;

        }
    }

    // Returns null when there is no connection or the query throws. A returned cursor is owned by
    // the caller, and every caller here closes it in finally.
    public static Cursor rawQuery(String sql) {
        if (database == null)
            return null;

        try {
            return database.rawQuery(sql, null);

        } catch (Exception e) {
            AppUtils.logError(e.toString(), "b0a63a9a-e8a1-11e8-9f32-f2801f1b9fd1");
            return null;

        }
    }

    // Builds one UNION query with a SELECT per directory table, each returning its own key as the
    // literal column type. For example, a uuid found in clients yields the row type='clients'.
    // Only the first row is mapped back to a type, so a uuid present in several tables resolves to
    // one of them. An empty uuid returns UNDEFINED without querying.
    public static DirectoryState.DirectoryType findTypeByUuid(String uuid) {
        if (uuid.isEmpty())
            return DirectoryState.DirectoryType.UNDEFINED;

        DirectoryState.DirectoryType result = DirectoryState.DirectoryType.UNDEFINED;
        String sql = "";
        for (DirectoryState.DirectoryType dt : DirectoryState.DirectoryType.values())
            if (dt != DirectoryState.DirectoryType.UNDEFINED) {
                if (!sql.isEmpty())
                    sql += "\nUNION\n";
                sql += "SELECT '" + dt.getKey() + "' AS type FROM `" +  dt.getKey() + "` WHERE uuid=" + DatabaseUtils.sqlEscapeString(uuid);
            }

        Cursor cursor = Database.rawQuery(sql);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result = AppUtils.findDirectoryTypeByTable(AppUtils.getCursorString(cursor, "type"));
                    break;
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    public static double getSegmentDiscount(String segment) {
        // Returns 0 when partners are off or the segment is empty. Otherwise it returns the
        // discount of the first partner_segments row for that segment, whatever its partner, or 0
        // if there is none.
        return !AppSettings.usePartners || segment.isEmpty() ? 0d : Database.queryDouble("discount", "partner_segments", "segment = " + DatabaseUtils.sqlEscapeString(segment));
    }

    // The predicates can overlap, so a type can collect several groups of columns. LinkedHashMap
    // keeps insertion order, which fixes the column order in the CREATE TABLE built by
    // createDocumentTable. For example, CHECK adds the eight columns from is_return to fr_url,
    // plus any groups its predicates match.
    public static LinkedHashMap<String, String> getDocumentColumns(Document.DocumentType type) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (AppUtils.isSaleOrPurchase(type))
            result.put("company", "TEXT NOT NULL DEFAULT ''");
        if (AppUtils.isTradeDocument(type))
            result.put("store", "TEXT NOT NULL DEFAULT ''");
        if (type == Document.DocumentType.TRANSFER)
            result.put("store2", "TEXT NOT NULL DEFAULT ''");
        if (AppUtils.isStockDocument(type)) {
            result.put("client", "TEXT NOT NULL DEFAULT ''");
            result.put("contract", "TEXT NOT NULL DEFAULT ''");
            result.put("partner", "TEXT NOT NULL DEFAULT ''");
            result.put("agreement", "TEXT NOT NULL DEFAULT ''");
        }
        if (AppUtils.isTradeDocumentWithCash(type)) {
            result.put("sum", "DOUBLE NOT NULL DEFAULT 0");
            result.put("currency", "TEXT NOT NULL DEFAULT ''");
            result.put("currency_rate", "DOUBLE NOT NULL DEFAULT 0");
        }
        if (AppUtils.isOrderOrSaleOnly(type))
            result.put("address", "TEXT NOT NULL DEFAULT ''");
        if (AppUtils.isSaleOrOrder(type))
            result.put("shipping_date", "DATETIME NOT NULL DEFAULT ''");
        if (type == Document.DocumentType.CHECK) {
            result.put("is_return", "INTEGER NOT NULL DEFAULT 0");
            result.put("is_punched", "INTEGER NOT NULL DEFAULT 0");
            result.put("payment_type", "TEXT NOT NULL DEFAULT ''");
            result.put("payment_amount", "DOUBLE NOT NULL DEFAULT 0");
            result.put("fr_document_char_number", "TEXT NOT NULL DEFAULT ''");
            result.put("fr_document_number", "INTEGER NOT NULL DEFAULT 0");
            result.put("fr_shift", "INTEGER NOT NULL DEFAULT 0");
            result.put("fr_url", "TEXT NOT NULL DEFAULT ''");
        }
        if (type == Document.DocumentType.ORDER || type == Document.DocumentType.SALE)
            result.put("debt", "DOUBLE NOT NULL DEFAULT 0");

        return result;
    }

    public static double queryDouble(String field, String tableName, String condition) {
        double result = 0;
        String sql = "SELECT " + field + " FROM `" + tableName + "`" + (condition.isEmpty() ? "" : " WHERE " + condition);
        Cursor cursor = Database.rawQuery(sql);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result = AppUtils.getCursorDouble(cursor, field);
                    break;
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    // A non-empty setting wins. Otherwise it returns the uuid of the first pricetypes row SQLite
    // returns, or "" if the table is empty.
    public static String getDefaultPriceTypeUuid() {
        return !AppSettings.defaultPriceType.isEmpty() ?
                AppSettings.defaultPriceType :
                Database.queryString("uuid", "pricetypes", "");
    }

    public static String getChildUuids(String parentUuid, DirectoryState.DirectoryType dirType, FilterValue.ItemsMode listMode) {
        // The folder list from getFolderItems(dirType, parentUuid, true) is used as the set of parents
        // to search under.
        ArrayList<DocumentRecord> parentsChain = MyApplication.getAppState().getFolderItems(dirType, parentUuid, true);
        ArrayList<String> parentUuids = new ArrayList<>();
        for (DocumentRecord it : parentsChain)
            parentUuids.add(it.getUuid());
        // In FOLDERS_ONLY mode the folder uuids themselves are returned, without querying their
        // contents.
        if (listMode == FilterValue.ItemsMode.FOLDERS_ONLY)
            return AppUtils.joinQuoted(parentUuids);

        ArrayList<String> uuids = new ArrayList<>();
        // Selects the direct children of each collected folder. ELEMENTS_ONLY adds is_folder = 0
        // to drop subfolders. The result is a quoted, joined list built by AppUtils.joinQuoted.
        String sql = "SELECT uuid FROM `" + dirType.getKey() + "` WHERE parent IN (" + AppUtils.joinQuoted(parentUuids) + ")";
        if (listMode == FilterValue.ItemsMode.ELEMENTS_ONLY)
            sql += " AND is_folder = 0";

        Cursor cursor = Database.rawQuery(sql);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    uuids.add(AppUtils.getCursorString(cursor, "uuid"));
                }
            } finally {
                cursor.close();
            }
        }
        return AppUtils.joinQuoted(uuids);
    }

    // Walks upward from uuid through getFolder, collecting each record and following its
    // parentUuid. The collected chain includes the starting record. Types that are not
    // folder-based get an empty list.
    public static ArrayList<DocumentRecord> getParentChain(DirectoryState.DirectoryType dirType, String uuid) {
        ArrayList<DocumentRecord> parents = new ArrayList<>();
        if (!dirType.isFolderBased())
            return parents;

        int count = 0;
        // count rises by 2 against a limit of 10, so the loop runs at most five times. A lookup
        // that finds no record leaves uuid unchanged and repeats until that limit.
        while (!uuid.isEmpty() && count < 10) {
            count += 2;
            DocumentRecord p =  MyApplication.getAppState().getFolder(dirType, uuid);
            if (!p.hasNoUuid()) {
                parents.add(p);
                uuid = p.parentUuid;
            }
        }
        // The chain is collected child-first. For item C in B in A it is C, B, A, and the reverse
        // gives A, B, C with the root first.
        Collections.reverse(parents);
        return parents;
    }

    // First reads the AUTOINCREMENT counter from sqlite_sequence, which keeps counting after
    // deletes. If there is no row or it is 0, it falls back to MAX(_id), which is 0 for an empty
    // table. If the table has no _id column the query fails and the result stays 0.
    public static long getLastId(String tableName) {
        long result = 0;

        Cursor cursor = Database.rawQuery("SELECT seq FROM `sqlite_sequence` WHERE name=" + DatabaseUtils.sqlEscapeString(tableName));
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result = AppUtils.getCursorLong(cursor, "seq");
                    break;
                }
            } finally {
                cursor.close();
            }
        }
        if (result == 0) {
            String sql = "SELECT MAX(" + _ID + ") AS " + "max_id" + " FROM `" + tableName + "`";
            cursor = Database.rawQuery(sql);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        result = AppUtils.getCursorLong(cursor, "max_id");
                        break;
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return result;
    }

    // Names are sorted by file_name. In demo mode an item with no pictures gets the five bundled
    // demo names instead of an empty list.
    public static ArrayList<String> getPictureNames(String item) {
        ArrayList<String> result = new ArrayList<>();
        Cursor cursor = Database.rawQuery("SELECT file_name FROM `pictures` WHERE item = " + DatabaseUtils.sqlEscapeString(item) + " ORDER BY file_name");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(AppUtils.getCursorString(cursor, "file_name"));
                }
            } finally {
                cursor.close();
            }
        }
        if (result.isEmpty() && isDemoMode()) {
            result.add("demo_picture1.jpg");
            result.add("demo_picture2.jpg");
            result.add("demo_picture3.jpg");
            result.add("demo_picture4.jpg");
            result.add("demo_picture5.jpg");
        }
        return result;
    }

    // Rebuilds the pictures table from the image directory inside one transaction, with
    // synchronous off for speed and set back to FULL afterwards. The delete and the inserts are
    // committed together.
    public static void reloadPictures() {
        ArrayList<String> files = AppUtils.listFiles(AppHelper.getImagesDir(), "", "", 0, 2*1024*1024);

        Database.executeSql("PRAGMA synchronous = OFF;");
        Database.executeSql("BEGIN TRANSACTION;");
        Database.executeSql("DELETE FROM `pictures`");
        for (String file : files) {
            // The file name starts with the item's uuid
            if (file.length() < 40)
                continue;
            String sql = "INSERT INTO `pictures` (item, file_name) VALUES(?, ?)";
            try {
                Database.database.execSQL(sql, new Object[]{AppUtils.truncate(file, 36), file});
            } catch (Exception e) {
                AppUtils.logError(e.toString(), "3ae7171e-de45-11ec-9d64-0242ac120002");
                // A failed insert ends the loop, but COMMIT still runs. The delete and the rows
                // inserted so far are kept, and later files are left out.
                break;
            }
        }
        Database.executeSql("COMMIT;");
        Database.executeSql("PRAGMA synchronous = FULL;");
    }
}
