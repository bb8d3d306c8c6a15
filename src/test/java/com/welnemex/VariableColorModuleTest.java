/*
 * Drives the VariableColor bridge module end to end against the shared stub server. Each test
 * calls module methods through the JavaScript host that SdkModuleTest rebuilds before every test,
 * then reads how the call ended from the key of the answer: resolve, reject, exception or call.
 * Most tests start with a session token that points both search and product download at the stub
 * server. They then download package 7, so that offline search and filter sets have a local Realm
 * to read. Filter tests pass the set that one call returns into the next selectFilter or
 * deselectFilter call, and some tests add routes to the stub to hold back, undate or lengthen a
 * download.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.JavaScriptHost;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.search.OfflineProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/** The VariableColor module's start, download, filter sets and search through the bridge host, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class VariableColorModuleTest extends SdkModuleTest {

    /**
     * Builds the one-element argument array for start: a session-token configuration for
     * subscription 11 and package 7. Its search service is serverUrl + "ss/" and its only download
     * mirror is serverUrl + "cdn/". serverUrl is concatenated as given, so it must end with a
     * slash.
     */
    private static String startArguments(String serverUrl) {
        return "[{\"session_token\":\"session-1\",\"subscription_id\":11,\"package_id\":7,\"device_api_key\":\"device-key-1\","
                + "\"urls\":{\"search_service\":\"" + serverUrl + "ss/\",\"product_download\":[\"" + serverUrl + "cdn/\"]}}]";
    }

    /**
     * Calls the named method on the VariableColor module and blocks for at most TIMEOUT ms. The
     * tests tell how the call ended by which key the answer holds: resolve or reject for a
     * promise, exception when the call threw, and call for a callback.
     */
    private JsonObject call(String method, String arguments) {
        return host.call("VariableColor", method, arguments).await(TIMEOUT);
    }

    /**
     * Both steps must resolve. Afterwards package 7's products sit in the local Realm, which the
     * offline searches and filter sets below read.
     */
    private void startAndDownload() {
        assertTrue(call("start", startArguments(server.url())).has("resolve"));
        assertTrue(call("download", "[{\"package_id\":\"7\",\"urls\":[\"" + server.url() + "cdn/\"]}]").has("resolve"));
    }

    /**
     * The three starts run in order in the same application: a call that throws, a call that is
     * rejected, and a call that resolves.
     */
    @Test
    public void startRefusesUnlicensedKeyAndStartsWithSessionToken() {
        // With neither a key nor a token in the configuration, the call throws rather than
        // rejecting, and the exception text asks for a key.
        assertTrue(call("start", "[{}]").get("exception").getAsString().contains("Invalid Configuration please specify a key"));

        // A developer key is checked against the stub's auth service at cas/. That check fails, so
        // start rejects with a fixed message instead of throwing.
        JsonObject refused = call("start", "[{\"developer_key\":\"dev-key-1\",\"package_id\":7,"
                + "\"urls\":{\"auth_service\":\"" + server.url() + "cas/\"}}]");
        assertEquals("Failed to initialize Variable SDK", refused.getAsJsonObject("reject").get("message").getAsString());

        // The session-token start succeeds, and its answer reports that inspirations are
        // available.
        JsonObject started = call("start", startArguments(server.url()));
        assertTrue(started.getAsJsonObject("resolve").get("has_inspirations").getAsBoolean());
    }

    @Test
    public void filterSetFetchThatFailsRejectsStartAndFetch() {
        // The start itself resolves, but the filter-set fetch that follows, given explicit
        // subscription and package ids, is rejected.
        assertTrue(call("start", startArguments(server.url())).has("resolve"));
        // ids given as numbers, as start takes them
        assertTrue(call("fetchProductsFilterSet", "[{\"online_mode\":\"online\",\"subscription_id\":11,\"package_id\":7}]").has("reject"));

        // A search-service URL with no scheme makes start itself reject.
        JsonObject badSearchUrl = call("start", "[{\"session_token\":\"session-2\",\"subscription_id\":12,\"package_id\":7,"
                + "\"device_api_key\":\"device-key-1\",\"urls\":{\"search_service\":\"search.example/ss/\"}}]");
        // The whole answer is used as the assertion message, so a failure shows what came back
        // instead of a reject.
        assertTrue(badSearchUrl.toString(), badSearchUrl.has("reject"));
    }

    @Test
    public void downloadReportsProgressAndCancelStopsIt() throws Exception {
        assertTrue(call("start", startArguments(server.url())).has("resolve"));
        // The package's Realm file in the application's files directory. It is checked only after
        // the second, successful download.
        File realm = new File(RuntimeEnvironment.getApplication().getFilesDir(), "7.realm");

        // A mirror that answers only when the test lets it: cancelled while waiting for it.
        CountDownLatch hold = new CountDownLatch(1);
        // The handler blocks on the latch, then relays the stub's own cdn zip, so the held mirror
        // serves the same bytes as the working one.
        server.route("/held/", exchange -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
            try (InputStream zip = new URL(server.url() + "cdn/vp-dbs-7.zip").openStream()) {
                StubServer.send(exchange, 200, "application/zip", zip.readAllBytes(), 0);
            }
        });
        // Started without awaiting, so that cancelDownload can be sent while the held route is
        // still blocked.
        JavaScriptHost.Call held = host.call("VariableColor", "download", "[{\"package_id\":\"7\",\"urls\":[\"" + server.url() + "held/vp-dbs-7.zip\"]}]");
        // Gives the download time to reach the held request before the cancel arrives.
        JavaScriptHost.idle(200);
        assertTrue(call("cancelDownload", "[]").has("call"));
        // Releases the handler only after the cancel. The late zip must not turn the cancelled
        // download into a success.
        hold.countDown();
        assertEquals("failed downloading products", held.await(TIMEOUT).getAsJsonObject("reject").get("message").getAsString());
        // The cancelled download leaves no product in package 7's Realm.
        try (Realm products = Realm.getInstance(RealmManager.getProductRealmConfig(7))) {
            assertNull(products.where(OfflineProduct.class).findFirst());
        }

        // Drops the events of the cancelled attempt, so only this download's progress is counted.
        host.events().clear();
        assertTrue(call("download", "[{\"package_id\":\"7\",\"urls\":[\"" + server.url() + "cdn/\"]}]").has("resolve"));
        List<Integer> progress = new ArrayList<>();
        // Keeps the progress value of each productDownloadDidUpdate event and ignores events of
        // other names.
        for (JsonObject event : host.events()) {
            if (event.get("event").getAsString().equals("productDownloadDidUpdate")) {
                progress.add(event.getAsJsonObject("body").get("progress").getAsInt());
            }
        }
        // Progress must come as several events that never go down and that end at 100. For
        // example, [10, 40, 100] passes, while [50, 40, 100] fails the loop below.
        assertTrue(progress.toString(), progress.size() > 1);
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(realm.length() > 0);
    }

    @Test
    public void isDownloadRequiredUntilDownloadedAndWhenServerCopyIsNewer() {
        assertTrue(call("start", startArguments(server.url())).has("resolve"));
        String arguments = "[{\"package_id\":\"7\",\"urls\":[\"" + server.url() + "cdn/\"]}]";
        // Nothing has been downloaded yet for package 7, so an update is needed.
        assertTrue(call("isDownloadRequired", arguments).getAsJsonObject("resolve").get("should_update").getAsBoolean());

        assertTrue(call("download", arguments).has("resolve"));
        // Right after a download, the local copy counts as current.
        assertFalse(call("isDownloadRequired", arguments).getAsJsonObject("resolve").get("should_update").getAsBoolean());

        // The copy downloaded earlier than the server's current one.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The key is the package id followed by a fixed suffix. commit() rather than apply() makes
        // sure the write is in place before the next call reads it.
        prefs.edit().putLong("7last_product_download", prefs.getLong("7last_product_download", 0) - 60_000).commit();
        assertTrue(call("isDownloadRequired", arguments).getAsJsonObject("resolve").get("should_update").getAsBoolean());
    }

    /**
     * Turns each attribute of the named list into "k=vt" and sorts the result, so comparisons
     * ignore the order the module answers in. For example, {k:"finish", vt:"Gloss"} becomes
     * "finish=Gloss".
     */
    private static List<String> values(JsonObject set, String list) {
        List<String> values = new ArrayList<>();
        for (JsonElement attribute : set.getAsJsonArray(list)) {
            values.add(attribute.getAsJsonObject().get("k").getAsString() + "=" + attribute.getAsJsonObject().get("vt").getAsString());
        }
        Collections.sort(values);
        return values;
    }

    @Test
    public void filterSetsNarrowAndWidenAsTheDataSays() {
        startAndDownload();
        // Online, the vt texts come back in lower case, as the expected list shows.
        JsonObject online = call("fetchProductsFilterSet", "[{\"online_mode\":\"online\"}]").getAsJsonObject("resolve");
        assertEquals("[category=exterior, category=interior, color_family=blue, color_family=green, color_family=neutral, "
                + "color_family=red, finish=gloss, finish=matte, finish=satin]", values(online, "availableFilters").toString());
        assertFalse(online.get("isInspirationsFilterSet").getAsBoolean());

        // The inspirations set has its own keys, such as room, and flags itself as an inspirations
        // set.
        JsonObject inspirations = call("fetchInspirationsFilterSet", "[]").getAsJsonObject("resolve");
        assertEquals("[color_family=blue, color_family=green, color_family=neutral, finish=matte, finish=satin, "
                + "room=kitchen, room=living_room, room=study]", values(inspirations, "availableFilters").toString());
        assertTrue(inspirations.get("isInspirationsFilterSet").getAsBoolean());

        JsonObject offline = call("fetchProductsFilterSet", "[{\"online_mode\":\"offline\"}]").getAsJsonObject("resolve");
        // Offline, the same values carry capitalised vt texts, so the test compares within one
        // mode at a time.
        assertTrue(values(offline, "availableFilters").contains("color_family=Red"));

        // The selector (kt and vt texts) goes first in the argument array, and the current set
        // follows as the second element.
        JsonObject red = call("selectFilter", "[{\"kt\":\"Color Family\",\"vt\":\"Red\"}," + offline + "]").getAsJsonObject("resolve");
        assertEquals("[color_family=Red]", values(red, "selectedFilters").toString());
        // Selecting Red leaves only values that occur together with red. Satin drops out, and
        // every color_family value stays listed.
        assertEquals("[category=Exterior, category=Interior, color_family=Blue, color_family=Green, "
                + "color_family=Neutral, color_family=Red, finish=Gloss, finish=Matte]", values(red, "availableFilters").toString());

        // Deselecting the only selected value gives back exactly the offline set's available list.
        JsonObject widened = call("deselectFilter", "[{\"kt\":\"Color Family\",\"vt\":\"Red\"}," + red + "]").getAsJsonObject("resolve");
        assertEquals(values(offline, "availableFilters"), values(widened, "availableFilters"));
    }

    /**
     * Wraps one search-parameter object in an argument array and returns the resolved array of
     * results.
     */
    private JsonArray search(String parameters) {
        return call("search", "[" + parameters + "]").getAsJsonArray("resolve");
    }

    /**
     * Reads product.uuid of each result in answer order, so assertions also check the sort.
     */
    private static List<String> uuids(JsonArray results) {
        List<String> uuids = new ArrayList<>();
        for (JsonElement result : results) {
            uuids.add(result.getAsJsonObject().getAsJsonObject("product").get("uuid").getAsString());
        }
        return uuids;
    }

    @Test
    public void searchFindsByTextAndColourOnlineAndOffline() {
        startAndDownload();
        // Both modes must give the same answers for each query.
        for (String mode : new String[]{"online", "offline"}) {
            String text = "{\"search_type\":\"products\",\"online_mode\":\"" + mode + "\",\"text_term\":\"harbor\","
                    + "\"color_search_opts\":{},\"sort_descriptors\":[{\"sort_key\":\"Name\",\"sort_ascending\":false}]}";
            // The text "harbor" matches two products, and sorting by Name descending puts p-010
            // before p-001.
            assertEquals(mode, "[p-010, p-001]", uuids(search(text)).toString());

            // Among blue products sorted by Code ascending, skip 1 drops the first one and limit 2
            // keeps the next two.
            String filtered = "{\"search_type\":\"products\",\"online_mode\":\"" + mode + "\",\"skip\":1,\"limit\":2,"
                    + "\"color_search_opts\":{},\"sort_descriptors\":[{\"sort_key\":\"Code\",\"sort_ascending\":true}],"
                    + "\"filter_descriptors\":[{\"k\":\"color_family\",\"v\":\"blue\",\"kt\":\"Color Family\",\"vt\":\"Blue\"}]}";
            assertEquals(mode, "[p-002, p-003]", uuids(search(filtered)).toString());

            // a reading of the instrument model 4.0 in batch cm-2, close to p-001 (Harbor Blue)
            String colour = "{\"search_type\":\"products\",\"online_mode\":\"" + mode + "\",\"color_term\":{\"model\":\"4.0\","
                    + "\"adjusted_lab\":{\"L\":27.1,\"a\":16.9,\"b\":-53,\"illuminant\":\"D50\",\"observer\":\"TWO_DEGREE\"},"
                    + "\"batched_labs\":[{\"batch\":\"cm-2\",\"model\":\"4.0\",\"lab\":{\"L\":27.3,\"a\":16.4,\"b\":-52.6,"
                    + "\"illuminant\":\"D50\",\"observer\":\"TWO_DEGREE\"}}]},"
                    + "\"color_search_opts\":{\"illuminant\":\"D50\",\"observer\":\"TWO_DEGREE\",\"delta_e\":\"de_2000\"}}";
            JsonArray found = search(colour);
            assertEquals(mode, "p-001", uuids(found).get(0));
            // Starts at 0, so the first delta_e must not be negative. After that each delta_e must
            // be at least the one before it and below 10.
            double previous = 0;
            for (JsonElement result : found) {
                double deltaE = result.getAsJsonObject().get("delta_e").getAsDouble();
                assertTrue(mode + found, deltaE >= previous && deltaE < 10);
                previous = deltaE;
            }
            // The best match names the batch of the batched lab given in the reading.
            assertEquals(mode, "cm-2", found.get(0).getAsJsonObject().get("matching_batch").getAsString());
        }
    }

    /**
     * Like values, but joins k to the v field instead of vt, so selections and lists compare by
     * the stored values.
     */
    private static List<String> raw(JsonObject set, String list) {
        List<String> values = new ArrayList<>();
        for (JsonElement attribute : set.getAsJsonArray(list)) {
            values.add(attribute.getAsJsonObject().get("k").getAsString() + "=" + attribute.getAsJsonObject().get("v").getAsString());
        }
        Collections.sort(values);
        return values;
    }

    /**
     * Sets online_mode on the set passed in, which changes the caller's object, then sends the
     * kt/vt selector with that set. Chained calls therefore keep the mode.
     */
    private JsonObject select(String method, String key, String value, JsonObject set, String mode) {
        set.addProperty("online_mode", mode);
        return call(method, "[{\"kt\":\"" + key + "\",\"vt\":\"" + value + "\"}," + set + "]").getAsJsonObject("resolve");
    }

    @Test
    public void filterSelectionOrsValuesOfAKeyAndAndsKeysOnlineAndOffline() {
        startAndDownload();
        for (String mode : new String[]{"online", "offline"}) {
            JsonObject set = call("fetchProductsFilterSet", "[{\"online_mode\":\"" + mode + "\"}]").getAsJsonObject("resolve");
            // Red alone limits finish to the values that red products have: gloss and matte, but
            // not satin.
            JsonObject red = select("selectFilter", "color_family", "red", set, mode);
            assertTrue(mode + red, raw(red, "availableFilters").containsAll(Arrays.asList("finish=gloss", "finish=matte")));
            assertFalse(mode + red, raw(red, "availableFilters").contains("finish=satin"));

            // A second value of the same key is ORed with the first, so the selection widens and
            // satin comes back.
            JsonObject redOrBlue = select("selectFilter", "color_family", "blue", red, mode);
            assertEquals(mode, "[color_family=blue, color_family=red]", raw(redOrBlue, "selectedFilters").toString());
            assertTrue(mode + redOrBlue, raw(redOrBlue, "availableFilters").contains("finish=satin"));

            // A value of another key is ANDed. No red product is satin, so red disappears from the
            // available list even though it stays selected.
            JsonObject satin = select("selectFilter", "finish", "satin", redOrBlue, mode);
            assertEquals(mode, "[color_family=blue, color_family=red, finish=satin]", raw(satin, "selectedFilters").toString());
            assertFalse(mode + satin, raw(satin, "availableFilters").contains("color_family=red"));

            // Deselects in reverse order (satin, then red, then blue). The available list must end
            // equal to the unfiltered set's.
            JsonObject none = select("deselectFilter", "color_family", "blue",
                    select("deselectFilter", "color_family", "red", select("deselectFilter", "finish", "satin", satin, mode), mode), mode);
            assertEquals(mode, raw(set, "availableFilters"), raw(none, "availableFilters"));
        }
        // offline, a selection that matches no product is undone
        JsonObject set = call("fetchProductsFilterSet", "[{\"online_mode\":\"offline\"}]").getAsJsonObject("resolve");
        // Red followed by satin matches no product offline, so the satin selection is dropped and
        // red alone stays selected.
        JsonObject redSatin = select("selectFilter", "finish", "satin", select("selectFilter", "color_family", "red", set, "offline"), "offline");
        assertEquals("[color_family=red]", raw(redSatin, "selectedFilters").toString());
    }

    /**
     * Returns a deep copy of set with every available attribute whose k equals key removed. The
     * caller's set stays as it was for later calls.
     */
    private static JsonObject withoutAvailable(JsonObject set, String key) {
        JsonArray available = new JsonArray();
        for (JsonElement attribute : set.getAsJsonArray("availableFilters")) {
            if (!attribute.getAsJsonObject().get("k").getAsString().equals(key)) available.add(attribute);
        }
        JsonObject narrowed = set.deepCopy();
        narrowed.add("availableFilters", available);
        return narrowed;
    }

    /** The key of the value selected or deselected is not among the available filters the caller passes back. */
    @Test
    public void filterSetAnswersWhenTheChangedKeyIsNotAvailable() {
        startAndDownload();
        JsonObject set = call("fetchProductsFilterSet", "[{\"online_mode\":\"offline\"}]").getAsJsonObject("resolve");
        JsonObject red = select("selectFilter", "color_family", "red", set, "offline");

        // Although finish is missing from the available list passed in, matte is still added to
        // the selection and appears among the available values in the answer.
        JsonObject redMatte = select("selectFilter", "finish", "matte", withoutAvailable(red, "finish"), "offline");
        assertEquals("[color_family=red, finish=matte]", raw(redMatte, "selectedFilters").toString());
        assertTrue(redMatte.toString(), raw(redMatte, "availableFilters").contains("finish=matte"));

        // Deselecting red while color_family is missing from the list passed in still widens back
        // to the full unfiltered list.
        JsonObject none = select("deselectFilter", "color_family", "red", withoutAvailable(red, "color_family"), "offline");
        assertEquals(raw(set, "availableFilters"), raw(none, "availableFilters"));
    }

    @Test
    public void downloadCompletesWhenTheServerSendsNoLastModifiedDate() {
        assertTrue(call("start", startArguments(server.url())).has("resolve"));
        // The handler sets no Last-Modified header of its own before sending the zip.
        server.route("/undated/", exchange -> {
            try (InputStream zip = new URL(server.url() + "cdn/vp-dbs-7.zip").openStream()) {
                StubServer.send(exchange, 200, "application/zip", zip.readAllBytes(), 0);
            }
        });
        // The download must still resolve without a server date to store.
        assertTrue(call("download", "[{\"package_id\":\"7\",\"urls\":[\"" + server.url() + "undated/\"]}]").has("resolve"));
    }

    /** Asking for the server copy's date reads only headers; the large body it is sent must be let go. */
    @Test
    public void checkingForANewerCopyLetsGoOfTheBody() throws Exception {
        startAndDownload();
        CountDownLatch ended = new CountDownLatch(1);
        // Sends the headers with a Last-Modified date, then 512 chunks of 1 MiB each, 512 MiB in
        // all. The finally block counts the latch down however the writing ends.
        server.route("/large/", exchange -> {
            try {
                exchange.getResponseHeaders().set("Last-Modified", "Tue, 01 Dec 2026 00:00:00 GMT");
                exchange.sendResponseHeaders(200, 0);
                byte[] chunk = new byte[1 << 20];
                for (int i = 0; i < 512; i++) exchange.getResponseBody().write(chunk);
            } finally {
                ended.countDown();
            }
        });
        // isDownloadRequired needs only the headers of this route, not its body.
        assertTrue(call("isDownloadRequired", "[{\"package_id\":\"7\",\"urls\":[\"" + server.url() + "large/\"]}]").has("resolve"));
        // The handler must end within 5 s. It can do so only if the module closes the connection
        // instead of leaving the large body unread and open.
        assertTrue("the body is still held open", ended.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void colourMatchesStayBelowTheDeltaELimitOfTheChosenType() {
        startAndDownload();
        String reading = "\"color_term\":{\"model\":\"4.0\",\"adjusted_lab\":{\"L\":27.1,\"a\":16.9,\"b\":-53,"
                + "\"illuminant\":\"D50\",\"observer\":\"TWO_DEGREE\"},\"batched_labs\":[{\"batch\":\"cm-2\",\"model\":\"4.0\","
                + "\"lab\":{\"L\":27.3,\"a\":16.4,\"b\":-52.6,\"illuminant\":\"D50\",\"observer\":\"TWO_DEGREE\"}}]}";
        // Runs the same offline reading once for each delta-E type. Every type must rank p-001
        // first and keep all matches below 10.
        for (String type : new String[]{"de_94_gfx", "de_94_textiles", "de_cmc_21", "de_cmc_11", "de_2000", "de_1976"}) {
            JsonArray found = search("{\"search_type\":\"products\",\"online_mode\":\"offline\"," + reading
                    + ",\"color_search_opts\":{\"illuminant\":\"D50\",\"observer\":\"TWO_DEGREE\",\"delta_e\":\"" + type + "\"}}");
            assertEquals(type, "p-001", uuids(found).get(0));
            for (JsonElement result : found) {
                assertTrue(type + found, result.getAsJsonObject().get("delta_e").getAsDouble() < 10);
            }
            if (type.equals("de_2000")) {
                // Deep Navy: CIEDE2000 9.3 from the reading, inside the limit
                assertEquals(type, "[p-001, p-010, p-003]", uuids(found).toString());
            } else if (type.equals("de_1976")) {
                // CIE76 is the Lab distance: Deep Navy is 29.9 away, Harbor Blue Night 6.99
                assertEquals(type, "[p-001, p-010]", uuids(found).toString());
                assertEquals(6.99, found.get(1).getAsJsonObject().get("delta_e").getAsDouble(), 0.01);
            }
        }
    }

    @Test
    public void downloadTriesTheNextMirrorAndFailsWhenNoneServes() throws Exception {
        assertTrue(call("start", startArguments(server.url())).has("resolve"));
        // Nothing is expected to answer at this address, and gone/ is no route of the stub, so
        // both mirrors fail.
        String unreachable = "http://127.0.0.1:9/";
        JsonObject failed = call("download", "[{\"package_id\":\"7\",\"urls\":[\"" + unreachable + "\",\"" + server.url() + "gone/\"]}]");
        // The mirrors are tried in order. When none of them serves, the download rejects with the
        // same message a cancelled download gives.
        assertEquals("failed downloading products", failed.getAsJsonObject("reject").get("message").getAsString());

        // The same two failing mirrors followed by the working cdn mirror: the third one serves,
        // so the download resolves.
        JsonObject done = call("download", "[{\"package_id\":\"7\",\"urls\":[\"" + unreachable + "\",\"" + server.url() + "gone/\",\""
                + server.url() + "cdn/\"]}]");
        assertTrue(done.toString(), done.has("resolve"));
        try (Realm products = Realm.getInstance(RealmManager.getProductRealmConfig(7))) {
            // Package 7 on the stub holds 13 products, and all of them reach the Realm.
            assertEquals(13, products.where(OfflineProduct.class).findAll().size());
        }
    }
}
