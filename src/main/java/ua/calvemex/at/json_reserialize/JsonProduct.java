/*
 * Plain data holder for one product with its units, descriptions, scan codes, prices per price
 * type, stock per store, properties and categories. Nested types keep their strings private, and
 * their getters return an empty string for null; numbers are public fields. Top-level strings and
 * lists start empty so readers can skip null checks; uuid is the exception and starts null.
 */
package ua.calvemex.at.json_reserialize;

import java.util.ArrayList;

public class JsonProduct {
    public static class Description {
        private String uuid;
        private String name;
        public double quantity;

        public String getName() {
            return name != null ? name : "";
        }

        public String getUuid() {
            return uuid != null ? uuid : "";
        }
    }

    public static class Price {
        private String description;
        private String price_type;
        public double price;

        public String getDescription() {
            return description != null ? description : "";
        }

        public String getPriceType() {
            return price_type != null ? price_type : "";
        }
    }

    public static class Scancode {
        private String description;
        private String scancode;
        private String unit;

        public String getDescription() {
            return description != null ? description : "";
        }

        public String getScancode() {
            return scancode != null ? scancode : "";
        }

        public String getUnit() {
            return unit != null ? unit : "";
        }
    }

    public static class Stock {
        private String store;
        private String description;
        public double quantity;

        public String getDescription() {
            return description != null ? description : "";
        }

        public String getStore() {
            return store != null ? store : "";
        }
    }

    public static class Unit {
        private String uuid;
        private String name;
        /**
         * The ratio is a double field, so it reads 0.0 when never assigned.
         */
        public double ratio;

        public String getName() {
            return name != null ? name : "";
        }

        public String getUuid() {
            return uuid != null ? uuid : "";
        }
    }

    /**
     * This reads true on any instance whose constructor ran, via this initializer; an instance
     * created without it reads false.
     */
    public boolean check_constructor = true;
    public int background_color;
    public int text_color;
    public boolean is_folder;
    public double quantity;
    public String code = "";
    public String parent = "";
    public String name = "";
    public String unit = "";
    public String vendor_code = "";
    public String price_group = "";
    /**
     * There is no initializer here, so uuid stays null when not assigned, unlike the other
     * strings.
     */
    public String uuid;
    public ArrayList<Unit> units = new ArrayList<>();
    public ArrayList<Description> descriptions = new ArrayList<>();
    public ArrayList<Scancode> scancodes = new ArrayList<>();
    public ArrayList<Price> prices = new ArrayList<>();
    public ArrayList<Stock> stock = new ArrayList<>();
    public ArrayList<JsonProperty> properties = new ArrayList<>();
    public ArrayList<String> categories = new ArrayList<>();
}
