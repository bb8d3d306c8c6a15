/*
 * Drives the IntentLauncher module through the JavaScript host against a MainActivity started by
 * Robolectric. Asynchronous calls are started, startedActivity waits until the module holds the
 * promise and has launched an intent, and the test then feeds back a result with receiveResult
 * before awaiting the call. The tests cover camera capture through the FileProvider, a missing
 * camera permission, sharing by moving a file into the cache, and starting a described intent.
 */
package com.welnemex.spectro.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaScriptHost;
import com.google.gson.JsonObject;
import com.welnemex.spectro.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IntentLauncherModuleTest {

    /**
     * Results are fed back to this activity, which the module uses to start its intents.
     */
    private MainActivity activity;
    private JavaScriptHost host;
    private IntentLauncherModule module;

    @Before
    public void start() throws Exception {
        // each test has its own data folder, but FileProvider keeps the roots it found in a static cache
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it must be made accessible before the cache can be
        // cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        // The activity is started before the host is fetched, so the module has a current activity
        // to launch from.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host = JavaScriptHost.of((ReactApplication) RuntimeEnvironment.getApplication());
        // Kept so startedActivity can read the module's pending promise.
        module = (IntentLauncherModule) host.getContext().getNativeModule("IntentLauncher");
    }

    /** Waits until the module has started an activity for a result and holds the call's promise. */
    private IntentForResult startedActivity() {
        // Polls for at most five seconds, stopping once both the promise and a started intent
        // exist.
        long deadline = System.currentTimeMillis() + 5000;
        while ((module.promise == null || shadowOf(activity).peekNextStartedActivityForResult() == null)
                && System.currentTimeMillis() < deadline) {
            // Lets queued bridge work run for 10 ms between checks.
            JavaScriptHost.idle(10);
        }
        // Takes the intent off the queue, so the next call to startedActivity waits for a new one.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Reads a content uri through the resolver, as another app would.
     */
    private String read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void askUserForPhotoSourceTakesAPictureThroughTheFileProvider() throws Exception {
        // Grants camera permission so the call goes on to launch the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        JavaScriptHost.Call taken = host.call("IntentLauncher", "askUserForPhotoSource", "[{}]");
        IntentForResult camera = startedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The output uri comes from the FileProvider with authority com.welnemex.sw.files.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.welnemex.sw.files", output.getAuthority());
        // the camera app writes the picture through the uri it was given
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write("jpeg".getBytes(StandardCharsets.UTF_8));
        }
        // RESULT_OK makes the module resolve with the uri the picture was written to, which reads
        // back as the written bytes.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Uri picture = Uri.parse(taken.await(5000).getAsJsonObject("resolve").get("uri").getAsString());
        assertEquals("jpeg", read(picture));

        // A cancelled capture resolves with an empty uri rather than rejecting.
        JavaScriptHost.Call cancelled = host.call("IntentLauncher", "askUserForPhotoSource", "[{}]");
        shadowOf(activity).receiveResult(startedActivity().intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"uri\":\"\"}", cancelled.await(5000).get("resolve").toString());
    }

    @Test
    public void askUserForPhotoSourceWithoutCameraPermissionRejects() {
        // Without the grant, the call rejects with this message.
        JsonObject asked = host.call("IntentLauncher", "askUserForPhotoSource", "[{}]").await(5000);
        assertEquals(asked.toString(), "camera permission not granted", asked.getAsJsonObject("reject").get("message").getAsString());
    }

    @Test
    public void shareThatCannotCopyRejectsAndKeepsTheFile() throws Exception {
        File source = new File(activity.getFilesDir(), "readings.csv");
        try (OutputStream out = new FileOutputStream(source)) {
            out.write("L,a,b".getBytes(StandardCharsets.UTF_8));
        }
        // a file, not a folder, where the share folder goes
        new File(activity.getCacheDir(), "exports").createNewFile();

        // Copying into the share folder fails because a file stands where the folder should be;
        // the call rejects and the source is kept.
        JsonObject shared = host.call("IntentLauncher", "share", "[{\"file_path\":\"" + source
                + "\",\"share_type\":\"exports\",\"dialog_text\":\"Send readings\"}]").await(5000);
        assertTrue(shared.toString(), shared.has("reject"));
        assertTrue(source.exists());
    }

    @Test
    public void shareMovesTheFileIntoTheCacheShareFolderAndOffersItThroughTheChooser() throws Exception {
        File source = new File(activity.getFilesDir(), "readings.csv");
        try (OutputStream out = new FileOutputStream(source)) {
            out.write("L,a,b".getBytes(StandardCharsets.UTF_8));
        }

        JavaScriptHost.Call shared = host.call("IntentLauncher", "share", "[{\"file_path\":\"" + source
                + "\",\"share_type\":\"exports\",\"dialog_text\":\"Send readings\",\"mime_type\":\"text/csv\"}]");
        // The share goes out as a chooser wrapping the send intent.
        IntentForResult chooser = startedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file was moved into cache/exports: its content is readable through the provider and
        // the source file is gone.
        assertTrue(stream.toString(), stream.toString().startsWith("content://com.welnemex.sw.files/cache/exports/"));
        assertEquals("L,a,b", read(stream));
        assertFalse(source.exists());

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        // -1 is Activity.RESULT_OK; the result intent has no data, so only resultCode is resolved.
        assertEquals("{\"resultCode\":-1}", shared.await(5000).get("resolve").toString());
    }

    @Test
    public void startActivityStartsTheDescribedIntentAndRejectsAMissingActivity() {
        // flags 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION. The EXTRA_STREAM string arrives as a
        // Uri extra, while the other extra stays a String.
        JavaScriptHost.Call viewed = host.call("IntentLauncher", "startActivity", "[{\"action\":\"android.intent.action.VIEW\","
                + "\"data\":\"https://example.org/chart\",\"category\":\"android.intent.category.BROWSABLE\",\"flags\":1,"
                + "\"extra\":{\"android.intent.extra.STREAM\":\"content://com.welnemex.sw.files/cache/a.pdf\",\"note\":\"hi\"}}]");
        Intent view = startedActivity().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/chart", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        assertEquals(Uri.parse("content://com.welnemex.sw.files/cache/a.pdf"), view.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("hi", view.getStringExtra("note"));
        // A result intent with data adds a data field to the resolved object.
        shadowOf(activity).receiveResult(view, Activity.RESULT_OK, new Intent().setData(Uri.parse("chart://done")));
        assertEquals("{\"resultCode\":-1,\"data\":\"chart://done\"}", viewed.await(5000).get("resolve").toString());

        // With activity checks on, Robolectric fails to start an intent that no activity handles,
        // so the call rejects.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        JsonObject missing = host.call("IntentLauncher", "startActivity",
                "[{\"packageName\":\"com.example.absent\",\"className\":\"com.example.absent.Main\"}]").await(5000);
        assertTrue(missing.toString(), missing.has("reject"));
    }
}
