// Stand-in for com.couchbase.lite.QueryBuilder from Couchbase Lite for Android 2.x, which no registry here
// serves. Starts a query.
package com.couchbase.lite;

public class QueryBuilder {
    public static Query select(SelectResult... results) {
        return new Query(results);
    }
}
