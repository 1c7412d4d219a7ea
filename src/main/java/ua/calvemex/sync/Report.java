/*
 * Builds tabular reports from the local database for display in weighted LinearLayout rows. A
 * Report gets its type and reportId from the constructor or applyFilter, and initColumns then
 * defines up to four value columns. One of the load methods runs a query, builds a ColumnIndexes
 * map from the result's column names, and turns each cursor row into a ReportRow whose values line
 * up with those columns. Group rows sit at level 1, and calculateTotals recomputes their values
 * from the level 2 rows that follow them. Static helpers read report definitions (name, query,
 * fields, resources, pages) stored as JSON in the reports table, and only reportId survives
 * parceling.
 */
package ua.calvemex.sync;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.base.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Report implements Parcelable {

    // Настройки
    public final int rowLimit = 10000;

    // Фиксированные данные отчёта
    enum ReportType {
        //	Отчёт				раскрыть	подробно	считать итоги
        UNDEFINED				(false, 	false,		false),
        PRICE_LIST				(true, 		true, 		true),
        ORDERS					(true, 		true, 		true),
        SALES					(true, 		true, 		true),
        SALE_RETURNS			(true, 		true, 		true),
        PAYMENT					(true, 		true, 		true),
        PURCHASE_ORDERS			(true, 		true, 		true),
        PURCHASES				(true, 		true, 		true),
        DEBTS					(true, 		true, 		true),
        PartnerDebts			(true, 		true, 		true),
        Calculations			(true, 		true, 		true),
        Inventory				(true, 		true, 		true),
        DEPENDENCE				(false, 	false, 		false),
        CONTRACT_PRICES			(false, 	true, 		false),
        UNIVERSAL				(false, 	true, 		true);

        ReportType(boolean grouped, boolean detailed, boolean calculated) {
            this.grouped = grouped;
            this.detailed = detailed;
            this.calculated = calculated;
        }
        public final boolean grouped;
        public final boolean detailed;
        public final boolean calculated;

        /**
         * Returns a localized title. The grouped argument picks the chosen-client variant for
         * ORDERS and SALES and the chosen-document variant for Calculations; other types ignore
         * it. It shadows the enum's grouped flag. UNIVERSAL takes its title from the name column
         * of the reports row whose _id is reportId, and UNDEFINED falls through to an empty
         * string.
         */
        public String getTitle(int reportId, boolean grouped) {
            final Context context = MyApplication.getInstance();
            if (this == ORDERS)						return context.getString(grouped ? R.string.ReportOrders_ChoosenClient	 : R.string.ReportOrders);
            if (this == ReportType.SALES)			return context.getString(grouped ? R.string.ReportSales_ChoosenClient	 : R.string.ReportSales);
            if (this == PAYMENT)					return context.getString(R.string.ReportPayments);
            if (this == DEBTS)						return context.getString(R.string.ReportDepts);
            if (this == PartnerDebts)				return context.getString(R.string.ReportPartnerDebts);
            if (this == PURCHASE_ORDERS)			return context.getString(R.string.ReportPurchaseOrders);
            if (this == PURCHASES)					return context.getString(R.string.ReportPurchases);
            if (this == Inventory)					return context.getString(R.string.ReportInventory);
            if (this == PRICE_LIST)					return context.getString(R.string.ReportProducts);
            if (this == SALE_RETURNS)				return context.getString(R.string.ReportSaleReturns);
            if (this == Calculations)				return context.getString(grouped ? R.string.ReportCalculations_ChoosenDocument : R.string.ReportCalculations);
            if (this == DEPENDENCE)					return context.getString(R.string.DependenceStructure);
            if (this == CONTRACT_PRICES)			return context.getString(R.string.PricesThisContract);
            if (this == UNIVERSAL)					return Database.queryString("name", "reports", "_id=" + reportId);
            return "";
        }
    }
    /**
     * Starts as UNDEFINED and is set by the constructor or applyFilter. getQuery and initColumns
     * read it, and so does updateHidden in each new ValueColumn.
     */
    ReportType type = ReportType.UNDEFINED;



    /**
     * Maps a stored name to a constant by exact, case-sensitive match. "PartnerDebts" gives
     * PartnerDebts, while "PARTNERDEBTS", null or an empty string give UNDEFINED, because valueOf
     * throws for unknown names and the catch absorbs it.
     */
    public static ReportType parseType(String value) {
        if (TextUtils.isEmpty(value)) return ReportType.UNDEFINED;
        try {
            return Report.ReportType.valueOf(value);
        } catch (Exception e) {
            return Report.ReportType.UNDEFINED;
        }
    }

    // Опорные точки - идентификаторы используемых столбцов
    class ColumnIndexes {
        int
                code,                                      	// код строки
                level,										// уровень группировки строки (1 - для первой группы и т.п.)
                groupUuid,									// идентификатор группы
                groupName,									// название группы строки
                groupNameExt,								// идентификаторы, которыми дополняется название группы
                groupIdentify,
                detailUuid,
                detailName,									// название товара (номенклатурной позиции)
                detailNameExt,								// идентификаторы, которыми дополняется название номенклатурной позиции
                detailIdentify,
                detail2Uuid,
                detail2Name,
                detail2NameExt,
                detail2Identify,
                textColor,									// цвет текста строки детального или группового уровня
                backgroundColor;							// цвет фона строки детального или группового уровня

        /**
         * Slot i holds the position of column resource(i+1). The four slots match the cap of four
         * value columns.
         */
        int[] resourceColumns = new int[] {-1, -1, -1, -1};	// номера столбцов для ресурсов

        /**
         * Leaves every single index at 0 and each resource slot at -1. Every load method replaces
         * this instance with one built from its cursor before reading rows.
         */
        ColumnIndexes() {
        }

        /**
         * Each has method tests for the -1 that Cursor.getColumnIndex returns for a missing
         * column.
         */
        boolean hasGroupUuid() {
            return groupUuid != -1;
        }
        boolean hasGroupName() {
            return groupName != -1;
        }
        boolean hasGroupIdentify() {
            return groupIdentify != -1;
        }
        boolean hasDetailUuid() {
            return detailUuid != -1;
        }
        boolean hasDetailName() {
            return detailName != -1;
        }
        boolean hasDetailIdentify() {
            return detailIdentify != -1;
        }
        boolean hasDetail2Uuid() {
            return detail2Uuid != -1;
        }
        boolean hasDetail2Name() {
            return detail2Name != -1;
        }
        boolean hasDetail2Identify() {
            return detail2Identify != -1;
        }
        boolean hasTextColor() {
            return textColor != -1;
        }
        boolean hasBackgroundColor() {
            return backgroundColor != -1;
        }

        /**
         * Reads never throw: a failed read or an SQL NULL becomes an empty string, so callers can
         * concatenate and compare without null checks.
         */
        String readString(Cursor cursor, int columnIndex) {
            String result = "";
            try {
                result = cursor.getString(columnIndex);
            } catch (Exception ignore) { }
            return result != null ? result : "";

        }
        /**
         * A failed read gives 0, so a bad value adds nothing to group totals.
         */
        double readDouble(Cursor cursor, int columnIndex) {
            try {
                return cursor.getDouble(columnIndex);
            } catch (Exception e) {
                return 0;
            }
        }
        /**
         * A failed read gives 0, which for text_color and background_color leaves the row's colour
         * field at 0.
         */
        int readInt(Cursor cursor, int columnIndex) {
            try {
                return cursor.getInt(columnIndex);
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Looks up each aliased column once. A query opts into a feature just by selecting a
         * column with that alias; for example, selecting group_uuid turns on grouping in
         * loadGroups.
         */
        ColumnIndexes(Cursor cursor) {
            code = cursor.getColumnIndex("code");
            level = cursor.getColumnIndex("level");
            groupUuid = cursor.getColumnIndex("group_uuid");
            groupName = cursor.getColumnIndex("group_name");
            groupNameExt = cursor.getColumnIndex("group_name_ext");
            groupIdentify = cursor.getColumnIndex("group_identify");
            detailUuid = cursor.getColumnIndex("detail_uuid");
            detailName = cursor.getColumnIndex("detail_name");
            detailNameExt = cursor.getColumnIndex("detail_name_ext");
            detailIdentify = cursor.getColumnIndex("detail_identify");
            detail2Uuid = cursor.getColumnIndex("detail2_uuid");
            detail2Name = cursor.getColumnIndex("detail2_name");
            detail2NameExt = cursor.getColumnIndex("detail2_name_ext");
            detail2Identify = cursor.getColumnIndex("detail2_identify");
            textColor = cursor.getColumnIndex("text_color");
            backgroundColor = cursor.getColumnIndex("background_color");

            resourceColumns = new int[4];
            // resource1 through resource4 fill slots 0 through 3. A query that selects only
            // resource1 and resource3 leaves slots 1 and 3 at -1, and those values stay 0 in each
            // row.
            for (int i = 0; i<4; i++) {
                int index = cursor.getColumnIndex("resource" + (i + 1));
                if (index != -1) {
                    resourceColumns[i] = index;
                } else {
                    resourceColumns[i] = -1;
                }
            }
        }
    }

    ColumnIndexes columns = new ColumnIndexes();

    /**
     * Describes one text header column. Its index is its position in columnHeaders, because each
     * header is added right after it is constructed.
     */
    class ColumnHeader {
        String name = "";
        LinearLayout.LayoutParams layoutParams;
        float weight;			// Доля ширины
        boolean newColumn;		// Начинает новый видимый заголовок
        /**
         * Evaluated when the object is created, before it is added to the list, so it equals the
         * list size at that moment.
         */
        int index = columnHeaders.size();

        ColumnHeader(String name, boolean newColumn, float weight) {
            this.name = name;
            this.newColumn = newColumn;
            // A zero weight from the definition falls back to 100.
            this.weight = weight != 0 ? weight : 100;
            layoutParams = Report.weightLayoutParams(this.weight);
        }
    }
    /**
     * Filled only by the UNIVERSAL branch of initColumns and cleared at the start of every
     * initColumns call.
     */
    public final ArrayList<ColumnHeader> columnHeaders = new ArrayList<>();

    /**
     * The first header always starts a visible column. Later headers start one only when newColumn
     * is set, so headers with newColumn false share the preceding visible header. For flags false,
     * true, false the result holds the first and second headers.
     */
    public ArrayList<ColumnHeader> getVisibleHeaders() {
        final ArrayList<ColumnHeader> headers = new ArrayList<>();
        for (ColumnHeader header : columnHeaders) {
            if (headers.isEmpty() || header.newColumn) {
                headers.add(header);
            }
        }
        return headers;
    }

    // Обобщённый вид столбца значений
    enum ColumnKind {count, price, sum}

    /**
     * One numeric column. Its position in valueColumns is the index into each ReportRow.values
     * array and into ColumnIndexes.resourceColumns.
     */
    class ValueColumn {
        String name = "";						// Название для заголовка столбца
        String nameExt = "";					// Краткое название для заголовка столбца
        boolean accumulative = false;			// Значения столбца суммируются в итоги групп
        boolean negativeInRed = false;			// Отрицательные числа отображаются красным цветом
        boolean showInTotal = true;				// Показывать в итоговой строке
        int kind = 0;							// Число знаков после запятой
        LinearLayout.LayoutParams layoutParams;
        float weight;							// Доля ширины
        boolean hidden = false;				    // Вычисляется в updateHidden()
        int index;

        /**
         * Takes every flag explicitly; used for DEPENDENCE and for UNIVERSAL columns defined in
         * JSON. A zero weight falls back to 20.
         */
        ValueColumn(String name, String nameExt, int kind,
                    boolean accumulative, boolean negativeInRed, float weight) {
            index = valueColumns.size();
            this.name = name;
            this.nameExt = nameExt;
            this.kind = kind;
            this.accumulative = accumulative;
            this.negativeInRed = negativeInRed;
            this.weight = weight != 0 ? weight : 20;
            layoutParams = Report.weightLayoutParams(this.weight);
            updateHidden();
        }

        /**
         * Derives flags from the kind. count gives 3 decimals and is summed into group totals but
         * not shown in the total line. price gives 2 decimals, is not summed and is shown. sum
         * gives 2 decimals, is summed and is shown. The boolean argument sets only negativeInRed,
         * and a zero weight falls back to 20.
         */
        ValueColumn(String name, String nameExt, ColumnKind kind, boolean negativeInRed, float weight) {
            index = valueColumns.size();
            this.name = name;
            this.nameExt = nameExt;
            this.weight = weight != 0 ? weight : 20;
            this.layoutParams = Report.weightLayoutParams(this.weight);
            if (kind == ColumnKind.count) {
                this.kind = 3;
                showInTotal = false;
                accumulative = true;

            } else if (kind == ColumnKind.price) {
                this.kind = 2;
                showInTotal = true;
                accumulative = false;

            } else if (kind == ColumnKind.sum) {
                this.kind = 2;
                showInTotal = true;
                accumulative = true;
            }
            this.negativeInRed = negativeInRed;
            updateHidden();
        }

        /**
         * Prefers the short name when one is given, for example the short count label over the
         * full one.
         */
        String getTitle() {
            return !nameExt.isEmpty() ? nameExt : name;
        }

        /**
         * Called at the end of both constructors, after accumulative has its final value, so the
         * result reflects the column kind or the explicit flag.
         */
        void updateHidden() {
            if (type == ReportType.DEPENDENCE) {
                hidden = true;
            } else {
                // All columns are hidden in DEPENDENCE reports; otherwise non-accumulative columns
                // are hidden. type must be set before columns are made, which the constructor
                // does.
                hidden = !accumulative;
            }
        }
    }
    /**
     * Holds at most four entries, because addKindColumn and addNumberColumn stop at four.
     * initColumns clears and refills it.
     */
    public final ArrayList<ValueColumn> valueColumns = new ArrayList<>();

    /**
     * Group rows carry totals or highlighted entries; Detal rows carry values read straight from
     * the query.
     */
    enum RowKind {Group, Detal}
    /**
     * One displayed line. The values array is sized from valueColumns when the row is created, so
     * columns must be defined before loading, and a row keeps that size even if the columns change
     * later.
     */
    class ReportRow {
        String key = "";					// Идентификатор группировки или первичного документа
        String title = "";					// Представление, отображаемое в строке
        String detail2Uuid = "";			// Идентификаторы дополнительных данных строки
        String detail2Name = "";

        RowKind kind;
        int level;							// Уровень строки
        int textColor;						// Цвет текста строки детального или группового уровня
        int backgroundColor;				// Цвет фона строки детального или группового уровня
        long orderKey;

        // Значения ресурсов
        double[] values = new double[valueColumns.size()];

        /**
         * Builds a row from the aliased columns. The title starts as detail_name, or a description
         * of detail_identify when there is no name column. Then detail_name_ext is added in
         * parentheses, then the price type for CONTRACT_PRICES, then the code prefix when
         * AppSettings.showCode is on. Example: name Milk, ext 1L and code 042 give "042. Milk
         * (1L)".
         */
        ReportRow(ReportType reportType, Cursor cursor, RowKind kind, int level) {
            this.kind = kind;
            this.level = level;

            // Заполнить столбцы
            if (columns.hasDetailUuid()) {
                key = columns.readString(cursor, columns.detailUuid);
            }
            if (columns.hasDetailName()) {
                title = columns.readString(cursor, columns.detailName);
            } else if (columns.hasDetailIdentify()) {
                title = Document.describeIdentity(columns.readString(cursor, columns.detailIdentify));
            }
            // Skipped when the title is empty, so an extension never shows on its own.
            title = appendColumnText(cursor, title, columns.detailNameExt);
            if (columns.hasDetail2Uuid()) {
                detail2Uuid = columns.readString(cursor, columns.detail2Uuid);
            }
            if (columns.hasDetail2Name()) {
                detail2Name = columns.readString(cursor, columns.detail2Name);
            } else if (columns.hasDetail2Identify()) {
                detail2Name = Document.describeIdentity(columns.readString(cursor, columns.detail2Identify));
            }
            detail2Name = appendColumnText(cursor, detail2Name, columns.detail2NameExt);

            // Дополнить название типом цены
            if (reportType == ReportType.CONTRACT_PRICES) {
                String priceType = AppUtils.getCursorString(cursor, "price_type");
                if (!priceType.isEmpty()) {
                    title += " (" + priceType + ")";
                }
            }

            // The prefix is applied last, so it comes before any appended extension and price
            // type.
            if (AppSettings.showCode && columns.code != -1) {
                title = columns.readString(cursor, columns.code) + ". " + title;
            }

            // Заполнить значения ресурсов
            for (int i=0; i < values.length; i++) {
                if (columns.resourceColumns[i] != -1) {
                    values[i] = columns.readDouble(cursor, columns.resourceColumns[i]);
                }
            }
            if (columns.hasTextColor()) {
                textColor = columns.readInt(cursor, columns.textColor);
            }
            if (columns.hasBackgroundColor()) {
                backgroundColor = columns.readInt(cursor, columns.backgroundColor);
            }
        }

        // Заполнить название группы
        public void readGroupLabel(Cursor cursor) {
            if (columns.hasGroupName()) {
                title = columns.readString(cursor, columns.groupName);
            } else if (columns.hasGroupIdentify()) {
                title = Document.describeIdentity(columns.readString(cursor, columns.groupIdentify));
            }
            title = appendColumnText(cursor, title, columns.groupNameExt);
        }

        /**
         * Used by loadData. kind follows the query's level column: levels 1 and 2 are groups and
         * higher levels are details. key comes from client, document_calc or document for levels
         * 1, 2 and 3, and any other level keeps an empty key. Level 1 rows get no title here;
         * loadData supplies it for the headers it inserts.
         */
        ReportRow(Cursor cursor) {
            level = columns.readInt(cursor, columns.level);
            kind = level < 3 ? RowKind.Group : RowKind.Detal;

            if (level == 1) {
                key = AppUtils.getCursorString(cursor, "client");
            } else if (level == 2) {
                key = AppUtils.getCursorString(cursor, "document_calc");
            } else if (level == 3) {
                key = AppUtils.getCursorString(cursor, "document");
            }

            if (level > 1) {
                title = AppUtils.getCursorString(cursor, "image");
            }

            for (int i=0; i < values.length; i++) {
                if (columns.resourceColumns[i] != -1) {
                    values[i] = columns.readDouble(cursor, columns.resourceColumns[i]);
                }
            }

        }

        /**
         * Used by loadDependence. The row for the requested document becomes a Group so it stands
         * out in the chain, and each document's sum goes into the first value column when one
         * exists.
         */
        ReportRow(Cursor cursor, String dependenceUuid) {
            level = columns.readInt(cursor, columns.level);
            key = AppUtils.getCursorString(cursor, "document");
            title = AppUtils.getCursorString(cursor, "image");

            setValue(0, AppUtils.getCursorDouble(cursor, "sum"));
            kind = key.equals(dependenceUuid) ? RowKind.Group : RowKind.Detal;
        }

        /**
         * Accumulative columns add every value. Other columns take a value only while they are
         * still 0, so after calculateTotals zeroes a group they hold the first nonzero value from
         * its rows. Example: details 5 and 7 give 12 in a sum column and 5 in a price column.
         * Indexes past the row's array are ignored.
         */
        void addToValue(int columnIndex, double value) {
            if (values.length > columnIndex) {
                if (valueColumns.get(columnIndex).accumulative || values[columnIndex] == 0) {
                    values[columnIndex] += value;
                }
            }
        }
        /**
         * Out-of-range indexes read as 0 instead of throwing.
         */
        double getValue(int columnIndex) {
            if (values.length > columnIndex) {
                return values[columnIndex];
            }
            return 0;
        }
        /**
         * Out-of-range writes are dropped.
         */
        void setValue(int columnIndex, double value) {
            if (values.length > columnIndex) {
                values[columnIndex] = value;
            }
        }
    }

    /**
     * Filled in query order by addRow. None of the load methods clears it, so each load appends to
     * the rows already there.
     */
    ArrayList<ReportRow> rows = new ArrayList<>();

    /**
     * Appends " (identity)" only when destination is non-empty, the column exists and its value is
     * non-empty. For example, Milk with 1L gives "Milk (1L)", while an empty name stays empty.
     */
    public String appendColumnText(Cursor cursor, String destination, int identityColumn) {
        if (!destination.isEmpty() && identityColumn != -1) {
            final String identity = columns.readString(cursor, identityColumn);
            if (!identity.isEmpty()) {
                destination = destination + " (" + identity + ")";
            }
        }
        return destination;
    }
    /**
     * Loads reports whose query returns client and level columns. Before each run of rows that
     * share a client, it inserts a level 1 header titled with partner_name or client_name,
     * depending on AppSettings.usePartners, and it adds every cursor row as well. A client that
     * reappears after another client gets a second header, so one header per client needs a query
     * ordered by client.
     */
    public void loadData(ReportFilter filter) {
        // Установить строку запроса к БД

        String queryText = filter.appendConditions(getQuery());
        // Caps the result at rowLimit rows unless the query already contains the word LIMIT.
        if (!AppUtils.containsWord(queryText, "LIMIT", false)) {
            queryText += " LIMIT " + rowLimit;
        }

        final Cursor cursor = Database.rawQuery(queryText);
        if (cursor != null) {

            // Заполнить дескриптор столбцов
            columns = new ColumnIndexes(cursor);

            // Загрузить
            String currentClient = "";
            try {
                while (cursor.moveToNext()) {
                    final String newClient = AppUtils.getCursorString(cursor, "client");
                    if (!newClient.equals(currentClient)) {
                        // Takes its values from the first row of the client; calculateTotals later
                        // replaces them.
                        ReportRow row = new ReportRow(cursor);

                        row.level = 1;
                        row.key = AppUtils.getCursorString(cursor, "client");
                        if (AppSettings.usePartners) {
                            row.title = AppUtils.getCursorString(cursor, "partner_name");
                        } else {
                            row.title = AppUtils.getCursorString(cursor, "client_name");
                        }
                        addRow(row);
                        currentClient = newClient;
                    }

                    addRow(new ReportRow(cursor));
                }

            } finally {
                cursor.close();
            }
        } else {
            final Context app = MyApplication.getInstance();
            AppUtils.showWarning(app.getString(R.string.ErrorReadFromDB), true);
        }
        // Runs even when the query failed, over whatever rows are already present.
        calculateTotals();
    }

    /**
     * Most report queries are string resources. PURCHASE_ORDERS and SALE_RETURNS reuse the orders
     * query, and PURCHASES reuses the sales query, with table names swapped through replaceAll,
     * which treats the old name as a regular expression. UNIVERSAL reads the query column of its
     * reports row, and any other type returns an empty string.
     */
    public String getQuery() {
        if (type == ReportType.PRICE_LIST) {
            return MyApplication.getInstance().getString(R.string.ReportQuery_Pricelist);
        }
        if (type == ReportType.ORDERS
                || type == ReportType.PURCHASE_ORDERS
                || type == ReportType.SALE_RETURNS) {

            String queryString = MyApplication.getInstance().getString(R.string.ReportQuery_Orders);
            if (type == ReportType.PURCHASE_ORDERS) {
                queryString = queryString.replaceAll(
                        Document.DocumentType.ORDER.getTableName(), Document.DocumentType.PURCHASE_ORDER.getTableName());
            } else if (type == ReportType.SALE_RETURNS) {
                queryString = queryString.replaceAll(
                        Document.DocumentType.ORDER.getTableName(), Document.DocumentType.SALE_RETURN.getTableName());
            }
            return queryString;
        }
        if (type == ReportType.PAYMENT) {
            return MyApplication.getInstance().getString(R.string.ReportQuery_Payments);
        }
        if (type == ReportType.SALES || type == ReportType.PURCHASES) {

            String queryString = MyApplication.getInstance().getString(R.string.ReportQuery_Sales);
            // Swaps the sale table first and the sale-return table second.
            if (type == ReportType.PURCHASES) {
                queryString = queryString.replaceAll(
                        Document.DocumentType.SALE.getTableName(), Document.DocumentType.PURCHASE.getTableName());
                queryString = queryString.replaceAll(
                        Document.DocumentType.SALE_RETURN.getTableName(), Document.DocumentType.PURCHASE_RETURN.getTableName());
            }
            return queryString;
        }
        if (type == ReportType.DEBTS) {
            return MyApplication.getInstance().getString(R.string.ReportQuery_Depts);
        }
        if (type == ReportType.PartnerDebts) {
            return MyApplication.getInstance().getString(R.string.ReportQuery_PartnerDebts);
        }
        if (type == ReportType.Inventory) {
            return MyApplication.getInstance().getString(R.string.ReportQuery_Inventory);
        }
        if (type == ReportType.Calculations) {
            return MyApplication.getInstance().getString(R.string.ReportQuery_Calculations);
        }
        if (type == ReportType.UNIVERSAL) {
            return Database.queryString("query", "reports", "_id=" + reportId);
        }
        return "";
    }

    /**
     * Builds the document chain around documentUuid. It climbs the base links to the oldest
     * ancestor and collects the whole tree below it. Then it writes one row per document, with its
     * depth, into a temporary dependence table and reads that table back into rows in insertion
     * order.
     */
    public void loadDependence(String documentUuid) {
        // Поиск первого документа в цепочке (самого старого предка)
        Document firstDocument = Document.create(documentUuid, null, false);
        Document.DocumentType type;
        // Allows at most 10 steps up, because the check sees 10, 9 and so on down to 1 before it
        // fails. The climb also stops at an empty baseUuid or at a base of UNDEFINED type.
        int loopLimit = 10;
        while (!firstDocument.baseUuid.isEmpty() && loopLimit-- >= 1
                && (type = Document.typeByUuid(firstDocument.baseUuid)) != Document.DocumentType.UNDEFINED) {
            // На каждой итерации ищу документ верхнего уровня, пока он есть
            firstDocument = Document.create(firstDocument.baseUuid, type, false);
        }

        // Сводное построение структуры связей в памяти
        final ArrayList<Document> preliminaryRows = new ArrayList<>();
        collectTree(preliminaryRows, firstDocument);

        final String tableName = "dependence";

        // Dropping and recreating the temp table on each call discards rows from an earlier
        // dependence report.
        Database.executeSql("DROP TABLE IF EXISTS `" + tableName + "`");
        Database.executeSql("CREATE TEMP TABLE `" + tableName + "` (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "level INTEGER, document TEXT, document_date DATETIME, sum DOUBLE NOT NULL DEFAULT 0, image TEXT)");

        for (Document document : preliminaryRows) {
            // Уровень строки - глубина документа в цепочке оснований
            int newLevel = 1;
            Document parent = document;
            while (!parent.baseUuid.isEmpty()) {
                if (newLevel++ >= 20) {
                    break;
                }
                parent = Document.create(parent.baseUuid, null, false);
            }

            // Документ отчёта в базе данных
            LinkedHashMap<String, Object> mainFieldValues = new LinkedHashMap<>();
            mainFieldValues.put("level", newLevel);
            mainFieldValues.put("document", document.getUuid());
            mainFieldValues.put("document_date", document.date);
            mainFieldValues.put("sum", document.sum);
            // The description uses the portrait form when the device is not in landscape. It
            // passes through escapeSql before the insert statement is built.
            mainFieldValues.put("image", AppUtils.escapeSql(document.describe(!AppUtils.isLandscape(), true, false)));
            final String dependenceSql = AppUtils.buildInsertSql(tableName, mainFieldValues, false);
            // A failed insert is logged and skipped, so the report can miss that document while
            // the rest still load.
            try {
                Database.database.execSQL(dependenceSql);

            } catch (Exception e) {
                AppUtils.logError(e.toString(), "1f96d190-e969-11e8-9f32-f2801f1b9fd1");
            }
        }

        // Прочитать построенную таблицу
        String reportQueryText = "SELECT * FROM `" + tableName + "` ORDER BY _id";
        final Cursor cursor = Database.rawQuery(reportQueryText);
        if (cursor != null) {

            // Заполнить дескриптор столбцов
            columns = new ColumnIndexes(cursor);

            // Загрузить
            try {
                while (cursor.moveToNext()) {
                    addRow(new ReportRow(cursor, documentUuid));
                }

            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Depth-first, pre-order: each document comes before its linked documents, so the table's _id
     * order puts each parent above its subtree. The recursion has no depth limit.
     */
    protected void collectTree(ArrayList<Document> preliminaryRows, Document document) {
        preliminaryRows.add(document);
        final ArrayList<Document> children = document.linkedDocuments(null);
        for (Document child : children) {
            collectTree(preliminaryRows, child);
        }
    }

    /**
     * Aliases the contract price columns to names ColumnIndexes knows, so the general row
     * constructor builds the title from product and description and puts the price in the first
     * value column. The contract id is quoted with single quotes doubled, and a null id becomes
     * the text null. Every row is a level 1 detail, and no totals are computed.
     */
    public void loadContractPrices(String contractUuid) {
        String queryText = "SELECT products.uuid AS detail_uuid, "
                + "products.name AS detail_name, "
                + "descriptions.name AS detail_name_ext, "
                + "CASE WHEN pricetypes.name IS NULL THEN '' ELSE pricetypes.name END AS price_type, "
                + "contract_prices.price AS resource1 "
                + "FROM `contract_prices` "
                + "LEFT JOIN `products` ON contract_prices.product = products.uuid "
                + "LEFT JOIN `descriptions` ON contract_prices.description = descriptions.uuid "
                + "LEFT JOIN `pricetypes` ON contract_prices.price_type = pricetypes.uuid "
                + "WHERE contract_prices.contract='" + String.valueOf(contractUuid).replace("'", "''") + "' "
                + "ORDER BY products.name, descriptions.name";

        final Cursor cursor = Database.rawQuery(queryText);
        if (cursor != null) {

            // Заполнить дескриптор столбцов
            columns = new ColumnIndexes(cursor);

            // Загрузить
            try {
                while (cursor.moveToNext()) {
                    addRow(new ReportRow(type, cursor, RowKind.Detal, 1));
                }

            } finally {
                cursor.close();
            }
        } else {
            final Context app = MyApplication.getInstance();
            AppUtils.showWarning(app.getString(R.string.ErrorReadFromDB), true);
        }
    }

    /**
     * Runs a report made of several statements. Every statement gets the filter's conditions, all
     * but the last run for their side effects, and the last is read as rows. If the result has a
     * group_uuid column, a level 1 group row starts each run of equal group_uuid values and
     * details sit at level 2. Otherwise all rows are level 1 details and no totals are computed.
     */
    public void loadGroups(ReportFilter filter) {
        // Построить запрос
        final ArrayList<String> queries = splitQueries(getQuery());
        boolean hasGroup = false;
        for (int i = 0; i < queries.size(); i++) {
            queries.set(i, filter.appendConditions(queries.get(i)));
        }

        // Выполнить промежуточные запросы, с помощью которых при необходимости заполняются нужные
        // разделы persistent-данных
        if (queries.isEmpty()) return;
        // Stops at the first failing statement and returns without reading rows or showing a
        // warning.
        for (int i=0; i < queries.size()-1; i++) {
            if (!Database.executeSql(queries.get(i))) {
                return;
            }
        }

        // Последний запрос - основной
        String reportQueryText = queries.get(queries.size()-1);
        if (!AppUtils.containsWord(reportQueryText, "LIMIT", false)) {
            reportQueryText += " LIMIT " + rowLimit;
        }

        // Выполнить основной запрос
        final Cursor cursor = Database.rawQuery(reportQueryText);
        if (cursor != null) {

            // Заполнить дескриптор столбцов
            columns = new ColumnIndexes(cursor);

            // Загрузить
            String currentCollection = "";
            try {
                while (cursor.moveToNext()) {
                    // The column set is fixed for the cursor, so this is settled on the first row;
                    // with no rows, hasGroup stays false.
                    hasGroup = hasGroup || columns.hasGroupUuid();
                    String newCollection;
                    if (hasGroup) {
                        newCollection = columns.readString(cursor, columns.groupUuid);
                        if (!newCollection.equals(currentCollection)) {
                            // Built from the current detail row's data, then given the group key
                            // and label. calculateTotals replaces its values.
                            ReportRow row = new ReportRow(type, cursor, RowKind.Group, 1);

                            row.key = columns.readString(cursor, columns.groupUuid);
                            row.readGroupLabel(cursor);

                            addRow(row);
                            currentCollection = newCollection;
                        }
                    }

                    addRow(new ReportRow(type, cursor, RowKind.Detal, hasGroup ? 2 : 1));
                }

            } finally {
                cursor.close();
            }
        } else {
            final Context app = MyApplication.getInstance();
            AppUtils.showWarning(app.getString(R.string.ErrorReadFromDB), true);
        }
        if (hasGroup) {
            calculateTotals();
        }
    }

    // Заполнение таблицы итоговых значений
    void calculateTotals() {
        for (int i=0; i < rows.size(); i++) {

            // Найти группы и вычислить их итоги
            if (rows.get(i).level == 1) {
                ReportRow destination = rows.get(i);
                for (int j = 0; j < valueColumns.size(); j++) {
                    destination.setValue(j, 0);
                }

                for (int j = i + 1; j < rows.size(); j++) {
                    ReportRow row = rows.get(j);
                    if (row.level == 1) {
                        break;
                    } else if (row.level == 2) {

                        // Суммировать значения детальной строки в итоге
                        for (int k = 0; k < valueColumns.size(); k++) {
                            destination.addToValue(k, row.getValue(k));
                        }
                    }
                }
            }
        }
    }

    // Разбить на отдельные запросы, чтобы отследить успешность выполнения каждого из них
    public static ArrayList<String> splitQueries(String queriesText) {
        ArrayList<String> result = new ArrayList<>();
        for (String section : queriesText.split(";")) {
            section = section.trim();
            if (section.length() > 5) {
                result.add(section);
            }
        }
        return result;
    }

    int countVisibleColumns() {
        int count = 0;
        for (ValueColumn valueColumn : valueColumns) {
            // Counts only accumulative columns, the same ones updateHidden leaves visible outside
            // DEPENDENCE.
            if (valueColumn.accumulative) {
                count++;
            }
        }
        return count;
    }
    /**
     * Totals a column over group rows only, so detail values are not counted twice. A
     * non-accumulative or out-of-range column gives 0.
     */
    double sumSelected(int columnIndex) {
        double result = 0;
        if (valueColumns.size() > columnIndex) {
            if (valueColumns.get(columnIndex).accumulative) {
                for (ReportRow row : rows) {
                    if (row.level == 1) { // Группа, не детальная строка
                        result += row.values[columnIndex];
                    }
                }
            }
        }
        return result;
    }

    /**
     * The _id of this report's row in the reports table, read for UNIVERSAL titles, queries and
     * columns. It is the only field written to a Parcel.
     */
    int reportId;

    /**
     * Starts at 120 in landscape and 80 in portrait. With more than one value column, it subtracts
     * half of the summed weights. Example: portrait with two default columns of weight 20 gives 80
     * - 40 / 2 = 60, while a single column keeps the full base.
     */
    public static float columnWidth(Report report) {
        final boolean isHorizontal = AppUtils.isLandscape();

        float result = isHorizontal ? 120 : 80;
        float weightSum = 0;
        for (Report.ValueColumn valueColumn : report.valueColumns) {
            weightSum += valueColumn.weight;
        }
        if (report.valueColumns.size() > 1) {
            result -= weightSum / 2;
        }
        return result;
    }

    // Набор методов столбцовой структуры отчёта
    public int getColumnType(int columnIndex) {
        if (valueColumns.size() > columnIndex) {
            return valueColumns.get(columnIndex).kind;
        }
        return 0;
    }

    void addRow(ReportRow row) {
        rows.add(row);
    }
    /**
     * Columns past the fourth are dropped silently, because rows read only resource1 to resource4.
     */
    void addKindColumn(String title, String nameExt, ColumnKind type, boolean negativeInRed, float weight) {
        if (valueColumns.size() < 4) {
            valueColumns.add(new ValueColumn(title, nameExt, type, negativeInRed, weight));
        }
    }
    void addNumberColumn(String title, String nameExt, int kind,
                         boolean accumulative, boolean negativeInRed, float weight) {
        if (valueColumns.size() < 4) {
            valueColumns.add(new ValueColumn(title, nameExt, kind, accumulative, negativeInRed, weight));
        }
    }

    /**
     * Clears and rebuilds both column lists for the current type. type must already be set, and
     * UNIVERSAL also needs reportId. The boolean passed to each addKindColumn call is
     * negativeInRed; accumulation comes from the kind.
     */
    protected void initColumns(ReportFilter filter) {
        columnHeaders.clear();
        valueColumns.clear();
        final Context app = MyApplication.getInstance();
        if (type == ReportType.ORDERS
                || type == ReportType.SALES
                || type == ReportType.PURCHASE_ORDERS
                || type == ReportType.PURCHASES
                || type == ReportType.SALE_RETURNS) {

            addKindColumn(app.getString(R.string.Count), app.getString(R.string.Count_short), ColumnKind.count, false, 0);
            addKindColumn(app.getString(R.string.Sum), "", ColumnKind.sum, true, 0);

        }
        if (type == ReportType.PAYMENT) {

            addKindColumn(app.getString(R.string.Sum), "", ColumnKind.sum, true, 0);

        } if (type == ReportType.DEBTS) {

            addKindColumn(app.getString(R.string.Sum), "", ColumnKind.sum, true, 0);

        } else if (type == ReportType.PartnerDebts) {

            addKindColumn(app.getString(R.string.Sum), "", ColumnKind.sum, true, 0);

        } else if (type == ReportType.Inventory) {

            addKindColumn(app.getString(R.string.Count), app.getString(R.string.Count_short), ColumnKind.count, false, 0);
            addKindColumn(app.getString(R.string.TheRest), "", ColumnKind.count, false, 0);
            addKindColumn(app.getString(R.string.Deviation), app.getString(R.string.Deviation_short), ColumnKind.count, true, 0);

        } else if (type == ReportType.PRICE_LIST) {

            addKindColumn(app.getString(R.string.Price), "", ColumnKind.price, false, 0);
            // The rest column is added only when the filter asks for it, so the price list has one
            // or two columns.
            if (filter.showRest) {
                addKindColumn(app.getString(R.string.TheRest), "", ColumnKind.count, true, 0);
            }

        } else if (type == ReportType.Calculations) {

            addKindColumn(app.getString(R.string.BeginRest), app.getString(R.string.BeginRestShort), ColumnKind.sum, false, 0);
            addKindColumn(app.getString(R.string.Coming), app.getString(R.string.ComingShort), ColumnKind.sum, false, 0);
            addKindColumn(app.getString(R.string.Expense), app.getString(R.string.ExpenseShort), ColumnKind.sum, false, 0);
            addKindColumn(app.getString(R.string.EndRest), app.getString(R.string.EndRestShort), ColumnKind.sum, false, 0);

        } else if (type == ReportType.DEPENDENCE) {

            addNumberColumn(app.getString(R.string.Sum), "", 2,
                    false, false, 0);
        } else if (type == ReportType.CONTRACT_PRICES) {

            addKindColumn(app.getString(R.string.Price), "", ColumnKind.price, false, 0);
        } else if (type == ReportType.UNIVERSAL) {
            // Reads this report's fields JSON and keeps at most the first two header definitions.
            // A parse error is logged, and any headers added before it are kept.
            final String fieldsText = Database.queryString("fields", "reports", "_id=" + reportId);
            try {
                final JSONArray fieldsArray = new JSONArray(fieldsText);
                for (int i = 0; i < fieldsArray.length(); i++) {
                    if (i >= 2)
                        break;
                    final JSONObject fieldObject = fieldsArray.getJSONObject(i);
                    columnHeaders.add(new ColumnHeader(
                            JsonUtils.getStringByPath(fieldObject, "name"),			// name
                            JsonUtils.getBooleanByPath(fieldObject,"new_column"),		// newColumn
                            (float) JsonUtils.getDoubleByPath(fieldObject, "weight")));	// weight
                }
            } catch (JSONException e) {
                AppUtils.logError(e.toString(), "5672090b-7627-4ccb-8095-5abbc7cad853");
            }
            // Each resource definition becomes a value column, with digits as its decimal places.
            // Entries past the fourth are dropped by addNumberColumn, and a parse error is logged,
            // keeping the columns added before it.
            final String resourcesText = Database.queryString("resources", "reports", "_id=" + reportId);
            try {
                final JSONArray resourcesArray = new JSONArray(resourcesText);
                for (int i = 0; i < resourcesArray.length(); i++) {
                    final JSONObject fieldObject = resourcesArray.getJSONObject(i);
                    addNumberColumn(
                            JsonUtils.getStringByPath(fieldObject, "name"),			// name
                            "",															// nameExt
                            JsonUtils.getIntByPath(fieldObject, "digits"),				// digits
                            JsonUtils.getBooleanByPath(fieldObject,"is_accum"),			// accumulative
                            JsonUtils.getBooleanByPath(fieldObject,"negative_in_red"),	// negativeInRed
                            (float) JsonUtils.getDoubleByPath(fieldObject, "weight"));	// weight
                }
            } catch (JSONException e) {
                AppUtils.logError(e.toString(), "5cd2b829-90c5-45d6-8a91-16c21b58999f");
            }
        }
    }

    /**
     * Sets type and reportId before initColumns, because the column set and, for UNIVERSAL, the
     * stored fields and resources depend on both.
     */
    void applyFilter(ReportFilter filter) {
        type = filter.reportType;
        reportId = filter.reportId;
        initColumns(filter);
    }

    /**
     * Width 0 with a weight lets LinearLayout split the row width in proportion to the weights;
     * weights 100 and 20 split it five to one.
     */
    public static LinearLayout.LayoutParams weightLayoutParams(float weight) {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
    }

    /**
     * Parses pages as a JSON array of objects and reports whether any object's name equals name.
     * Malformed JSON is logged and counts as no match.
     */
    public static boolean hasName(String name, String pages) {
        // Проверить, есть ли в списке страниц страница с таким именем
        try {
            final JSONArray jsonArray = new JSONArray(pages);
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (JsonUtils.getStringByPath(jsonObject, "name").equals(name)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            AppUtils.logError(e.toString(), "0b344d26-ecd3-4b36-8028-5f70bd73c607");
        }
        return false;
    }

    /**
     * Returns the params string of the first page named name in this report's pages JSON. It
     * returns an empty string when nothing matches or the JSON fails to parse.
     */
    public static String getParams(int reportId, String name) {
        final String pages = Database.queryString("pages", "reports", "_id=" + reportId);
        // Если ничего не найдёт, то пустой
        try {
            final JSONArray jsonArray = new JSONArray(pages);
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (JsonUtils.getStringByPath(jsonObject, "name").equals(name)) {
                    return JsonUtils.getStringByPath(jsonObject, "params");
                }
            }
        } catch (JSONException e) {
            AppUtils.logError(e.toString(), "1077dfb5-b916-4c72-9a7b-8da5fadf6552");
        }
        return "";
    }

    /**
     * Maps each report id, as a string, to its name for every report whose pages list the given
     * page. The LinkedHashMap keeps the name order from the query.
     */
    public static LinkedHashMap findReportsByPage(String pageName) {
        // Заполнить данными, где ключ - идентификатор отчёта
        final LinkedHashMap<String, String> result = new LinkedHashMap<>();
        String query = "SELECT _id, name, pages FROM reports ORDER BY name";
        final Cursor cursor = Database.rawQuery(query);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    if (Report.hasName(pageName, AppUtils.getCursorString(cursor, "pages"))) {
                        result.put(String.valueOf(AppUtils.getCursorInt(cursor, "_id")), AppUtils.getCursorString(cursor, "name"));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * initColumns runs here with the given type and reportId, before any rows exist.
     */
    public Report(Report.ReportType type, int reportId, ReportFilter filter) {
        this.type = type;
        this.reportId = reportId;
        this.initColumns(filter);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only reportId is written; type, columns and rows are not parceled.
        dest.writeInt(reportId);
    }

    public static final Parcelable.Creator<Report> CREATOR
            = new Parcelable.Creator<Report>() {

        public Report createFromParcel(Parcel in) {
            return new Report(in);
        }

        public Report[] newArray(int size) {
            return new Report[size];
        }

    };

    /**
     * Restores reportId only. type stays UNDEFINED, and the column lists and rows stay empty,
     * because initColumns is not called.
     */
    protected Report(Parcel in) {
        reportId = in.readInt();
    }
}
