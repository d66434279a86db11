// Stand-in for com.couchbase.lite.MutableDocument from Couchbase Lite for Android 2.x, which no registry here
// serves. A document to save, with the given id and properties.
package com.couchbase.lite;

import java.util.Map;

public class MutableDocument extends Document {
    public MutableDocument(String id, Map<String, Object> data) {
        super(id, data);
    }
}
