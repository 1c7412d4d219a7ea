package ua.calvemex.sync;

import android.database.Cursor;

import java.util.ArrayList;

public class Client extends DocumentRecord implements Cloneable {
	String address = "";
	String telephone = "";
	/** clients.account, the client's debt; ClientActivity reads it as totalDebt, DocumentActivity as debt. */
	double totalDebt;
	double debt;
	/** The text a map marker of the client shows. */
	String info = "";
	private String latLng = "";

	@Override
	public Client clone() throws CloneNotSupportedException {
		return (Client) super.clone();
	}

	/** The stored coordinates as "lat, lng" text, "" when none were recorded. */
	public String getLatLng() {
		return latLng;
	}

	/**
	 * Documents that name the client in their header or, for visit plans, in a line.
	 */
	public ArrayList<Document> getDocuments() {
		ArrayList<Document> documents = new ArrayList<>();
		if (hasNoUuid() || Database.database == null)
			return documents;
		for (Document.DocumentType type : Document.allTypes()) {
			String table = type.getTableName();
			// Visit plans keep the client on each line, so their document uuids come from the
			// lines table, with DISTINCT so a plan with several lines for the client appears once.
			// Other types are queried only when their table has a client column and are skipped
			// otherwise.
			String query = type == Document.DocumentType.VISIT_PLAN ?
					"SELECT DISTINCT document AS uuid FROM `" + table + "_lines` WHERE client = ?" :
					Database.hasColumn(table, "client") ? "SELECT uuid FROM `" + table + "` WHERE client = ?" : null;
			if (query == null)
				continue;
			try (Cursor cursor = Database.database.rawQuery(query, new String[]{getUuid()})) {
				while (cursor.moveToNext()) {
					documents.add(Document.create(AppUtils.getCursorString(cursor, "uuid"), type, false));
				}
			} catch (Exception e) {
				AppUtils.logError(e.toString(), "7a68a45e-c737-4985-bf7a-c5775bcacf96");
			}
		}
		return documents;
	}

	/**
	 * Deletes the client with its contracts and delivery addresses. Returns false when nothing
	 * was deleted.
	 */
	public boolean delete() {
		if (hasNoUuid() || Database.database == null)
			return false;
		String[] args = {getUuid()};
		try {
			// Contracts and addresses go first and are deleted even when no clients row matches;
			// the result reflects only the clients row.
			Database.database.delete("contracts", "client = ?", args);
			Database.database.delete("addresses", "client = ?", args);
			return Database.database.delete("clients", "uuid = ?", args) > 0;
		} catch (Exception e) {
			AppUtils.logError(e.toString(), "6079958a-8af3-4519-8570-1d5275db06de");
			return false;
		}
	}

	public Client() {
		this.type = DirectoryState.DirectoryType.CLIENTS;
	}

	public Client(String uuid) {
		this.type = DirectoryState.DirectoryType.CLIENTS;
		// An empty uuid skips the query and leaves an unloaded client. If no row matches, the
		// uuid is also left unset.
		if (uuid.isEmpty() || Database.database == null) {
			return;
		}
		String query = "SELECT _id, code, is_folder, parent, name, address, telephone, account, lat_lng FROM `clients` WHERE uuid = ?";
		try (Cursor cursor = Database.database.rawQuery(query, new String[]{uuid})) {
			if (cursor.moveToNext()) {
				setUuid(uuid);
				dbId = AppUtils.getCursorLong(cursor, "_id");
				code = AppUtils.getCursorString(cursor, "code");
				folder = AppUtils.getCursorBoolean(cursor, "is_folder");
				parentUuid = AppUtils.getCursorString(cursor, "parent");
				name = AppUtils.getCursorString(cursor, "name");
				address = AppUtils.getCursorString(cursor, "address");
				telephone = AppUtils.getCursorString(cursor, "telephone");
				// Both fields start from the same account value.
				totalDebt = debt = AppUtils.getCursorDouble(cursor, "account");
				latLng = AppUtils.getCursorString(cursor, "lat_lng");
				// The marker text starts as the name.
				info = name;
			}
		} catch (Exception e) {
			AppUtils.logError(e.toString(), "d63fa2aa-a267-46f4-9045-1efb8d9a3e76");
		}
	}
}
