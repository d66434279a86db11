// Stand-in for com.couchbase.lite.Expression from Couchbase Lite for Android 2.x, which no registry here
// serves. Only the forms the app builds: an int value and a document's id.
package com.couchbase.lite;

public class Expression {
    final Object value;

    Expression(Object value) {
        this.value = value;
    }

    public static Expression intValue(int value) {
        return new Expression(value);
    }
}
