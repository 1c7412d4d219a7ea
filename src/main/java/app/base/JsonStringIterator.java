/*
 * Walks a JSONArray from index 0 to its end, converting each element with optString, so numbers
 * and other non-string elements come back as text.
 */
package app.base;

import java.util.Iterator;

import org.json.JSONArray;

class JsonStringIterator implements Iterator<String> {
    
    int index;
    final JSONArray array;
    
    JsonStringIterator(
        final JSONArray sourceArray
    ) {
        super();
        array = sourceArray;
        this.index = 0;
    }
    
    @Override
    public String next() {
        int i = index++;
        return array.optString(i);
    }
    
    @Override
    public boolean hasNext() {
        return index < array.length();
    }
}
