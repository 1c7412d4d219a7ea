/*
 * Keeps the app's local bookkeeping database: a registry of named data databases with one marked
 * active, plus tracker points, crash reports, debug logs, address history and settings.
 * Construction opens the database through SQLiteOpenHelper, which creates the tables on first run,
 * and then patches older schemas in place. After that, every static helper runs its SQL on the
 * shared static connection. Failures are mostly logged and turned into false, null or empty
 * results rather than thrown.
 */
package ua.calvemex.sync;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.UUID;

import ua.calvemex.sync.TrackerManager.LocationState;

@SuppressLint({"NewApi", "DefaultLocale"})
class TrackingDatabase extends SQLiteOpenHelper implements BaseColumns {

	// Shared connection used by all static helpers; until the constructor or onCreate sets it,
	// their SQL calls fail and are logged.
	static SQLiteDatabase database;

	// getWritableDatabase creates the file and runs onCreate on first use. The checks that follow
	// bring an older schema up to date: debug.category is added in place, but trackers and crashes
	// are dropped and recreated, losing their rows, when they lack a uuid column.
	public TrackingDatabase() {
		super(MyApplication.getInstance(), "at.db", null, 5);
		database = getWritableDatabase();

		// Добавление недостающих колонок и пересоздание устаревших таблиц
		if(!hasColumn("debug", "category"))
			database.execSQL("ALTER TABLE `debug` ADD COLUMN `category` TEXT NOT NULL DEFAULT ''");
		if(!hasColumn("trackers", "uuid")) {
			database.execSQL("DROP TABLE IF EXISTS `trackers`");
			database.execSQL("CREATE TABLE `trackers` (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "`uuid` TEXT NOT NULL, "
							+ "`date` DATETIME, "
							+ "`lat` DOUBLE NOT NULL DEFAULT 0, "
							+ "`lng` DOUBLE NOT NULL DEFAULT 0, "
							+ "is_gps INTEGER NOT NULL DEFAULT 0, "
							+ "`type` TEXT NOT NULL DEFAULT '', "
							+ "satellites INTEGER NOT NULL DEFAULT 0, "
							+ "speed INTEGER NOT NULL DEFAULT 0, "
							+ "accuracy INTEGER NOT NULL DEFAULT 0, "
							+ "`is_active` INTEGER NOT NULL DEFAULT 0, "
							+ "`address` TEXT NOT NULL DEFAULT '', "
							+ "`is_sent` INTEGER NOT NULL DEFAULT 0, "
							+ "`info` TEXT NOT NULL DEFAULT '', "
							+ "mode TEXT NOT NULL DEFAULT ''"
							+ ");");
			createIndex(database, "trackers", "uuid", true);
		}
		if(!hasColumn("crashes", "uuid")) {
			database.execSQL("DROP TABLE IF EXISTS `crashes`");
			database.execSQL("CREATE TABLE `crashes` (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "`uuid` TEXT NOT NULL, "
							+ "`date` DATETIME, "
							+ "`version` TEXT, "
							+ "build DATETIME, "
							+ "`log` TEXT, "
							+ "`catch` INTEGER NOT NULL DEFAULT 0, "
							+ "`point` TEXT NOT NULL DEFAULT ''"
							+ ");");
			createIndex(database, "crashes", "uuid", true);
		}
	}

