/*
 * Plain data holder for one product price under a contract and price type, with strings defaulting
 * to empty.
 */
package ua.calvemex.at.json_reserialize;

public class JsonContractPrice {
    public boolean check_constructor = true;
    public String contract = "";
    public String description = "";
    public String price_type = "";
    public String product = "";
    public double price;
}
