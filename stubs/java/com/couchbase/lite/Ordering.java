// Stand-in for com.couchbase.lite.Ordering from Couchbase Lite for Android 2.x, which no registry here
// serves. Sorts by a property path such as "a.b"; missing values come first when
// ascending.
package com.couchbase.lite;

import java.util.Map;

public class Ordering {
    private final String path;
    boolean descending;

    private Ordering(String path) {
        this.path = path;
    }

    public static Ordering property(String property) {
        return new Ordering(property);
    }

    public Ordering descending() {
        descending = true;
        return this;
    }

    int compare(Map<String, Object> a, Map<String, Object> b) {
        Object va = valueAt(a);
        Object vb = valueAt(b);
        int result;
        if (va == null || vb == null)
            result = va == null ? (vb == null ? 0 : -1) : 1;
        else if (va instanceof Number && vb instanceof Number)
            result = Double.compare(((Number) va).doubleValue(), ((Number) vb).doubleValue());
        else
            result = String.valueOf(va).compareTo(String.valueOf(vb));
        return descending ? -result : result;
    }

    private Object valueAt(Map<String, Object> data) {
        Object value = data;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map))
                return null;
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }
}
