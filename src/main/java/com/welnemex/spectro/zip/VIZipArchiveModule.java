/*
 * Extracts a zip file on disk into a destination folder for React Native JavaScript. unzip starts
 * a new thread per call that runs unzipFile and then settles the promise, resolving with the
 * destination path or rejecting with code UNZIP_ERROR. unzipFile creates the folder, streams
 * entries one at a time, refuses any entry whose resolved path leaves the folder, and writes each
 * file through one shared buffer.
 */
package com.welnemex.spectro.zip;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class VIZipArchiveModule extends ReactContextBaseJavaModule {
    /**
     * Size in bytes of both the copy buffer and each output stream's buffer.
     */
    private static final int BUFFER_SIZE = 8192;

    public VIZipArchiveModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "VIZipArchive";
    }

    @ReactMethod
    public void unzip(String zipFilePath, String destDir, Promise promise) {
        // Extraction runs off the calling thread so large archives don't block the bridge; the
        // promise is settled from the worker thread.
        new Thread(() -> {
            try {
                unzipFile(zipFilePath, destDir);
                promise.resolve(destDir);
            } catch (Exception e) {
                promise.reject("UNZIP_ERROR", e.getMessage(), e);
            }
        }).start();
    }

    private void unzipFile(String zipFilePath, String destDir) throws IOException {
        File dir = new File(destDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException("Failed to create destination directory: " + destDir);
            }
        }

        // Entries are read in sequence; the first failure aborts the rest, and files already
        // written stay on disk.
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFilePath)))) {
            ZipEntry entry;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((entry = zis.getNextEntry()) != null) {
                File newFile = new File(dir, entry.getName());

                // Security check to prevent Zip Slip vulnerability
                String destDirPath = dir.getCanonicalPath();
                String destFilePath = newFile.getCanonicalPath();
                // The separator is appended so a sibling such as /data/outside/x doesn't pass as
                // inside /data/out by prefix alone; an entry resolving to the folder itself also
                // fails.
                if (!destFilePath.startsWith(destDirPath + File.separator)) {
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }

                // Archives need not hold entries for every directory, so file entries create their
                // own missing parent folders below.
                if (entry.isDirectory()) {
                    if (!newFile.exists()) {
                        if (!newFile.mkdirs()) {
                            throw new IOException("Failed to create directory: " + newFile.getPath());
                        }
                    }
                } else {
                    // Create all non-existent parent folders
                    File parent = newFile.getParentFile();
                    if (parent != null && !parent.exists()) {
                        if (!parent.mkdirs()) {
                            throw new IOException("Failed to create parent directory: " + parent.getPath());
                        }
                    }

                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(newFile), BUFFER_SIZE)) {
                        int len;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // each loop copies exactly one file.
                        while ((len = zis.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                    }
                }
                // Moves the stream past any unread remainder of this entry before getNextEntry.
                zis.closeEntry();
            }
        }
    }
}
