/*
 * Represents a product directory record and answers pricing questions about it. The constructor
 * loads the product in one query joined with its price group name, a picture file name and a
 * scancode. Prices go from the agreement to a price type through the product's price group, then
 * to the prices table. Discounts are looked up per client first and per partner second. A zero
 * from any lookup is treated as nothing found and triggers the next fallback.
 */
package ua.calvemex.sync;

import android.database.Cursor;
import android.database.DatabaseUtils;

public class Product extends DocumentRecord implements Cloneable {
	String article = "";
	String mainUnit = "";
	String priceGroup = "";
	String priceGroupName = "";
	String picture = "";
	String barcode = "";
	double rest;

	/**
	 * Example: with both settings on, code 7, article AB, name Milk and rest text 5 pcs give "7.
	 * AB. Milk (5 pcs)"; the code comes first because it is prefixed last.
	 */
	public String getDisplayName(String restString) {
		if (hasNoUuid()) {
			return MyApplication.getInstance().getString(R.string.ObjectNotFound);
		}
		String displayName = name;
		if (AppSettings.showArticle && !article.isEmpty()) {
			displayName = article + ". " + displayName;
		}
		if (AppSettings.showCode && !code.isEmpty()) {
			displayName = code + ". " + displayName;
		}
		if (!restString.isEmpty()) {
			displayName += " (" + restString + ")";
		}
		return displayName;
	}

	public double getDiscount(Client client, Partner partner) {
		double discount = 0;
		// client and partner must not be null; a record without a uuid only skips its own lookup.
		if (!client.hasNoUuid()) {
			discount = Database.queryDouble("discount", "client_discounts", "client = " + DatabaseUtils.sqlEscapeString(client.getUuid()) + " AND product = " + DatabaseUtils.sqlEscapeString(getUuid()));
		}
		// A client discount of exactly zero counts as none and falls through to the partner table.
		if (discount != 0 || partner.hasNoUuid()) {
			return discount;
		}
		// Partner discounts are keyed on the uuid of getParent(), not on this product's uuid.
		discount = Database.queryDouble("discount", "partner_discounts", "partner = "+DatabaseUtils.sqlEscapeString(partner.getUuid())+" AND product = "+DatabaseUtils.sqlEscapeString(getParent().getUuid()));
		return discount;
	}

	public double getPrice(String characteristicUuid, String agreementUuid) {
		// Without an agreement, or without a price type for this price group, the price is 0.
		String priceType = getPriceType(agreementUuid);
		if (priceType.isEmpty()) {
			return 0;
		}
		return getPriceForDescription(characteristicUuid, priceType);
	}

	public double getPriceForDescription(String characteristicUuid, String priceType) {
		String query = "product = " + DatabaseUtils.sqlEscapeString(getUuid()) + " AND description = " + DatabaseUtils.sqlEscapeString(characteristicUuid) + " AND price_type = " + DatabaseUtils.sqlEscapeString(priceType);
		double price = Database.queryDouble("price", "prices", query);
		// Example: a zero price for characteristic C retries the same price type with an empty
		// description, while an empty characteristic returns the first result as is.
		if (price != 0 || characteristicUuid.isEmpty()) {
			return price;
		}
		query = "product = " + DatabaseUtils.sqlEscapeString(getUuid()) + " AND description = '' AND price_type = " + DatabaseUtils.sqlEscapeString(priceType);
		price = Database.queryDouble("price", "prices", query);
		return price;
	}

	public String getPriceType(String contractUuid) {
		if (contractUuid.isEmpty()) {
			return "";
		}
		String fieldName = "price_type";
		String tableName = "agreement_pricegroups";
		// The agreement is matched against this product's price group, so all products in one
		// price group share a price type.
		String query = "agreement = " + DatabaseUtils.sqlEscapeString(contractUuid) + " AND price_group = " + DatabaseUtils.sqlEscapeString(priceGroup);
		String priceType = Database.queryString(fieldName, tableName, query);
		return priceType;
	}

	Product(String uuid) {
		this.type = DirectoryState.DirectoryType.PRODUCTS;
		if (uuid.isEmpty()) {
			return;
		}
		// MIN over the left-joined pictures folds several picture rows into one result row and
		// picks the smallest file name; the barcode subquery likewise takes the smallest scancode.
		String query = "SELECT " +
				"products._id, " +
				"products.code, " +
				"products.is_folder, " +
				"products.parent, " +
				"products.name, " +
				"products.rest, " +
				"products.article, " +
				"products.main_unit, " +
				"products.price_group, " +
				"pricegroups.name AS price_group_name, " +
				"MIN(pictures.file_name) AS picture, " +
				"(SELECT MIN(scancode) FROM `scancodes` WHERE scancodes.item = products.uuid) AS barcode " +
				"FROM `products` " +
				"LEFT JOIN pricegroups ON products.price_group = pricegroups.uuid " +
				"LEFT JOIN pictures ON products.uuid = pictures.item " +
				"WHERE products.uuid=" + DatabaseUtils.sqlEscapeString(uuid);
		Cursor cursor = Database.rawQuery(query);
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					setUuid(uuid);
					dbId = AppUtils.getCursorLong(cursor, "_id");
					code = AppUtils.getCursorString(cursor, "code");
					folder = AppUtils.getCursorBoolean(cursor, "is_folder");
					parentUuid = AppUtils.getCursorString(cursor, "parent");
					name = AppUtils.getCursorString(cursor, "name");
					rest = AppUtils.getCursorDouble(cursor, "rest");
					article = AppUtils.getCursorString(cursor, "article");
					mainUnit = AppUtils.getCursorString(cursor, "main_unit");
					priceGroup = AppUtils.getCursorString(cursor, "price_group");
					priceGroupName = AppUtils.getCursorString(cursor, "price_group_name");
					picture = AppUtils.getCursorString(cursor, "picture");
					barcode = AppUtils.getCursorString(cursor, "barcode");
				}
			} finally {
				cursor.close();
			}
		}
	}
}
