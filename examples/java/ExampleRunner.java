/*
 * The example: does JavaScript's part under Robolectric. Starts MainApplication and MainActivity and
 * the stub server, then runs the JSON script named by -Dscript=... ({"calls":[...]}):
 *   {"module":"AppInfo","method":"fetchInspectionHistory","args":[{"email":"a@b"}],"timeout":30}
 *   {"waitFor":"didPeripheralConnect","timeout":30}
 *   {"device":...}   (handed to the instrument stand-in)
 *   {"preferences":{"key":"value"}}   (the app's default SharedPreferences, as an earlier version left them)
 *   {"grant":["android.permission.CAMERA"]}   (the user allows those permissions)
 * A call with "answer":{"resultCode":-1,"data":"uri"} plays the user in the activity the call starts:
 * the app's window loses focus, the activity answers, the window regains focus. An activity that a
 * call without "answer" starts counts as not installed.
 * A call with "as":"name" keeps what it resolved with; "$name" as a string in later args stands for it.
 * "${server}" in any string becomes the stub server's base URL, "${files}" the app's files folder.
 * Prints one JSON line per result and per event to stdout, and to the file named by -Dout=... if given.
 */

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaScriptHost;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.spectro.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import stubs.instrument.InstrumentScript;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    /**
     * Script "timeout" values are in seconds and may be fractional; this is the default when an
     * entry gives none.
     */
    private static final long DEFAULT_TIMEOUT_SECONDS = 30;
    /** How long the user looks at a started activity before answering. */
    private static final long USER_MILLIS = 200;

    /**
     * This is null when no -Dout is given, and print then writes only to stdout.
     */
    private PrintStream out;
    /** What calls with "as" resolved with, by that name. */
    private final Map<String, JsonElement> kept = new HashMap<>();
    private MainActivity activity;

    /**
     * Synchronized so that lines from the event listener and from the script loop are never mixed
     * within one line; the flush keeps the file complete up to the last line, even if the run
     * stops.
     */
    private synchronized void print(JsonElement line) {
        System.out.println(line);
        if (out != null) {
            out.println(line);
            out.flush();
        }
    }

    private static long timeoutMillis(JsonObject entry) {
        // For example, "timeout":1.5 gives 1500 ms and no "timeout" gives 30000 ms; fractions of a
        // millisecond are cut off.
        return (long) ((entry.has("timeout") ? entry.get("timeout").getAsDouble() : DEFAULT_TIMEOUT_SECONDS) * 1000);
    }

    /** The arguments with each "$name" string replaced by what the call kept under that name resolved with. */
    private JsonElement withKept(JsonElement args) {
        // Builds copies of arrays and objects rather than changing the script's JSON. A "$name"
        // with nothing kept under that name stays as the literal string.
        if (args.isJsonArray()) {
            JsonArray replaced = new JsonArray();
            args.getAsJsonArray().forEach(element -> replaced.add(withKept(element)));
            return replaced;
        } else if (args.isJsonObject()) {
            JsonObject replaced = new JsonObject();
            args.getAsJsonObject().entrySet().forEach(entry -> replaced.add(entry.getKey(), withKept(entry.getValue())));
            return replaced;
        } else if (args.isJsonPrimitive() && args.getAsJsonPrimitive().isString() && args.getAsString().startsWith("$")
                && kept.containsKey(args.getAsString().substring(1))) {
            // The kept element itself is inserted, so the same instance may appear in several
            // calls' args.
            return kept.get(args.getAsString().substring(1));
        }
        return args;
    }

    /**
     * Plays the user in the activity the call starts for a result: the app's window loses focus, the
     * activity answers, the window regains focus. Returns the started activity's action, null when
     * the call settled or timed out before starting one.
     */
    private String answer(JavaScriptHost.Call call, JsonObject answer, long timeoutMillis) {
        ShadowActivity screen = Shadows.shadowOf(activity);
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // Polls in 10 ms idle steps until an activity is started for a result, the call settles,
        // or the deadline passes.
        while (screen.peekNextStartedActivityForResult() == null && !call.isSettled() && System.currentTimeMillis() < deadline) {
            JavaScriptHost.idle(10);
        }
        // getNext removes the started intent, so a later call cannot answer the same activity
        // again.
        ShadowActivity.IntentForResult started = screen.getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        // Lets the app run for USER_MILLIS while the started activity is on top.
        JavaScriptHost.idle(USER_MILLIS);
        Intent data = answer.has("data") ? new Intent().setData(Uri.parse(answer.get("data").getAsString())) : null;
        // Same order as on a device: focus is lost while the other activity is on top, then the
        // result arrives, then focus comes back.
        activity.onWindowFocusChanged(false);
        // "resultCode" is required, and a missing one throws; -1 is Activity.RESULT_OK. Without
        // "data" the result carries a null Intent.
        screen.receiveResult(started.intent, answer.get("resultCode").getAsInt(), data);
        activity.onWindowFocusChanged(true);
        return started.intent.getAction();
    }

    @Test
    public void run() throws IOException {
        String script = System.getProperty("script");
        if (script == null || script.isEmpty()) {
            throw new IllegalArgumentException("Name the script: -Dscript=examples/app-shell.json");
        }
        String outFile = System.getProperty("out");
        // Autoflush is on and the encoding is UTF-8, so the file matches stdout line for line.
        out = outFile == null || outFile.isEmpty() ? null : new PrintStream(new FileOutputStream(outFile), true, "UTF-8");

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application application = RuntimeEnvironment.getApplication();
        JavaScriptHost host = JavaScriptHost.of((ReactApplication) application);
        host.setEventListener(this::print);
        StubServer server = StubServer.start();
        try {
            // Placeholders are replaced in the raw text before parsing, so they apply in every
            // string, keys included.
            String text = new String(Files.readAllBytes(Paths.get(script)), StandardCharsets.UTF_8)
                    .replace("${server}", server.url())
                    .replace("${files}", host.getContext().getFilesDir().getPath());
            // Entries run in script order. For each entry the first key found wins, in the order
            // module, waitFor, preferences, grant, device; an entry with none of these keys is
            // skipped.
            for (JsonElement element : JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("calls")) {
                JsonObject entry = element.getAsJsonObject();
                if (entry.has("module")) {
                    JsonArray args = entry.has("args") ? withKept(entry.getAsJsonArray("args")).getAsJsonArray() : new JsonArray();
                    // With checks on, starting an activity that nothing resolves throws, so a call
                    // without "answer" sees the activity as not installed.
                    Shadows.shadowOf(application).checkActivities(!entry.has("answer"));
                    JavaScriptHost.Call call = host.call(entry.get("module").getAsString(), entry.get("method").getAsString(), args);
                    // The answer is given before await. Each step gets the full timeout, so
                    // "timeout":30 can take up to 60 s in all.
                    String started = entry.has("answer") ? answer(call, entry.getAsJsonObject("answer"), timeoutMillis(entry)) : null;
                    JsonObject result = call.await(timeoutMillis(entry));
                    if (started != null) {
                        result.addProperty("started", started);
                    }
                    print(result);
                    // Only a resolved call is kept. After a rejection, a name keeps whatever an
                    // earlier call stored under it.
                    if (entry.has("as") && result.has("resolve")) {
                        kept.put(entry.get("as").getAsString(), result.get("resolve"));
                    }
                } else if (entry.has("waitFor")) {
                    String eventName = entry.get("waitFor").getAsString();
                    // Only a timeout is printed here; a received event is not printed by this
                    // branch.
                    if (host.waitForEvent(eventName, timeoutMillis(entry)) == null) {
                        JsonObject line = new JsonObject();
                        line.addProperty("waitFor", eventName);
                        // Printed in seconds, like the script's own value, e.g. 0.5 for 500 ms.
                        line.addProperty("timeout", timeoutMillis(entry) / 1000d);
                        print(line);
                    }
                } else if (entry.has("preferences")) {
                    // strings as they are; an object or array as its JSON text, as the earlier version stored them
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
                    for (Map.Entry<String, JsonElement> preference : entry.getAsJsonObject("preferences").entrySet()) {
                        JsonElement value = preference.getValue();
                        // Numbers and booleans are stored as their text, e.g. 3 as "3"; a JSON
                        // null is stored as the text "null".
                        editor.putString(preference.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                    }
                    // commit writes synchronously, so the next entry already sees these values.
                    editor.commit();
                } else if (entry.has("grant")) {
                    for (JsonElement permission : entry.getAsJsonArray("grant")) {
                        Shadows.shadowOf(application).grantPermissions(permission.getAsString());
                    }
                } else if (entry.has("device")) {
                    // A null or JSON-null report prints nothing.
                    JsonElement reported = InstrumentScript.handle(entry);
                    if (reported != null && !reported.isJsonNull()) {
                        print(reported);
                    }
                }
            }
        } finally {
            // The server is stopped and the output file closed even when an entry throws.
            server.stop();
            if (out != null) {
                out.close();
            }
        }
    }
}