	// Runs inside getWritableDatabase during the first construction, before the constructor stores
	// the connection. db is therefore copied into the static field so that executeSql and query
	// work for saveDatabase below. If any statement throws, the error is logged and no default
	// database is registered.
	@Override
	public void onCreate(SQLiteDatabase db) {
		if (database == null) {
			database = db;
		}
		try {
			database.execSQL("CREATE TABLE `databases` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `uuid` TEXT, `alias` TEXT, `is_active` INTEGER NOT NULL DEFAULT 0);");
			createIndex(database, "databases", "uuid", true);

			database.execSQL("CREATE TABLE `trackers` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `uuid` TEXT NOT NULL, `date` DATETIME, `lat` DOUBLE NOT NULL DEFAULT 0, `lng` DOUBLE NOT NULL DEFAULT 0, is_gps INTEGER NOT NULL DEFAULT 0"
							+ ", `type` TEXT NOT NULL DEFAULT '', satellites INTEGER NOT NULL DEFAULT 0, speed INTEGER NOT NULL DEFAULT 0, accuracy INTEGER NOT NULL DEFAULT 0, `is_active` INTEGER NOT NULL DEFAULT 0"
							+ ", `address` TEXT NOT NULL DEFAULT '', `is_sent` INTEGER NOT NULL DEFAULT 0, `info` TEXT NOT NULL DEFAULT '', mode TEXT NOT NULL DEFAULT '');");
			createIndex(database, "trackers", "uuid", true);
			database.execSQL("CREATE TABLE `history_addresses` (_id INTEGER PRIMARY KEY AUTOINCREMENT, city TEXT NOT NULL DEFAULT '', street TEXT NOT NULL DEFAULT '', house TEXT NOT NULL DEFAULT '');");

			database.execSQL("CREATE TABLE `crashes` (_id INTEGER PRIMARY KEY AUTOINCREMENT"
							+ ", `uuid` TEXT NOT NULL, `date` DATETIME, `version` TEXT, build DATETIME, `log` TEXT, `catch` INTEGER NOT NULL DEFAULT 0, `point` TEXT NOT NULL DEFAULT ''"
							+ ");");
			createIndex(database, "crashes", "uuid", true);

			database.execSQL("CREATE TABLE `debug` (_id INTEGER PRIMARY KEY AUTOINCREMENT"
							+ ", `uuid` TEXT NOT NULL"
							+ ", `date` DATETIME, `version` TEXT, compilation_date TEXT, `category` TEXT NOT NULL DEFAULT '', `log` TEXT NOT NULL DEFAULT ''"
							+ ");");
			createIndex(database, "debug", "uuid", true);

			database.execSQL("CREATE TABLE `settings` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `key` TEXT, `value` TEXT);");
			createIndex(database, "settings", "key", true);

		} catch(Exception e) {
			AppUtils.logError(e.toString(),"90413102-e968-11e8-9f32-f2801f1b9fd1");
			return;
		}
		// Registers the first data database with a fresh uuid and alias "default"; since none is
		// active yet, it becomes the active one.
		saveDatabase("", "default");
	}

