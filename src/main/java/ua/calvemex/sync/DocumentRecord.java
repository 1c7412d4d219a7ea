/*
 * Represents one directory entry, such as a client or a folder, identified by its uuid and loaded
 * from the database table named by its directory type's key. The row constructor fills the code,
 * name, folder flag, parent uuid and row id. A row id of zero marks an entry never loaded from the
 * database, and getStatus reports such an entry as created on the device. Equality and hashing use
 * the uuid alone, so two records with the same uuid but different fields compare equal.
 */
package ua.calvemex.sync;

import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.Objects;

public class DocumentRecord implements Cloneable {
	private String uuid = "";
	String code = "";
	String name = "";
	boolean folder;
	String parentUuid = "";
	DirectoryState.DirectoryType type;
	long dbId;

	public DocumentRecord() {
	}

	@Override
	public DocumentRecord clone() throws CloneNotSupportedException {
		return (DocumentRecord) super.clone();
	}

	/**
	 * The path joins the type key and the uuid, so key "k" and uuid "u1" give "k/u1". It throws if
	 * the type is null, as it is after the no-argument constructor.
	 */
	public String getPath() {
		return type.getKey() + "/" + getUuid();
	}

	public String getFormatted(FilterValue.ItemsMode itemsMode) {
		return Database.getChildUuids(uuid, type, itemsMode);
	}

	public DocumentRecord getParent() {
		return MyApplication.getAppState().getFolder(type, parentUuid);
	}

	/**
	 * A database-loaded entry of any type other than clients gets null. For clients, the stored
	 * integer status is looked up by the escaped uuid and converted.
	 */
	public MyApplication.ClientStatus getStatus() {
		if (isCreatedOnPda())
			return MyApplication.ClientStatus.CreatedOnPDA;
		if (type == DirectoryState.DirectoryType.CLIENTS)
			return AppUtils.intToExportStatus(
					(int) Database.queryLong("status", "clients", "uuid = " + DatabaseUtils.sqlEscapeString(uuid)));
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		DocumentRecord item = (DocumentRecord) o;
		return Objects.equals(uuid, item.uuid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uuid);
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean hasNoUuid() {
		return uuid.isEmpty();
	}

	public boolean isCreatedOnPda() {
		return dbId == 0;
	}

	DocumentRecord(DirectoryState.DirectoryType type) {
		this.type = type;
	}

	/**
	 * An empty uuid, or a uuid with no matching row, leaves every field at its default, so
	 * hasNoUuid and isCreatedOnPda both return true afterwards. Only the first matching row is
	 * read.
	 */
	DocumentRecord(String uuid, DirectoryState.DirectoryType type) {
		this.type = type;
		if (uuid.isEmpty())
			return;
		Cursor c = Database.rawQuery(
				"SELECT _id, name, code, is_folder, parent FROM `" + type.getKey() + "`"
						+ " WHERE uuid=" + DatabaseUtils.sqlEscapeString(uuid));
		if (c != null) {
			try {
				if (c.moveToNext()) {
					this.uuid = uuid;
					dbId = AppUtils.getCursorLong(c, "_id");
					code = AppUtils.getCursorString(c, "code");
					folder = AppUtils.getCursorBoolean(c, "is_folder");
					name = AppUtils.getCursorString(c, "name");
					parentUuid = AppUtils.getCursorString(c, "parent");
				}
			} finally {
				c.close();
			}
		}
	}
}
