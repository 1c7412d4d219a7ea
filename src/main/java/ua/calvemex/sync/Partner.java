/*
 * Represents a partner directory record loaded by uuid from the partners table, plus lookups of
 * its segments, clients and agreements. Each lookup escapes the uuid with sqlEscapeString,
 * collects one column from every matching row and closes the cursor in a finally block. A null
 * cursor yields an empty list.
 */
package ua.calvemex.sync;

import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;

public class Partner extends DocumentRecord implements Cloneable {
	String address = "";
	double account;
	String telephone = "";

	@Override
	public Partner clone() throws CloneNotSupportedException {
		return (Partner) super.clone();
	}

	/**
	 * Agreements are found in two steps: first the partner's segments, then agreements tied either
	 * directly to the partner or to any of those segments.
	 */
	public ArrayList<String> getAgreementUuids() {
		ArrayList<String> segmentsUuids = new ArrayList<>();
		ArrayList<String> contractUuids = new ArrayList<>();
		String query = "SELECT segment FROM `partner_segments` WHERE partner = " + DatabaseUtils.sqlEscapeString(getUuid());
		Cursor cursor = Database.rawQuery(query);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					segmentsUuids.add(AppUtils.getCursorString(cursor, "segment"));
				}
			} finally {
				cursor.close();
			}
		}
		query = "SELECT uuid FROM `agreements` WHERE partner = " + DatabaseUtils.sqlEscapeString(getUuid())
				+ " OR segment IN (" + joinEscaped(segmentsUuids) + ")";
		cursor = Database.rawQuery(query);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					contractUuids.add(AppUtils.getCursorString(cursor, "uuid"));
				}
			} finally {
				cursor.close();
			}
		}
		return contractUuids;
	}

	/**
	 * Example: a, null and b become 'a', '', 'b', with null escaped as an empty string.
	 */
	private static String joinEscaped(ArrayList<String> values) {
		StringBuilder builder = new StringBuilder();
		for (String value : values) {
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(DatabaseUtils.sqlEscapeString(value != null ? value : ""));
		}
		return builder.toString();
	}


	public ArrayList<String> getClientUuids() {
		ArrayList<String> clientUuids = new ArrayList<>();
		String query = "SELECT uuid FROM `clients` WHERE partner = " + DatabaseUtils.sqlEscapeString(getUuid());
		Cursor cursor = Database.rawQuery(query);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					clientUuids.add(AppUtils.getCursorString(cursor, "uuid"));
				}
			} finally {
				cursor.close();
			}
		}
		return clientUuids;
	}

	public ArrayList<String> getSegments() {
		ArrayList<String> segmentUuids = new ArrayList<>();
		String query = "SELECT segment FROM `partner_segments` WHERE partner = " + DatabaseUtils.sqlEscapeString(getUuid());
		Cursor cursor = Database.rawQuery(query);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					segmentUuids.add(AppUtils.getCursorString(cursor, "segment"));
				}
			} finally {
				cursor.close();
			}
		}
		return segmentUuids;
	}


	public Partner() {
		this.type = DirectoryState.DirectoryType.PARTNERS;
	}

	/**
	 * An empty uuid leaves a blank partner without querying; when no row matches, the uuid is not
	 * set and the fields keep their defaults.
	 */
	Partner(String uuid) {
		this.type = DirectoryState.DirectoryType.PARTNERS;
		if (uuid.isEmpty()) {
			return;
		}
		String query = "SELECT _id, code, is_folder, parent, name, address, telephone, account FROM `partners` WHERE uuid=" + DatabaseUtils.sqlEscapeString(uuid);
		Cursor cursor = Database.rawQuery(query);
		if (cursor != null) {
			try {
				// Only the first matching row is read.
				if (cursor.moveToNext()) {
					setUuid(uuid);
					dbId = AppUtils.getCursorLong(cursor, "_id");
					code = AppUtils.getCursorString(cursor, "code");
					folder = AppUtils.getCursorBoolean(cursor, "is_folder");
					parentUuid = AppUtils.getCursorString(cursor, "parent");
					name = AppUtils.getCursorString(cursor, "name");
					address = AppUtils.getCursorString(cursor, "address");
					telephone = AppUtils.getCursorString(cursor, "telephone");
					account = AppUtils.getCursorDouble(cursor, "account");
				}
			} finally {
				cursor.close();
			}
		}
	}
}
