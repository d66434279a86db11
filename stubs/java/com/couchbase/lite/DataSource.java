// Stand-in for com.couchbase.lite.DataSource from Couchbase Lite for Android 2.x, which no registry here
// serves. The database a query reads.
package com.couchbase.lite;

public class DataSource {
    final Database database;

    private DataSource(Database database) {
        this.database = database;
    }

    public static DataSource database(Database database) {
        return new DataSource(database);
    }
}
