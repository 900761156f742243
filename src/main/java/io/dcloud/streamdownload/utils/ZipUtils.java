/*
 * Extracts a whole zip archive into a folder, creating directories as needed and overwriting files
 * that already exist.
 */
package io.dcloud.streamdownload.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import io.dcloud.common.util.IOUtil;

public class ZipUtils {
    /** Unpacks every entry of the zip into the folder (a path ending in "/"). */
    public static void upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are appended to folderPath as they are, which is why the folder must
                // end in a separator: "www/" plus "idle/more.html" gives www/idle/more.html.
                File file = new File(folderPath + entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are created here because a zip may list a file without its directory
                // entry.
                file.getParentFile().mkdirs();
                byte[] data = IOUtil.getBytes(zip.getInputStream(entry));
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
            }
        }
    }
}
