/*
 * Unpacks a zip archive into a folder, streaming each entry through one 8 KB buffer. Directory
 * entries become folders; file entries get their parent folders and are then copied out, and the
 * path of the last file is returned.
 */
package com.garmeria.archive;

import com.garmeria.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {

    /**
     * Extracts every file of the zip into destDir (which ends with a separator) and returns the
     * path of the last file extracted, or "" on failure.
     */
    public static String unzip(String zipFilePath, String destDir) {
        String lastFile = "";
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            // getNextEntry positions the stream at the next entry's data, so read returns only
            // that entry's bytes until it signals the end.
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made even when the zip lists no directory entry for them.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int n;
                    while ((n = zis.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                }
                lastFile = file.getPath();
            }
        } catch (Exception e) {
            // Any exception, even after some files are written, returns "" and leaves the files
            // already extracted in place.
            Logger.log(e);
            return "";
        }
        return lastFile;
    }
}
