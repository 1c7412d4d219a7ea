/*
 * Plain data holder for one client record and its nested lists: contracts, addresses, recommended
 * products, discounts, scan codes, properties and categories. Nested types keep their strings
 * private behind getters that return an empty string for null, while numbers and flags are public
 * fields. Top-level strings and lists start empty, so a record that lacks them still reads without
 * null checks; uuid is the exception.
 */
package ua.calvemex.at.json_reserialize;

import java.util.ArrayList;

public class JsonClient {
    /**
     * The initializer sets this to true, so it reads true on any instance whose constructor ran;
     * an instance created without running it would read false.
     */
    public boolean check_constructor = true;

    public static class Scancode{
        private String scancode;
    }
    public static class Discount{
        private String product;
        public double discount;

        public String getProduct() {
            return product != null ? product : "";
        }
    }
    public static class RecommendedProduct{
        private String description;
        private String product;
        public double quantity;

        public String getDescription() {
            return description != null ? description : "";
        }

        public String getProduct() {
            return product != null ? product : "";
        }
    }
    public static class Address{
        private String name;
        private String uuid;

        public String getName() {
            return name != null ? name : "";
        }

        public String getUuid() {
            return uuid != null ? uuid : "";
        }
    }

    public static class Contract{
        private String code;
        private String company;
        private String currency;
        private String name;
        private String partner;
        private String price_type;
        private String uuid;
        public boolean is_basic;
        public boolean is_supplier;
        public boolean is_calculation;
        public boolean supplier;
        public double account;
        public double discount;

        public String getCode() {
            return code != null ? code : "";
        }

        public String getCompany() {
            return company != null ? company : "";
        }

        public String getCurrency() {
            return currency != null ? currency : "";
        }

        public String getName() {
            return name != null ? name : "";
        }

        public String getPartner() {
            return partner != null ? partner : "";
        }

        public String getPriceType() {
            return price_type != null ? price_type : "";
        }

        public String getUuid() {
            return uuid != null ? uuid : "";
        }
    }
    /**
     * Unlike the other strings, uuid has no initializer and stays null until assigned.
     */
    public String uuid;
    public String code = "";
    public String parent = "";
    public String name = "";
    public boolean is_folder;
    public String address = "";
    public String telephone = "";
    public String partner = "";
    public String lat_lng = "";
    public double account;
    public int background_color;
    public int text_color;
    public ArrayList<JsonProperty> properties = new ArrayList<>();
    public ArrayList<Contract> contracts = new ArrayList<>();
    public ArrayList<Address> addresses = new ArrayList<>();
    public ArrayList<RecommendedProduct> recommended_products = new ArrayList<>();
    public ArrayList<Discount> discounts = new ArrayList<>();
    /**
     * Entries are JsonProduct.Scancode, whose getters give the description, code and unit.
     */
    public ArrayList<JsonProduct.Scancode> scancodes = new ArrayList<>();
    public ArrayList<String> categories = new ArrayList<>();
}
