/*
 * Plain data holder for one product price under a price type.
 */
package ua.calvemex.at.json_reserialize;

public class JsonPrice {
    public boolean check_constructor = true;
    public String price_type = "";
    public String product = "";
    public String description = "";
    public double price;
}
