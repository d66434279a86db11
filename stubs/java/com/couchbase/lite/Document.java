// Stand-in for com.couchbase.lite.Document from Couchbase Lite for Android 2.x, which no registry here
// serves. A saved document: its id and its properties.
package com.couchbase.lite;

import java.util.Map;

public class Document {
    final String id;
    final Map<String, Object> data;

    Document(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }
}
