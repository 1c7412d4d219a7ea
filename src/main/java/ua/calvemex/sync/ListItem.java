/*
 * Turns one cursor row of a directory query into the strings a list row shows. ColumnIndexes
 * resolves every column position once per cursor, using -1 for absent columns, and is meant to be
 * shared by all items read from that cursor. The item constructor then reads only the columns that
 * are present and allowed by AppSettings. For clients, partners and contracts, the article and
 * price fields are reused for address, account or company. The shared ColumnIndexes also records
 * whether any item carried a non-zero text or background colour flag.
 */
package ua.calvemex.sync;

import android.database.Cursor;

public class ListItem {
	long id;
	boolean isFolder, existsSales;
	String uuid = "";
	String name = "";
	String priceGroupName = "";
	String article = "";
	String restText = "";
	String price = "";
	String picture = "";
	ColumnIndexes columns;
	int sameFlag, colorFlag;

	static class ColumnIndexes {
		boolean textColored, backgroundColored; // служебные
		int idIndex, uuidIndex, isFolderIndex, codeIndex, nameIndex, 
		mainUnitNameIndex, priceGroupNameIndex, articleIndex, priceIndex, restIndex, 
		pictureIndex, existsSalesIndex, addressIndex, accountIndex, companyIndex, textColorIndex, backgroundColorIndex;

		boolean hasAccount() {
			return accountIndex != -1;
		}

		boolean hasAddress() {
			return addressIndex != -1;
		}

		boolean hasArticle() {
			return articleIndex != -1;
		}

		boolean hasBackgroundColor() {
			return backgroundColorIndex != -1;
		}

		boolean hasCompany() {
			return companyIndex != -1;
		}

		boolean hasExistsSales() {
			return existsSalesIndex != -1;
		}

		boolean hasIsFolder() {
			return isFolderIndex != -1;
		}

		boolean hasMainUnitName() {
			return mainUnitNameIndex != -1;
		}

		boolean hasPicture() {
			return pictureIndex != -1;
		}

		boolean hasPrice() {
			return priceIndex != -1;
		}

		boolean hasPriceGroupName() {
			return priceGroupNameIndex != -1;
		}

		boolean hasRest() {
			return restIndex != -1;
		}

		boolean hasTextColor() {
			return textColorIndex != -1;
		}

		/**
		 * Any read failure yields 0.0 instead of an exception.
		 */
		double readDouble(Cursor cursor, int index) {
			try {
				return cursor.getDouble(index);
			}
			catch (Exception e) {
				return 0.0;
			}
		}

		/**
		 * Returns an empty string both for SQL NULL and for a failed read, so callers never
		 * receive null.
		 */
		String readString(Cursor cursor, int index) {
			String str = "";
			try {
				str = cursor.getString(index);
			}
			catch (Exception e) {}
			return str != null ? str : "";
		}

		/**
		 * getColumnIndex gives -1 for any column the query did not select, which is what the has
		 * methods test.
		 */
		ColumnIndexes(Cursor cursor) {
			idIndex = cursor.getColumnIndex("_id");
			uuidIndex = cursor.getColumnIndex("uuid");
			isFolderIndex = cursor.getColumnIndex("is_folder");
			codeIndex = cursor.getColumnIndex("code");
			nameIndex = cursor.getColumnIndex("name");
			mainUnitNameIndex = cursor.getColumnIndex("main_unit_name");
			priceGroupNameIndex = cursor.getColumnIndex("price_group_name");
			articleIndex = cursor.getColumnIndex("article");
			priceIndex = cursor.getColumnIndex("price");
			restIndex = cursor.getColumnIndex("rest");
			pictureIndex = cursor.getColumnIndex("picture");
			existsSalesIndex = cursor.getColumnIndex("exists_sales");
			addressIndex = cursor.getColumnIndex("address");
			accountIndex = cursor.getColumnIndex("account");
			companyIndex = cursor.getColumnIndex("company");
			textColorIndex = cursor.getColumnIndex("text_color");
			backgroundColorIndex = cursor.getColumnIndex("background_color");
		}
	}

	/**
	 * The columns argument must describe this same cursor, or the indexes would point at the wrong
	 * columns.
	 */
	ListItem(Cursor cursor, DirectoryState.DirectoryType type, ColumnIndexes columns) {
		this.columns = columns;
		id = cursor.getLong(columns.idIndex);
		uuid = columns.readString(cursor, columns.uuidIndex);
		if (columns.hasIsFolder()) {
			isFolder = (cursor.getInt(columns.isFolderIndex) == 1);
		}
		// Example: with showCode on, code A12 and name Milk give "A12. Milk", while an empty code
		// gives just "Milk"; folders always use the bare name.
		if (!AppSettings.showCode || isFolder || columns.codeIndex == -1) {
			name = columns.readString(cursor, columns.nameIndex);
		}
		else {
			name = columns.readString(cursor, columns.codeIndex);
			if (!name.isEmpty()) {
				name = name+". ";
			}
			name = name + columns.readString(cursor, columns.nameIndex);
		}
		// Folders keep only id, uuid and name; no type-specific or colour fields are read for
		// them.
		if (isFolder) {
			return;
		}
		if (type == DirectoryState.DirectoryType.PRODUCTS) {
			if (AppSettings.showPriceGroup && columns.hasPriceGroupName()) {
				priceGroupName = columns.readString(cursor, columns.priceGroupNameIndex);
			}
			if (AppSettings.showArticle && columns.hasArticle()) {
				article = columns.readString(cursor,columns.articleIndex);
			}
			// The rest text needs both the quantity column and the unit name column; if either is
			// absent it stays empty.
			if (columns.hasRest() && columns.hasMainUnitName()) {
				restText = AppUtils.formatWithUnit(columns.readDouble(cursor, columns.restIndex),
						columns.readString(cursor, columns.mainUnitNameIndex));
			}
			if (AppSettings.showPrice && columns.hasPrice()) {
				price = AppUtils.formatAmount(cursor.getDouble(columns.priceIndex));
			}
			if (AppSettings.showFastImages && columns.hasPicture()) {
				picture = columns.readString(cursor, columns.pictureIndex);
			}
			if (columns.hasExistsSales()) {
				existsSales = (cursor.getInt(columns.existsSalesIndex) == 1);
			}
		}
		else if (type == DirectoryState.DirectoryType.CLIENTS) {
			if (columns.hasAddress()) {
				// For clients, the article field holds the address and the price field holds the
				// formatted account.
				article = columns.readString(cursor, columns.addressIndex);
			}
			if (columns.hasAccount()) {
				price = AppUtils.formatAmount(columns.readDouble(cursor, columns.accountIndex));
			}
		}
		else if (type == DirectoryState.DirectoryType.PARTNERS) {
			if (columns.hasAccount()) {
				price = AppUtils.formatAmount(columns.readDouble(cursor, columns.accountIndex));
			}
		}
		else if (type == DirectoryState.DirectoryType.CONTRACTS) {
			if (columns.hasCompany()) {
				article = columns.readString(cursor, columns.companyIndex);
			}
		}
		// A non-zero flag sets the shared flag on columns, and nothing here clears it, so it stays
		// true for the whole list once any item is coloured.
		if (columns.hasTextColor()) {
			sameFlag = cursor.getInt(columns.textColorIndex);
			if (sameFlag != 0) {
				columns.textColored = true;
			}
		}
		if (columns.hasBackgroundColor()) {
			colorFlag = cursor.getInt(columns.backgroundColorIndex);
			if (colorFlag != 0) {
				columns.backgroundColored = true;
			}
		}
	}
}
