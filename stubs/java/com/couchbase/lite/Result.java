// Stand-in for com.couchbase.lite.Result from Couchbase Lite for Android 2.x, which no registry here
// serves. One row of a query: values by index or by name.
package com.couchbase.lite;

import java.util.List;

public class Result {
    private final List<String> keys;
    private final List<Object> values;

    Result(List<String> keys, List<Object> values) {
        this.keys = keys;
        this.values = values;
    }

    public Object getValue(String key) {
        int index = keys.indexOf(key);
        return index < 0 ? null : values.get(index);
    }

    public Dictionary getDictionary(int index) {
        Object value = values.get(index);
        return value instanceof Dictionary ? (Dictionary) value : null;
    }
}
