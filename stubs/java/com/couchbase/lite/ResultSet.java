// Stand-in for com.couchbase.lite.ResultSet from Couchbase Lite for Android 2.x, which no registry here
// serves. The rows of an executed query.
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

public class ResultSet implements Iterable<Result> {
    private final List<Result> results;

    ResultSet(List<Result> results) {
        this.results = results;
    }

    @Override
    public Iterator<Result> iterator() {
        return results.iterator();
    }
}
