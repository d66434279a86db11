// Stand-in for com.couchbase.lite.Dictionary from Couchbase Lite for Android 2.x, which no registry here
// serves. A read-only dictionary of a query result.
package com.couchbase.lite;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class Dictionary {
    private final Map<String, Object> data;

    Dictionary(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * A mutable deep copy, as plain maps and lists.
     */
    public Map<String, Object> toMap() {
        return Database.GSON.fromJson(Database.GSON.toJson(data), new TypeToken<Map<String, Object>>() {
        }.getType());
    }
}
