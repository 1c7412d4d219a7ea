/*
 * Brings an existing SQLite database up to the current schema. Each step first tests for a marker
 * column or table and runs only when that is missing. The property_values, properties and
 * categories steps drop and recreate their tables, which discards their rows. The other steps add
 * a table, or add columns in place and fill them.
 */
package ua.calvemex.sync;

import android.database.sqlite.SQLiteDatabase;

class SchemaUpdater {

    public static void upgrade(SQLiteDatabase db) {

        // Recreating the table discards every stored property value; the new object column then
        // gets an index.
        if(!Database.hasColumn("property_values", "object")) {
            db.execSQL("DROP TABLE IF EXISTS property_values");
            db.execSQL("CREATE TABLE `property_values` (_id INTEGER PRIMARY KEY AUTOINCREMENT, table_name TEXT, property_id INTEGER, object TEXT, value TEXT);");
            Database.createIndex(db, "property_values", "object", false);
        }

        if(!Database.hasColumn("properties", "sort_order")) {
            db.execSQL("DROP TABLE IF EXISTS properties");
            db.execSQL("CREATE TABLE `properties` (_id INTEGER PRIMARY KEY AUTOINCREMENT, table_name TEXT, property_id TEXT, property_name TEXT, sort_order INTEGER NOT NULL DEFAULT 0);");
        }
        if(!Database.hasColumn("categories", "sort_order")) {
            db.execSQL("DROP TABLE IF EXISTS categories");
            db.execSQL("CREATE TABLE `categories` (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, table_name TEXT, name TEXT, sort_order INTEGER NOT NULL DEFAULT 0);");
            Database.createIndex(db, "categories", "uuid", true);
        }

        if(!Database.tableExists("prohibitions"))
            db.execSQL("CREATE TABLE `prohibitions` (_id INTEGER PRIMARY KEY AUTOINCREMENT, doc_type TEXT, object_type TEXT, object_uuid TEXT, description TEXT);");

        // doc_orders serves as the marker. When it lacks background_color, every document table is
        // checked on its own and given the column with default 0, which DocumentRow treats as no
        // colour.
        if(!Database.hasColumn("doc_orders", "background_color")) {
            for(Document.DocumentType docType : Document.allTypes()) {
                String tableName = docType.getTableName();
                if(!Database.hasColumn(tableName, "background_color"))
                    db.execSQL("ALTER TABLE `" + tableName + "` ADD COLUMN `background_color` INTEGER NOT NULL DEFAULT 0");
            }
        }

        // Strips dashes, spaces and parentheses from telephone, so "(012) 345-67-89" becomes
        // "0123456789"; only rows that exist when the column is added are filled here.
        if(!Database.hasColumn("clients", "telephone_search")) {
            db.execSQL("ALTER TABLE `clients` ADD COLUMN `telephone_search` TEXT");
            db.execSQL("UPDATE clients SET telephone_search = REPLACE(REPLACE(REPLACE(REPLACE(telephone, '-', ''),' ', ''),'(', ''),')', '')");
        }
        if(!Database.hasColumn("partners", "telephone_search")) {
            db.execSQL("ALTER TABLE `partners` ADD COLUMN `telephone_search` TEXT");
            db.execSQL("UPDATE partners SET telephone_search = REPLACE(REPLACE(REPLACE(REPLACE(telephone, '-', ''),' ', ''),'(', ''),')', '')");
        }
    }

}
