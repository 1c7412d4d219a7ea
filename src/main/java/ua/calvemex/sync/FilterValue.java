/*
 * Holds one filter's label, kind, items mode and value, where the value may be a number, a
 * boolean, a string, a date bound, a record or a document. The private valueType classifies the
 * value so that asText can turn it into a string key and getDateFilter can hand it back as a date
 * bound. isFilled and isTruthy apply two different notions of emptiness. FilterType pairs each
 * kind with a key string and, for directory-based kinds, a directory type.
 */
package ua.calvemex.sync;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class FilterValue {
    String text = "";
    Object value = null;
    ItemsMode mode = ItemsMode.UNDEFINED;
    FilterType type = FilterType.UNDEFINED;

    FilterValue(FilterType type) {
        this.type = type;
    }

    /**
     * The checks run top to bottom, and anything unmatched, including Long, Float or null, falls
     * through to STRING.
     */
    private static ReportFilter.ValueType valueType(Object value) {
        if (value instanceof Integer) return ReportFilter.ValueType.INTEGER;
        if (value instanceof Double) return ReportFilter.ValueType.DOUBLE;
        if (value instanceof Boolean) return ReportFilter.ValueType.BOOLEAN;
        if (value instanceof ReportFilter.DateBound) return ReportFilter.ValueType.FILTER_DATE;
        if (value instanceof DocumentRecord) return ReportFilter.ValueType.ITEM;
        if (value instanceof Document) return ReportFilter.ValueType.DOCUMENT;
        return ReportFilter.ValueType.STRING;
    }

    /**
     * Decides truth by runtime type. null, false, zero, blank or whitespace-only strings, and
     * empty collections, maps or arrays are false; for example, " " and 0.0 are false. Any other
     * object, including any DateBound, is true.
     */
    public static boolean isTruthy(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0d;
        if (value instanceof String) return !((String) value).trim().isEmpty();
        if (value instanceof Collection) return !((Collection<?>) value).isEmpty();
        if (value instanceof Map) return !((Map<?, ?>) value).isEmpty();
        if (value.getClass().isArray()) return Array.getLength(value) > 0;
        return true;
    }

    /**
     * When the value is not a DateBound, returns a new DateBound instead of null; changes to that
     * fallback are not stored back into value.
     */
    public ReportFilter.DateBound getDateFilter() {
        if (valueType(value) == ReportFilter.ValueType.FILTER_DATE) return (ReportFilter.DateBound) value;
        return new ReportFilter.DateBound();
    }

    /**
     * Records and documents are reduced to their uuid and date bounds to getDbDate. Other values
     * use toString, so a Double 2.0 gives "2.0" and Boolean true gives "true".
     */
    public String asText() {
        if (value == null) return "";

        if (valueType(value) == ReportFilter.ValueType.ITEM)
            return ((DocumentRecord) value).getUuid();
        if (valueType(value) == ReportFilter.ValueType.DOCUMENT)
            return ((Document) value).getUuid();

        if (valueType(value) == ReportFilter.ValueType.FILTER_DATE)
            return ((ReportFilter.DateBound) value).getDbDate();

        return value.toString();
    }

    /**
     * A null value does not count as filled and returns false here.
     */
    public boolean isFilled() {

        // Unlike isTruthy, numbers and booleans count as filled whatever their value, so 0 and
        // false are filled, and so is a whitespace-only string.
        if (value == null) return false;
        if (value instanceof ReportFilter.DateBound)
            return !((ReportFilter.DateBound) value).isUnset();
        if (value instanceof String)
            return !((String) value).isEmpty();
        if (value instanceof DocumentRecord)
            return !((DocumentRecord) value).hasNoUuid();
        if (value instanceof Document)
            return !((Document) value).isBlank();

        return true;
    }

    /**
     * default_value is used only when value is null, so a non-null but empty value such as "" is
     * kept.
     */
    FilterValue(String text, FilterType type, Object value, Object default_value, ItemsMode mode) {
        this.text = text;
        this.type = type;
        this.value = value;
        this.mode = mode;
        if (this.value == null && default_value != null) {
            this.value = default_value;
        }
    }

    // == Enum ========================================================================
    enum ItemsMode {UNDEFINED, ALL, FOLDERS_ONLY, ELEMENTS_ONLY}
    /**
     * libraryType links the directory-backed kinds to a DirectoryState type; every other kind ends
     * up with UNDEFINED.
     */
    enum FilterType {
       COMPANY (DirectoryState.DirectoryType.COMPANIES, "company"),
       STORE   (DirectoryState.DirectoryType.STORES, "store"),
       PRODUCT (DirectoryState.DirectoryType.PRODUCTS, "product"),
       CLIENT  (DirectoryState.DirectoryType.CLIENTS, "client"),
       PARTNER (DirectoryState.DirectoryType.PARTNERS, "partner"),
       PRICETYPE (DirectoryState.DirectoryType.PRICE_TYPES, "pricetype"),
       DATE (null, "date"),
       DATE_BEGIN (null, "date_begin"),
       DATE_END (null, "date_end"),
       DOCUMENT (null, "document"),
       CURRENT_DEVICE_DOCUMENTS_ONLY (null, "current_device_documents_only"),
       DOCUMENTS_WITH_DEBT_ONLY (null, "documents_with_debt_only"),
       EXISTING_PRODUCTS_ONLY (null, "existing_products_only"),
       CODE (null, "code"),
       NAME (null, "name"),
       ARTICLE (null, "article"),
       SCANCODE (null, "scancode"),
       TELEPHONE (null, "telephone"),
       VIEW_MODE_MAP (null, "view_mode_map"),
       ONLY_GPS_COORDINATES (null, "only_gps_coordinates"),
       AGENT (null, "agent"),
       UNDEFINED (null, "undefined");

        public final DirectoryState.DirectoryType libraryType;
        public final String key;

        FilterType(DirectoryState.DirectoryType type, String key) {
            // A null directory type is stored as UNDEFINED, so libraryType is never null.
            this.libraryType = type == null? DirectoryState.DirectoryType.UNDEFINED : type;
            this.key = key;
        }

        /**
         * Returns the first constant in declaration order whose libraryType matches. Passing
         * UNDEFINED yields DATE, the first constant without a directory, while null or an
         * unmatched type yields UNDEFINED.
         */
        public static FilterType fromLibraryType(DirectoryState.DirectoryType type) {
            for(FilterType item: FilterType.values()) {
                if(item.libraryType == type) {
                    return item;
                }
            }
            return FilterType.UNDEFINED;
        }
    }

}
