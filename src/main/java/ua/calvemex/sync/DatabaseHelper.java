package ua.calvemex.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

class DatabaseHelper extends SQLiteOpenHelper implements BaseColumns {
	static SQLiteDatabase database;
	final String schema;

	public DatabaseHelper(Context context, String schemaName, String schema) {
		  // The database file is named after the schema, with version 17. onUpgrade is empty, so
		  // raising the version keeps the existing tables as they are.
		  super(context, schemaName+".db", null, 17);
		  this.schema = schema;
		  try {
			  database = getWritableDatabase();
		  }
		  catch (Exception e) {
			  // If opening fails, the error is only logged, and the static database field may stay
			  // null.
			  AppUtils.logError(e.toString(), "1f96d8f2-e969-11e8-9f32-f2801f1b9fd1");
		  }
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// getWritableDatabase calls onCreate before it returns, so at that point the static field
		// may not yet hold this database; the tables are created through the db argument.
		if (database == null) {
			database = db;
		}
		Database.createTables(db, schema);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
