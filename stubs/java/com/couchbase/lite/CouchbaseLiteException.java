// Stand-in for com.couchbase.lite.CouchbaseLiteException from Couchbase Lite for Android 2.x, which no registry here
// serves. Thrown when a database file can't be read or written.
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    public CouchbaseLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
