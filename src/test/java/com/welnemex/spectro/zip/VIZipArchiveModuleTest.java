/*
 * Checks the VIZipArchive unzip call, and the download task that unpacks an archive fetched over
 * HTTP while reporting progress. The zip helper builds archives in a temporary folder, writing
 * each entry's name as its content so a file read back shows which entry it came from. The
 * download test turns main-thread dispatch on, serves the archive from a stub server through
 * Retrofit, runs the task on its own thread, then drains the main looper before checking which
 * threads reported progress.
 */
package com.welnemex.spectro.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaScriptHost;
import com.google.gson.JsonArray;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VIZipArchiveModuleTest {

    /**
     * A new folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Entry names ending in "/" become folder entries, yet they are still given their name as
     * content.
     */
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

        // The call resolves with the target directory path once the entries are written,
        // subfolders included.
        assertEquals(out.getPath(), host.call("VIZipArchive", "unzip", args(zip("good.zip", "a.txt", "sub/b.txt"), out))
                .await(5000).get("resolve").getAsString());
        assertEquals("sub/b.txt", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath()), StandardCharsets.UTF_8));

        File slip = new File(folder.getRoot(), "slip");
        // The entry "../x" would resolve outside slip, to x in the folder root; the call rejects
        // with UNZIP_ERROR and writes nothing there.
        assertEquals("UNZIP_ERROR", host.call("VIZipArchive", "unzip", args(zip("bad.zip", "../x"), slip))
                .await(5000).getAsJsonObject("reject").get("code").getAsString());
        assertFalse(new File(folder.getRoot(), "x").exists());
    }

    /**
     * Retrofit can return ResponseBody without an added converter, so a bare builder is enough.
     */
    interface Archives {
        @GET("{name}")
        Call<ResponseBody> get(@Path("name") String name);
    }

    /** A downloaded archive unpacked whole into a folder, as the model packages are; its progress goes to the main thread. */
    @Test
    public void downloadedArchiveUnpacksItsFoldersAndReportsProgressOnTheMainThread() throws Exception {
        // Includes an explicit folder entry as well as a file two levels deep.
        File archive = zip("tree.zip", "models/", "models/a.txt", "models/deep/b.txt");
        File out = folder.newFolder("tree");
        // main-thread dispatch as outside React Native, which turns it off
        Field dispatchDisabled = ThreadMarshaller.class.getDeclaredField("mainThreadDispatchDisabled");
        dispatchDisabled.setAccessible(true);
        // The previous value is restored in the finally block, so other tests see the flag as they
        // left it.
        boolean wasDisabled = dispatchDisabled.getBoolean(null);
        dispatchDisabled.setBoolean(null, false);
        StubServer server = StubServer.start();
        try {
            // Serves the archive bytes as application/zip on the one path the call requests.
            server.route("/tree.zip", exchange -> StubServer.send(exchange, 200, "application/zip", Files.readAllBytes(archive.toPath()), 0));
            Call<ResponseBody> call = new Retrofit.Builder().baseUrl(server.url()).build().create(Archives.class).get("tree.zip");
            // A concurrent set, because the callback may run on a thread other than the test's.
            Set<Thread> threads = ConcurrentHashMap.newKeySet();
            Thread download = new Thread(() -> {
                try {
                    // ZipFileNode.all(out) unpacks every entry under out.
                    new ZipFileDownloadTask(RuntimeEnvironment.getApplication(), call, ZipFileNode.all(out),
                            progress -> threads.add(Thread.currentThread())).download();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            download.start();
            // join waits for the download; idling the main looper then runs the progress callbacks
            // that were posted to it.
            download.join();
            shadowOf(Looper.getMainLooper()).idle();
            // Every progress callback ran on the main thread and on no other thread.
            assertEquals(Set.of(Looper.getMainLooper().getThread()), threads);
            assertEquals("models/deep/b.txt", new String(Files.readAllBytes(new File(out, "models/deep/b.txt").toPath()), StandardCharsets.UTF_8));
        } finally {
            server.stop();
            dispatchDisabled.setBoolean(null, wasDisabled);
        }
    }
}