	// Version changes need no steps here; the constructor's column checks update the schema on
	// every start.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	static void setAlias(String db_uuid, String alias) {
		// The alias is escaped, but db_uuid is placed in the SQL as given.
		executeSql("UPDATE `databases` SET alias='"+ AppUtils.escapeSql(alias) +"' WHERE uuid = '"+ db_uuid +"'");
	}

	/** Переключает соединение с другой базой данных */
	public static void switchDatabase(String uuid) {
		// Database.database is closed and cleared before new Database(uuid) runs, so the old
		// connection is not left open in that field.
		if(Database.database != null)
			Database.database.close();
		Database.database = null;
		new Database(uuid);
	}

	static void setActive(String uuid) {
		// Sets is_active to the result of the comparison: 1 on the row with this uuid and 0 on
		// every other row; an unknown uuid leaves no row active.
		executeSql("UPDATE `databases` SET is_active=(uuid = '"+ uuid +"')");
	}

	/**
	 * Сохраняет настройки для базы данных.
	 *
	 * @param uuid Идентификатор базы данных, если есть то изменить
	 * @param alias Алиас
	 * @return идентификатор базы данных
	 */
	@NonNull
	static String saveDatabase(String uuid, String alias) {
		if(uuid.isEmpty())
			uuid = UUID.randomUUID().toString();
		// Because of the unique index on uuid, REPLACE deletes any existing row first and inserts
		// a new one. The row therefore gets a new _id and is_active falls back to its default 0;
		// the check at the end re-activates it when that leaves nothing active.
		executeSql("REPLACE INTO `databases` (uuid, alias) VALUES('"+ uuid +"', '"+ AppUtils.escapeSql(alias) +"')");
		// An empty alias is replaced by "db_" plus the new row's _id, e.g. "db_3".
		if(alias.isEmpty()) {
			Cursor cursor = query("SELECT _id FROM `databases` WHERE uuid = '" + uuid + "'");
			if (cursor != null)
				try {
					if (cursor.moveToNext()) {
						alias = "db_" + (long) AppUtils.getCursorInt(cursor, BaseColumns._ID);
						executeSql("UPDATE `databases` SET alias = '" + alias + "' WHERE uuid = '" + uuid + "'");
					}
				} finally {
					cursor.close();
				}
		}
		if(getActiveUuid(false).isEmpty())
			setActive(uuid);
		return uuid;
	}

	/**
	 * Finds the database registered under this alias; when there is none, it is registered with
	 * saveDatabase under the given uuid (a new one when empty).
	 *
	 * @return the uuid of the database
	 */
	@NonNull
	static String findAlias(String uuid, String alias) {
		String found = "";
		// The alias is bound as a parameter, and the lowest _id wins when several rows share it. A
		// query error leaves found empty, so a new registration follows.
		try (Cursor cursor = database.rawQuery("SELECT uuid FROM `databases` WHERE alias = ? ORDER BY _id LIMIT 1", new String[]{alias})) {
			if (cursor.moveToNext())
				found = AppUtils.getCursorString(cursor, "uuid");
		} catch(Exception e) {
			AppUtils.logError(e.toString(),"baeb4af7-1bcd-4fdb-930a-3644d7e6acec");
		}
		return found.isEmpty() ? saveDatabase(uuid, alias) : found;
	}

	/** Пишет в журнал отладки */
	public static void writeDebugLog(@NonNull String category, @Nullable String message, boolean addNewRecord) {
		// Writes only in debug mode and only for a non-null message.
		if(!AppSettings.isDebugMode() || message == null)
			return;
		String sql;
		// A new row starts when the caller asks for one or when no row is current yet; its uuid is
		// kept in MyApplication.logText so later calls append to it.
		if(addNewRecord || MyApplication.logText.isEmpty()) {
			MyApplication.logText = UUID.randomUUID().toString();

			AbstractMap<String, Object> fields = new LinkedHashMap<>();
			fields.put("uuid", MyApplication.logText);
			fields.put("date", "#datetime('now', 'localtime')");
			fields.put("version", AppUtils.getAppVersion());
			fields.put("compilation_date", "2026-05-26 13:33:02");
			fields.put("category", AppUtils.escapeSql(category));
			fields.put("log", AppUtils.escapeSql(message));

			sql = AppUtils.buildInsertSql("debug", fields, false);
		} else {
			// Appends to the current row with a <BR> separator, or with <BR><BR> when more than
			// 1000 ms have passed since the previous write; e.g. a message arriving 1.5 s after
			// the last one gets the double separator.
			sql = "UPDATE `debug` SET `log` = `log` || '"+
							AppUtils.escapeSql(System.currentTimeMillis() - MyApplication.lastExchangeTime > 1000 ? "<BR><BR>"+ message : "<BR>"+ message) +"'"
							+" WHERE uuid='"+ MyApplication.logText +"'";
		}

		// Stamps the time that the next call measures its gap against; an SQL error in the write
		// below is swallowed without logging.
		MyApplication.lastExchangeTime = System.currentTimeMillis();
		try {
			database.execSQL(sql);
		} catch(Exception ignored) {}
	}

	static void saveHistoryAddress() {
		// Deletes any row with the same city, street and house before inserting it again, so each
		// address is stored once and moves to the newest _id.
		executeSql("DELETE FROM `history_addresses` WHERE city = '"+ AppUtils.escapeSql(LocationState.primary) +"' AND street = '"+ AppUtils.escapeSql(LocationState.street) +"' AND house = '"+ AppUtils.escapeSql(LocationState.place) +"'");
		AbstractMap<String, Object> values = new LinkedHashMap<>();

		values.put("city", AppUtils.escapeSql(LocationState.primary));
		values.put("street", AppUtils.escapeSql(LocationState.street));
		values.put("house", AppUtils.escapeSql(LocationState.place));
		executeSql(AppUtils.buildInsertSql("history_addresses", values, false));
	}

	public static void createIndex(SQLiteDatabase db, String tableName, String field, boolean isUniq) {
		field = field.toLowerCase();
		// The field is lowercased and the name is built like iu_trackers$uuid_index for a unique
		// index or in_... otherwise; IF NOT EXISTS turns repeat calls into no-ops.
		String indexName = (isUniq ? "iu":"in") +"_"+ tableName +"$"+ field +"_index";
		db.execSQL( (isUniq ? "CREATE UNIQUE":"CREATE") + " INDEX IF NOT EXISTS "+ indexName +" ON "+ tableName +"(`"+ field +"`)" );
	}

	static void removeDatabase(String uuid) {
		// Remembers whether the removed row was active. If no row is active afterwards, the row
		// with the lowest _id takes over. The connection is switched only when the active one was
		// removed, and with the table empty, switchDatabase receives an empty uuid.
		boolean was_active = getActiveUuid(false).equals(uuid);
		executeSql("DELETE FROM `databases` WHERE uuid = '"+ uuid +"'");
		if(getActiveUuid(false).isEmpty())
			executeSql("UPDATE `databases` SET is_active=1 WHERE _id=(SELECT _id FROM `databases` ORDER BY _id LIMIT 1)");
		if(was_active)
			switchDatabase(getActiveUuid(false));
	}

	public static void deleteOldRecords() {
		// Crash and debug rows older than 7 days and tracker rows older than 30 days are removed;
		// rows with a null date never match the comparison and are kept.
		executeSql("DELETE FROM `crashes` WHERE `date` < date('now', '-7 day')");
		executeSql("DELETE FROM `debug` WHERE `date` < date('now', '-7 day')");
		executeSql("DELETE FROM `trackers` WHERE `date` < (SELECT date('now', '-30 day'))");
	}

	public static
	boolean executeSql(@NonNull String sql) {
		// Logs the error and returns false instead of throwing when the statement fails.
		try {
			database.execSQL(sql);
			return true;
		} catch(Exception e) {
			AppUtils.logError(e.toString(),"1f96d53c-e969-11e8-9f32-f2801f1b9fd1");
		}
		return false;
	}

	static boolean hasUnsentTrackers() {
		// A null cursor from a failed query counts as no unsent rows.
		Cursor c = query("SELECT _id FROM `trackers` WHERE is_sent=0 LIMIT 1");
		if(c != null)
			try {
				return c.getCount() > 0;
			} finally {
				c.close();
			}
		return false;
	}

	/** Получает активную БД
	 *
	 * @return Найденный идентификатор, иначе новый UUID при generate_if_empty или пустая строка
	 */
	static String getActiveUuid(boolean generate_if_empty) {
		String uuid = "";
		Cursor cursor = query("SELECT uuid FROM `databases` WHERE is_active=1");
		if(cursor != null)
			try {
				if (cursor.moveToNext())
					uuid = AppUtils.getCursorString(cursor, "uuid");
			} finally {
				cursor.close();
			}
		// The generated uuid is only returned, never saved, so a later call without an active row
		// generates a different one.
		return uuid.isEmpty() && generate_if_empty ? UUID.randomUUID().toString() : uuid;
	}

	public static String getDatabaseAlias(String uuid) {
		String alias = "";
		// Returns an empty string when no row has this uuid or the query fails.
		Cursor cursor = query("SELECT alias FROM `databases` WHERE uuid = '"+ uuid +"'");
		if(cursor != null)
			try {
				if (cursor.moveToNext())
					alias = AppUtils.getCursorString(cursor, "alias");
			} finally {
				cursor.close();
			}
		return alias;
	}

	public static Cursor query(@NonNull String sql) {
		Cursor result = null;
		// Returns null on failure, so callers must check for null and close the cursor themselves.
		try {
			result = database.rawQuery(sql, null);
		} catch(Exception e) {
			AppUtils.logError(e.toString(),"1f96d410-e969-11e8-9f32-f2801f1b9fd1");
		}
		return result;
	}

	static boolean hasCrashes() {
		// Any row at all counts; a failed query reads as false.
		Cursor c = query("SELECT * FROM `crashes` LIMIT 1");
		if(c != null)
			try {
				return c.getCount() > 0;
			} finally {
				c.close();
			}
		return false;
	}

	static boolean hasDebugLogs() {
		Cursor c = query("SELECT * FROM `debug` LIMIT 1");
		if(c != null)
			try {
				return c.getCount() > 0;
			} finally {
				c.close();
			}
		return false;
	}

	/**
	 * Даёт имя файла БД по идентификатору
	 * @param uuid Идентифкатор базы данных
	 * @return Имя файла
	 */
	public static @NonNull String getDatabaseFileName(String uuid) {
		return uuid + ".db";
	}

	public boolean hasColumn(String table, String field) {
		Cursor cursor = query("SELECT COUNT(*) AS count FROM pragma_table_info('"+ table +"') WHERE name='"+ field + '\'');
		if (cursor != null)
			try {
				if (cursor.moveToNext())
					return AppUtils.getCursorLong(cursor, "count") > 0;
			} finally {
				cursor.close();
			}
		return false;
	}
}
