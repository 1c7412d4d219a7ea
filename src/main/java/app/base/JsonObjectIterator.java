/*
 * Walks a JSONArray from index 0 to its end, handing back each element as a JSONObject; elements
 * that are not objects come back as null while the index still advances.
 */
package app.base;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

class JsonObjectIterator implements Iterator<JSONObject> {
    
    int index;
    final JSONArray array;
    
    JsonObjectIterator(
        final JSONArray sourceArray
    ) {
        super();
        array = sourceArray;
        this.index = 0;
    }
    
    @Override
    public JSONObject next() {
        int i = index++;
        return array.optJSONObject(i);
    }
    
    @Override
    public boolean hasNext() {
        return index < array.length();
    }
}
