/*
 * Plain data holder for a product's remaining quantity at one store.
 */
package ua.calvemex.at.json_reserialize;

public class JsonRemain {
    public boolean check_constructor = true;
    public String store = "";
    public String product = "";
    public String description = "";
    public double quantity;
}
