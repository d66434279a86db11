// Stand-in for com.couchbase.lite.Meta from Couchbase Lite for Android 2.x, which no registry here
// serves. Meta.id is the id of the document, named "id" in a result.
package com.couchbase.lite;

public class Meta {
    public static final Expression id = new Expression(null);
}
