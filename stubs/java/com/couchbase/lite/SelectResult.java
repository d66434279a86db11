// Stand-in for com.couchbase.lite.SelectResult from Couchbase Lite for Android 2.x, which no
// registry here serves. Either all properties of the document (named after the database) or the
// document id (Meta.id, named "id").
package com.couchbase.lite;

public class SelectResult {
    final Expression expression;

    private SelectResult(Expression expression) {
        this.expression = expression;
    }

    public static SelectResult all() {
        return new SelectResult(null);
    }

    public static SelectResult expression(Expression expression) {
        return new SelectResult(expression);
    }
}
