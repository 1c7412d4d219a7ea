/*
 * Describes one report: its id, name and query, the field, resource and page definitions that lay
 * it out, and its data rows. Field, Page and Resource keep their settings private and expose them
 * through package-private static accessors. fieldsToJson, resourcesToJson and pagesToJson read
 * those accessors to turn each list back into a JSON array string with org.json. Data rows expose
 * their strings through getters that return an empty string for null.
 */
package ua.calvemex.at.json_reserialize;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonReports {
    public static class Data{
        private String date;
        private String field1;
        private String field1_name;
        private String field2;
        private String field2_name;
        public double resource1;
        public double resource2;
        public double resource3;
        public double resource4;
        public int background_color;
        public int text_color;

        public String getDate() {
            return date != null ? date : "";
        }

        public String getField1() {
            return field1 != null ? field1 : "";
        }

        public String getField1Name() {
            return field1_name != null ? field1_name : "";
        }

        public String getField2() {
            return field2 != null ? field2 : "";
        }

        public String getField2Name() {
            return field2_name != null ? field2_name : "";
        }
    }

    public static class Field{
        private String name;
        private float weight;
        private boolean new_column;

        /**
         * The raw value is returned, so a null name stays null here, unlike the Data getters.
         */
        static String getName(Field o){
            return o.name;
        }

        static float getWeight(Field o){
            return o.weight;
        }

        static boolean isNewColumn(Field o){
            return o.new_column;
        }
    }

    public static class Page{
        private String name;
        private String params;

        static String getName(Page o){
            return o.name;
        }

        static String getParams(Page o){
            return o.params;
        }
    }

    public static class Resource{
        private String name;
        private float weight;
        public int digits;
        public boolean is_accum;
        public boolean negative_in_red;

        static String getName(Resource o){
            return o.name;
        }

        static float getWeight(Resource o){
            return o.weight;
        }
    }

    public boolean check_constructor = true;
    public int id;
    public String name = "";
    public String query;
    public boolean main_list;

    public ArrayList<Field> fields = new ArrayList<>();
    public ArrayList<Resource> resources = new ArrayList<>();
    public ArrayList<Page> pages = new ArrayList<>();
    public ArrayList<Data> data = new ArrayList<>();

    /**
     * Builds one object per field in list order, and an empty list yields "[]". For example, name
     * "Sum", new_column false and weight 1.5 give an object holding those three values.
     */
    public String fieldsToJson(){
        JSONArray jArr = new JSONArray();
        for (Field o : fields) {
            JSONObject jNames = new JSONObject();
            try {
                // org.json drops the key when the value is null, so a field without a name appears
                // with no name entry.
                jNames.put("name", Field.getName(o));
                jNames.put("new_column", Field.isNewColumn(o));
                // The float widens to double; a NaN or infinite weight makes put throw
                // JSONException, which is rethrown unchecked below.
                jNames.put("weight", Field.getWeight(o));
                jArr.put(jNames);
            } catch (JSONException e) {
                // Wrapping keeps the method free of a throws clause, and no string is returned for
                // that list.
                throw new RuntimeException(e);
            }
        }
        return jArr.toString();
    }

    public String pagesToJson(){
        JSONArray jArr = new JSONArray();
        for (Page o : pages) {
            JSONObject jNames = new JSONObject();
            try {
                jNames.put("name", Page.getName(o));
                // params is copied as a string, not parsed, so any JSON text in it ends up as an
                // escaped string value.
                jNames.put("params", Page.getParams(o));
                jArr.put(jNames);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return jArr.toString();
    }

    public String resourcesToJson(){
        JSONArray jArr = new JSONArray();
        for (Resource o : resources) {
            JSONObject jNames = new JSONObject();
            try {
                jNames.put("name", Resource.getName(o));
                // The public digits and flags are read directly, while name and weight go through
                // the static accessors.
                jNames.put("digits", o.digits);
                jNames.put("is_accum", o.is_accum);
                jNames.put("negative_in_red", o.negative_in_red);
                jNames.put("weight", Resource.getWeight(o));
                jArr.put(jNames);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return jArr.toString();
    }
}
