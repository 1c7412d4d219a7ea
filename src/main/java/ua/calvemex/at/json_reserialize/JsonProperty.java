/*
 * Name and value pair whose getters return an empty string in place of null.
 */
package ua.calvemex.at.json_reserialize;

public class JsonProperty{
    private String property, value;
    public String getProperty() {
        return property != null ? property : "";
    }

    public String getValue() {
        return value != null ? value : "";
    }
}
