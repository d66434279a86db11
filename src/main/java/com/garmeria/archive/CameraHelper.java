package com.garmeria.archive;

import android.os.Environment;

import java.io.File;

/**
 * Folders on external storage used by the archive viewer.
 */
public class CameraHelper {

    /**
     * The folder archive zips are downloaded to and unzipped in, created when missing; null when
     * it cannot be created.
     */
    public static File getOutputArchiveDownloadFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Garmeria" + File.separator + "Archive");
        if (!dir.exists() && !dir.mkdirs())
            return null;
        return dir;
    }
}
