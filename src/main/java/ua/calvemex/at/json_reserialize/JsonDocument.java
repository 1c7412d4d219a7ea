/*
 * Plain data holder for one document. It holds header strings such as date, parties and comment,
 * plus product rows, linked-document rows, properties, categories and totals. Row types keep their
 * strings private behind getters that return an empty string for null. Header strings and lists
 * start empty, so values that are never set do not surface as null.
 */
package ua.calvemex.at.json_reserialize;

import java.util.ArrayList;

public class JsonDocument {
    public static class RowProduct {
        private String description;
        private String product;
        private String unit;
        public boolean is_box;
        public double count;
        public double discount;
        public double price;
        public double sum;

        public String getDescription() {
            return description != null ? description : "";
        }

        public String getProduct() {
            return product != null ? product : "";
        }

        public String getUnit() {
            return unit != null ? unit : "";
        }
    }

    public static class RowDocuments {
        private String base;
        private String table_name;
        public double sum;

        public String getBase() {
            return base != null ? base : "";
        }

        public String getTableName() {
            return table_name != null ? table_name : "";
        }
    }

    /**
     * As in the other records, this reads true only when the constructor ran.
     */
    public boolean check_constructor = true;
    public String uuid = "";
    public String code = "";
    public String base = "";
    public String date = "";
    public String company = "";
    public String store = "";
    public String client = "";
    public String contract = "";
    public String partner = "";
    public String agreement = "";
    public String currency = "";
    public String comment = "";
    public String address = "";
    public String shipping_date = "";

    public ArrayList<RowProduct> products = new ArrayList<>();
    public ArrayList<RowDocuments> documents = new ArrayList<>();
    public ArrayList<JsonProperty> properties = new ArrayList<>();
    public ArrayList<String> categories = new ArrayList<>();

    /**
     * This starts true, so a document whose flag is never assigned counts as protected.
     */
    public boolean is_protected = true;
    public int background_color;
    public int posting;
    public double currency_rate;
    public double debt;
    public double sum;
    public boolean document_pda;
}
