/*
 * Turns one cursor row of a document list into display fields: a title from the date and
 * optionally the code, status and posting state, up to three property strings, an address line, a
 * comment, a sum and a background colour. One ColumnIndexes is resolved per cursor and shared by
 * every DocumentRow built from it. Optional columns missing from the query have index -1 and are
 * skipped through the has checks. Each row also raises the shared backgroundColorSet flag when it
 * carries a non-zero colour.
 */
package ua.calvemex.sync;

import android.database.Cursor;

public class DocumentRow {

    long id;
    String uuid = "";
    String title = "";
    String property1 = "";
    String property2 = "";
    String property3 = "";
    String address = "";
    String comment = "";
    MyApplication.ClientStatus status;
    Document.PostingState posting;
    boolean isProtected;
    double sum;
    int backgroundColor;

    /**
     * Shared with the other rows from the same cursor; the constructor writes backgroundColorSet
     * on it.
     */
    ColumnIndexes columns;

    DocumentRow(Cursor cur, ColumnIndexes columns) {
        this.columns = columns;
        // The date, _id, status, posting and is_protected columns are read with no presence check,
        // so the constructor relies on the query returning all of them.
        String dateVal = AppUtils.convertDateFormat(cur.getString(columns.dateIndex), false);
        id = cur.getLong(columns.idIndex);
        uuid = columns.readString(cur, columns.uuidIndex);
        // With document numbers shown, the title is the code, a dot and a space, then the
        // converted date; for example, code 17 gives "17. " followed by the date.
        if(AppSettings.showDocumentNumber) {
            String codeVal = columns.readString(cur, columns.codeIndex);
            title = codeVal + ". " +dateVal;
        } else {
            title = dateVal;
        }
        status = AppUtils.intToExportStatus(cur.getInt(columns.statusIndex));
        posting = Document.postingFrom(cur.getInt(columns.postingIndex));
        // Only the value 1 counts as protected; any other integer gives false.
        isProtected = cur.getInt(columns.isProtectedIndex) == 1;
        if(columns.hasProperty1())
            property1 = columns.readString(cur, columns.property1Index);
        if(columns.hasProperty2())
            property2 = columns.readString(cur, columns.property2Index);
        if(columns.hasProperty3())
            property3 = columns.readString(cur, columns.property3Index);
        // store_name fills property3 only as a fallback, when the Property3 column is absent or
        // reads as empty.
        if(property3.isEmpty() && columns.hasStoreName())
            property3 = columns.readString(cur, columns.storeNameIndex);
        // A non-empty delivery_address_as_item value wins over address. Both are ignored unless
        // showDeliveryAddress is on and the address column exists.
        if(AppSettings.showDeliveryAddress && columns.hasAddress()) {
            String deliveryAddress = "";
            if(columns.hasDeliveryAddressAsItem())
                deliveryAddress = columns.readString(cur, columns.deliveryAddressAsItemIndex);
            if(!deliveryAddress.isEmpty())
                address = deliveryAddress;
            else if(columns.hasAddress())
                address = columns.readString(cur, columns.addressIndex);
        }
        // The shipping date is appended to whatever address holds, joined by " / " only when
        // address is non-empty. For example, "Main St" becomes "Main St / " plus the converted
        // date. With showShippingDate off, shippingDate stays "" and address is left as is.
        if(columns.hasShippingDate()) {
            String shippingDate = "";
            if(AppSettings.showShippingDate)
                shippingDate = columns.readString(cur, columns.shippingDateIndex);
            if(!shippingDate.isEmpty()) {
                if(!address.isEmpty()) address += " / ";
                address += AppUtils.convertDateFormat(shippingDate, true);
            }
        }
        if(columns.hasComment()) {
            comment = columns.readString(cur, columns.commentIndex);
        }
        if(columns.hasSum())
            sum = cur.getDouble(columns.sumIndex);
        // backgroundColorSet is only ever raised here, never cleared, so once any row has a
        // non-zero colour the shared flag stays true.
        if(columns.hasBackgroundColor()) {
            backgroundColor = cur.getInt(columns.backgroundColorIndex);
            if (backgroundColor != 0) columns.backgroundColorSet = true;
        }
    }

    /**
     * Column positions are looked up by name once per cursor; getColumnIndex yields -1 for a name
     * the cursor lacks.
     */
    static class ColumnIndexes {
        int idIndex;
        int uuidIndex;
        int dateIndex;
        int codeIndex;
        int property1Index;
        int property2Index;
        int property3Index;
        int addressIndex;
        int shippingDateIndex;
        int commentIndex;
        int sumIndex;
        int storeNameIndex;
        int statusIndex;
        int isProtectedIndex;
        int postingIndex;
        int deliveryAddressAsItemIndex;
        int backgroundColorIndex;

        /**
         * Starts false and is set true by DocumentRow when a row has a non-zero background_color.
         */
        boolean backgroundColorSet;

        ColumnIndexes(Cursor cursor) {
            idIndex = cursor.getColumnIndex("_id");
            uuidIndex = cursor.getColumnIndex("uuid");
            dateIndex = cursor.getColumnIndex("date");
            codeIndex = cursor.getColumnIndex("code");
            property1Index = cursor.getColumnIndex("Property1");
            property2Index = cursor.getColumnIndex("Property2");
            property3Index = cursor.getColumnIndex("Property3");
            addressIndex = cursor.getColumnIndex("address");
            shippingDateIndex = cursor.getColumnIndex("shipping_date");
            commentIndex = cursor.getColumnIndex("comment");
            sumIndex = cursor.getColumnIndex("sum");
            storeNameIndex = cursor.getColumnIndex("store_name");
            statusIndex = cursor.getColumnIndex("status");
            isProtectedIndex = cursor.getColumnIndex("is_protected");
            postingIndex = cursor.getColumnIndex("posting");
            deliveryAddressAsItemIndex = cursor.getColumnIndex("delivery_address_as_item");
            backgroundColorIndex = cursor.getColumnIndex("background_color");
        }

        /**
         * Returns "" instead of null for an SQL NULL, and also when getString throws, so callers
         * can test isEmpty without null checks.
         */
        String readString(Cursor cursor, int columnIndex) {
            String value = "";
            try {value = cursor.getString(columnIndex);} catch(Exception ignored) {}
            if(value == null) value = "";
            return value;
        }

        /**
         * Each has test is true when the column exists in the cursor, whatever the value in a
         * given row.
         */
        boolean hasAddress() {return addressIndex != -1;}
        boolean hasProperty1() {return property1Index != -1;}
        boolean hasProperty2() {return property2Index != -1;}
        boolean hasProperty3() {return property3Index != -1;}
        boolean hasShippingDate() {return shippingDateIndex != -1;}
        boolean hasComment() {return commentIndex != -1;}
        boolean hasSum() {return sumIndex != -1;}
        boolean hasStoreName() {return storeNameIndex != -1;}
        boolean hasDeliveryAddressAsItem() {return deliveryAddressAsItemIndex != -1;}
        boolean hasBackgroundColor() {return backgroundColorIndex != -1;}

    }
}
