package com.welnemex.spectro.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaScriptHost;
import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VIZipArchiveModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File zip(String name, String... entries) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    private static JsonArray args(File zip, File dir) {
        JsonArray args = new JsonArray();
        args.add(zip.getPath());
        args.add(dir.getPath());
        return args;
    }

    @Test
    public void unzipWritesTheEntriesAndRejectsAnEntryOutsideTheDirectory() throws IOException {
        JavaScriptHost host = JavaScriptHost.of((ReactApplication) RuntimeEnvironment.getApplication());
        File out = new File(folder.getRoot(), "out");

        assertEquals(out.getPath(), host.call("VIZipArchive", "unzip", args(zip("good.zip", "a.txt", "sub/b.txt"), out))
                .await(5000).get("resolve").getAsString());
        assertEquals("sub/b.txt", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath()), StandardCharsets.UTF_8));

        File slip = new File(folder.getRoot(), "slip");
        assertEquals("UNZIP_ERROR", host.call("VIZipArchive", "unzip", args(zip("bad.zip", "../x"), slip))
                .await(5000).getAsJsonObject("reject").get("code").getAsString());
        assertFalse(new File(folder.getRoot(), "x").exists());
    }
}
