/*
 * Keeps ReportFilter objects in one process-wide cache keyed by strings. A screen derives its key
 * with getFilterKey, preferring a key restored from saved state, then reads and writes its filter
 * through the singleton. Every access is synchronized on the instance.
 */
package app.base;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

import ua.calvemex.sync.ReportFilter;

public class FilterCache {
    private static FilterCache instance;
    
    public static String getFilterKey(
        final Bundle savedInstanceState,
        final String key
    ) {
        // A key saved under "AT.FilterKey" wins over the caller's key; with no saved state, or no
        // such entry, the passed key is used.
        String filterKey = savedInstanceState != null ? savedInstanceState.getString("AT.FilterKey") : null;
        if (filterKey == null) {
            filterKey = key;
        }
        return filterKey;
    }
    
    public static synchronized FilterCache getInstance() {
        if (instance == null) {
            instance = new FilterCache();
        }
        return instance;
    }
    
    // access-ordered, keeps at most the 10 most recently used filters
    private final LinkedHashMap<String, ReportFilter> filters = new LinkedHashMap<String, ReportFilter>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(
            final Map.Entry<String, ReportFilter> eldest
        ) {
            // Called after each put: with ten filters, adding an eleventh evicts the one least
            // recently read or written, since getFilter also counts as an access.
            return size() > 10;
        }
    };
    
    private FilterCache() {
    }
    
    public synchronized void clearFilters() {
        filters.clear();
    }
    
    public synchronized ReportFilter getFilter(
        final String key
    ) {
        return filters.get(key);
    }
    
    public synchronized void removeFilter(
        final String key
    ) {
        filters.remove(key);
    }
    
    public synchronized void putFilter(
        final String key,
        final ReportFilter filter
    ) {
        filters.put(key, filter);
    }
}
