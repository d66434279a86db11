// Stand-in for com.couchbase.lite.DatabaseConfiguration from Couchbase Lite for Android 2.x, which no registry here
// serves. Databases are kept in the app's files folder.
package com.couchbase.lite;

import android.content.Context;

public class DatabaseConfiguration {
    private final String directory;

    public DatabaseConfiguration(Context context) {
        directory = context.getFilesDir().getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }
}
