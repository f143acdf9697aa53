// Stand-in for Google's APK expansion zip library (not served): it reads entries of the
// expansion files with java.util.zip.
package com.google.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final List<ZipFile> zipFiles = new ArrayList<>();

    ZipResourceFile(List<File> files) throws IOException {
        for (File file : files) {
            if (file.exists()) {
                zipFiles.add(new ZipFile(file));
            }
        }
    }

    /**
     * The entry's stream from the first file that holds it, or null when none does.
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        for (ZipFile zipFile : zipFiles) {
            ZipEntry entry = zipFile.getEntry(assetPath);
            if (entry != null) {
                return zipFile.getInputStream(entry);
            }
        }
        return null;
    }
}
