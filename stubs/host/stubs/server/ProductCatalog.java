/*
 * Stand-in for the product search service and the product CDN, over one package's products file
 * (stubs/data/server/products.json: subscription_id, package_id, products in the search service's
 * product JSON). Inspirations are the products whose "category" filter is "Inspirations".
 *
 * filters3[/inspirations]: the filter keys and values of all products of the kind (all_filters) and
 *   of those matching the request's attributes (available_filters); values of one key are ORed,
 *   keys are ANDed.
 * search2: the same attribute filter (a category "Inspirations" asks for inspirations, otherwise
 *   inspirations are left out), a text term (in a translated attribute or filter value), a colour term:
 *   each device Lab is compared, by priority, with the product's measured colour of the same batch
 *   and model, else the adjusted Lab with the product's adjusted colour; CIEDE2000 below 10, closest
 *   first; then sort, skip and limit.
 * cdn/vp-dbs-<package>.zip: a zip holding <package>.realm, built from the products.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ProductCatalog {

    static final double MAXIMUM_DELTA_E = 10.0;
    private static final String INSPIRATIONS = "Inspirations";
    private static final Pattern PACKAGE_FILE = Pattern.compile("vp-dbs-(\\d+)\\.zip");

    private final File file;
    private long loadedAt = -1;
    private long subscriptionId;
    private long packageId;
    private List<JsonObject> products;
    private byte[] packageZip;

    ProductCatalog(File file) {
        this.file = file;
    }

    /** Session token and subscription id sent with a search service request. */
    static final class Caller {
        final String sessionToken;
        final String subscriptionId;

        Caller(String sessionToken, String subscriptionId) {
            this.sessionToken = sessionToken;
            this.subscriptionId = subscriptionId;
        }
    }

    /** Reads the products file again whenever it has changed. */
    private synchronized void load() throws IOException {
        if (loadedAt == file.lastModified()) return;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            subscriptionId = root.get("subscription_id").getAsLong();
            packageId = root.get("package_id").getAsLong();
            products = new ArrayList<>();
            for (JsonElement product : root.getAsJsonArray("products")) {
                products.add(product.getAsJsonObject());
            }
        }
        packageZip = null;
        loadedAt = file.lastModified();
    }

    private void check(Caller caller) throws IOException {
        load();
        if (caller.sessionToken == null || caller.sessionToken.isEmpty()) {
            throw new StubServer.RequestError(401, "missing session token");
        }
        if (!String.valueOf(subscriptionId).equals(caller.subscriptionId)) {
            throw new StubServer.RequestError(403, "unknown subscription " + caller.subscriptionId);
        }
    }

    // ---- filters3 ----

    synchronized JsonObject filters(JsonObject request, boolean inspirations, Caller caller) throws IOException {
        check(caller);
        Map<String, Set<String>> selection = attributes(request.getAsJsonObject("filter"));
        List<JsonObject> kind = new ArrayList<>();
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject product : products) {
            if (isInspiration(product) != inspirations) continue;
            kind.add(product);
            if (matches(product, selection)) matching.add(product);
        }
        JsonObject response = new JsonObject();
        response.add("available_filters", filterList(matching));
        response.add("all_filters", filterList(kind));
        return response;
    }

    private static JsonArray filterList(List<JsonObject> products) {
        Map<String, Set<String>> values = new LinkedHashMap<>();
        for (JsonObject product : products) {
            for (JsonElement filter : product.getAsJsonArray("filters")) {
                JsonObject f = filter.getAsJsonObject();
                values.computeIfAbsent(f.get("k").getAsString(), k -> new TreeSet<>()).add(f.get("v").getAsString());
            }
        }
        JsonArray list = new JsonArray();
        values.forEach((key, keyValues) -> {
            JsonObject filter = new JsonObject();
            filter.addProperty("filter_key", key);
            JsonArray filterValues = new JsonArray();
            for (String value : keyValues) {
                JsonObject v = new JsonObject();
                v.addProperty("filter_value", value);
                filterValues.add(v);
            }
            filter.add("filter_values", filterValues);
            list.add(filter);
        });
        return list;
    }

    /** {"attributes":{key:[values]}} as key to values; keys without values select nothing. */
    private static Map<String, Set<String>> attributes(JsonObject filter) {
        Map<String, Set<String>> selection = new LinkedHashMap<>();
        if (filter == null || !filter.has("attributes")) return selection;
        for (Map.Entry<String, JsonElement> entry : filter.getAsJsonObject("attributes").entrySet()) {
            Set<String> values = new TreeSet<>();
            for (JsonElement value : entry.getValue().getAsJsonArray()) values.add(value.getAsString());
            if (!values.isEmpty()) selection.put(entry.getKey(), values);
        }
        return selection;
    }

    private static boolean matches(JsonObject product, Map<String, Set<String>> selection) {
        for (Map.Entry<String, Set<String>> entry : selection.entrySet()) {
            boolean found = false;
            for (JsonElement filter : product.getAsJsonArray("filters")) {
                JsonObject f = filter.getAsJsonObject();
                if (f.get("k").getAsString().equals(entry.getKey()) && entry.getValue().contains(f.get("v").getAsString())) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    static boolean isInspiration(JsonObject product) {
        for (JsonElement filter : product.getAsJsonArray("filters")) {
            JsonObject f = filter.getAsJsonObject();
            if ("category".equals(f.get("k").getAsString()) && INSPIRATIONS.equals(f.get("v").getAsString())) return true;
        }
        return false;
    }

    // ---- search2 ----

    /** One product's best colour match. */
    private static final class Match {
        final JsonObject product;
        double deltaE;
        int colorIndex;
        String batch;
        JsonObject entry;
        JsonObject matchedColor;

        Match(JsonObject product) {
            this.product = product;
        }
    }

    synchronized JsonObject search(JsonObject request, Caller caller) throws IOException {
        check(caller);
        JsonObject search = request.getAsJsonObject("search");
        Map<String, Set<String>> selection = attributes(search.getAsJsonObject("filter"));
        Set<String> category = selection.get("category");
        boolean inspirations = category != null && category.remove(INSPIRATIONS);
        if (category != null && category.isEmpty()) selection.remove("category");

        String text = search.has("text_term") ? search.get("text_term").getAsString().replace("*", "").toLowerCase(Locale.ROOT) : "";
        JsonObject adjustedLab = search.has("adjusted_lab") ? search.getAsJsonObject("adjusted_lab") : null;
        List<JsonObject> deviceLabs = new ArrayList<>();
        if (search.has("unifiedBatchLabs")) {
            for (JsonElement e : search.getAsJsonArray("unifiedBatchLabs")) deviceLabs.add(e.getAsJsonObject());
            deviceLabs.sort(Comparator.comparingDouble(e -> e.get("priority").getAsDouble()));
        }
        boolean colorSearch = adjustedLab != null || !deviceLabs.isEmpty();

        List<Match> found = new ArrayList<>();
        for (JsonObject product : products) {
            if (isInspiration(product) != inspirations || !matches(product, selection)) continue;
            if (!text.isEmpty() && !containsText(product, text)) continue;
            if (!colorSearch) {
                found.add(new Match(product));
                continue;
            }
            Match match = closest(product, deviceLabs, adjustedLab);
            if (match != null && match.deltaE < MAXIMUM_DELTA_E) found.add(match);
        }

        if (colorSearch) {
            found.sort(Comparator.comparingDouble(m -> m.deltaE));
        } else if (search.has("sort")) {
            found.sort(sortOrder(search.getAsJsonArray("sort")));
        }

        int skip = search.has("skip") ? search.get("skip").getAsInt() : 0;
        int limit = search.has("limit") ? search.get("limit").getAsInt() : found.size();
        String lookupKey = search.has("target_native_model") ? search.get("target_native_model").getAsString() : null;
        if (lookupKey != null && search.has("target_measurement_condition_batch")) {
            lookupKey += "_" + search.get("target_measurement_condition_batch").getAsString();
        }

        JsonArray page = new JsonArray();
        for (int i = skip; i < found.size() && i < skip + limit; i++) {
            page.add(result(found.get(i), colorSearch, lookupKey));
        }
        JsonObject response = new JsonObject();
        response.addProperty("count", found.size());
        response.add("products", page);
        return response;
    }

    private static boolean containsText(JsonObject product, String text) {
        for (String list : new String[]{"product_attributes", "filters"}) {
            for (JsonElement attribute : product.getAsJsonArray(list)) {
                if (attribute.getAsJsonObject().get("vt").getAsString().toLowerCase(Locale.ROOT).contains(text)) return true;
            }
        }
        return false;
    }

    /**
     * The closest colour of the product: per colour the first device Lab (by priority) with a
     * measured colour of its batch, model, illuminant and observer, else the adjusted Labs.
     */
    private static Match closest(JsonObject product, List<JsonObject> deviceLabs, JsonObject adjustedLab) {
        Match best = null;
        for (JsonElement c : product.getAsJsonArray("colors")) {
            JsonObject color = c.getAsJsonObject();
            Match match = new Match(product);
            match.colorIndex = color.get("comp").getAsInt();
            boolean compared = false;
            for (JsonObject device : deviceLabs) {
                JsonObject deviceLab = device.getAsJsonObject("device_lab");
                for (JsonElement m : color.has("mcs") ? color.getAsJsonArray("mcs") : new JsonArray()) {
                    JsonObject measured = m.getAsJsonObject();
                    if (same(measured, "batch", device, "device_batch") && same(measured, "model", device, "device_model")
                            && sameConditions(measured.getAsJsonObject("lab"), deviceLab)) {
                        match.deltaE = deltaE2000(deviceLab, measured.getAsJsonObject("lab"));
                        match.batch = measured.get("batch").getAsString();
                        match.entry = device;
                        match.matchedColor = measured;
                        compared = true;
                        break;
                    }
                }
                if (compared) break;
            }
            if (!compared && adjustedLab != null && sameConditions(color.getAsJsonObject("lab"), adjustedLab)) {
                match.deltaE = deltaE2000(adjustedLab, color.getAsJsonObject("lab"));
                match.batch = "adjusted";
                compared = true;
            }
            if (compared && (best == null || match.deltaE < best.deltaE)) best = match;
        }
        return best;
    }

    private static boolean same(JsonObject a, String aKey, JsonObject b, String bKey) {
        return a.has(aKey) && b.has(bKey) && a.get(aKey).getAsString().equals(b.get(bKey).getAsString());
    }

    private static boolean sameConditions(JsonObject lab1, JsonObject lab2) {
        return condition(lab1, "illuminant", "D50").equalsIgnoreCase(condition(lab2, "illuminant", "D50"))
                && condition(lab1, "observer", "TWO_DEGREE").equalsIgnoreCase(condition(lab2, "observer", "TWO_DEGREE"));
    }

    private static String condition(JsonObject lab, String key, String fallback) {
        return lab.has(key) && !lab.get(key).isJsonNull() ? lab.get(key).getAsString() : fallback;
    }

    private static Comparator<Match> sortOrder(JsonArray sorts) {
        Comparator<Match> order = (a, b) -> 0;
        for (JsonElement s : sorts) {
            for (Map.Entry<String, JsonElement> entry : s.getAsJsonObject().entrySet()) {
                String field = "vendor_order".equals(entry.getKey()) ? "vendorOrder" : entry.getKey();
                Comparator<Match> byField = (a, b) -> compareSortValue(a.product, b.product, field);
                order = order.thenComparing("DESC".equalsIgnoreCase(entry.getValue().getAsString()) ? byField.reversed() : byField);
            }
        }
        return order;
    }

    private static int compareSortValue(JsonObject a, JsonObject b, String field) {
        JsonElement x = a.getAsJsonObject("sorts").get(field);
        JsonElement y = b.getAsJsonObject("sorts").get(field);
        if (x == null || y == null) return x == null ? (y == null ? 0 : -1) : 1;
        if (x.getAsJsonPrimitive().isNumber()) return Double.compare(x.getAsDouble(), y.getAsDouble());
        return x.getAsString().compareToIgnoreCase(y.getAsString());
    }

    private static JsonObject result(Match match, boolean colorSearch, String lookupKey) {
        JsonObject product = match.product.deepCopy();
        if (!colorSearch) return product;
        product.addProperty("dE", match.deltaE);
        product.addProperty("matched_color_index", match.colorIndex);
        product.addProperty("matched_batch", match.batch);
        if (match.entry != null) {
            JsonObject info = new JsonObject();
            info.addProperty("match_priority", match.entry.get("priority").getAsFloat());
            info.addProperty("sample_batch", match.entry.get("device_batch").getAsString());
            info.addProperty("sample_model", match.entry.get("device_model").getAsString());
            info.addProperty("model", match.matchedColor.get("model").getAsString());
            if (lookupKey != null) info.addProperty("lookup_key", lookupKey);
            JsonObject matching = new JsonObject();
            matching.addProperty("device_batch", match.matchedColor.get("batch").getAsString());
            matching.addProperty("device_model", match.matchedColor.get("model").getAsString());
            matching.add("device_lab", match.matchedColor.getAsJsonObject("lab"));
            info.add("matching_lab", matching);
            JsonObject input = new JsonObject();
            input.addProperty("device_batch", match.entry.get("device_batch").getAsString());
            input.addProperty("device_model", match.entry.get("device_model").getAsString());
            input.add("device_lab", match.entry.getAsJsonObject("device_lab"));
            info.add("input_lab", input);
            product.add("match_info", info);
        }
        return product;
    }

    /** CIEDE2000 (Sharma, Wu and Dalal 2005), kL = kC = kH = 1. */
    static double deltaE2000(JsonObject lab1, JsonObject lab2) {
        double l1 = lab1.get("L").getAsDouble(), a1 = lab1.get("a").getAsDouble(), b1 = lab1.get("b").getAsDouble();
        double l2 = lab2.get("L").getAsDouble(), a2 = lab2.get("a").getAsDouble(), b2 = lab2.get("b").getAsDouble();
        double c1 = Math.hypot(a1, b1), c2 = Math.hypot(a2, b2);
        double cMean7 = Math.pow((c1 + c2) / 2, 7);
        double g = 0.5 * (1 - Math.sqrt(cMean7 / (cMean7 + Math.pow(25, 7))));
        double ap1 = (1 + g) * a1, ap2 = (1 + g) * a2;
        double cp1 = Math.hypot(ap1, b1), cp2 = Math.hypot(ap2, b2);
        double hp1 = hueAngle(b1, ap1), hp2 = hueAngle(b2, ap2);
        double dL = l2 - l1, dC = cp2 - cp1;
        double dh = 0;
        if (cp1 * cp2 != 0) {
            dh = hp2 - hp1;
            if (dh > 180) dh -= 360;
            else if (dh < -180) dh += 360;
        }
        double dH = 2 * Math.sqrt(cp1 * cp2) * Math.sin(Math.toRadians(dh / 2));
        double lMean = (l1 + l2) / 2, cpMean = (cp1 + cp2) / 2;
        double hMean = hp1 + hp2;
        if (cp1 * cp2 != 0) {
            if (Math.abs(hp1 - hp2) <= 180) hMean /= 2;
            else hMean = hMean < 360 ? (hMean + 360) / 2 : (hMean - 360) / 2;
        }
        double t = 1 - 0.17 * Math.cos(Math.toRadians(hMean - 30)) + 0.24 * Math.cos(Math.toRadians(2 * hMean))
                + 0.32 * Math.cos(Math.toRadians(3 * hMean + 6)) - 0.20 * Math.cos(Math.toRadians(4 * hMean - 63));
        double dTheta = 30 * Math.exp(-Math.pow((hMean - 275) / 25, 2));
        double cpMean7 = Math.pow(cpMean, 7);
        double rc = 2 * Math.sqrt(cpMean7 / (cpMean7 + Math.pow(25, 7)));
        double sl = 1 + 0.015 * Math.pow(lMean - 50, 2) / Math.sqrt(20 + Math.pow(lMean - 50, 2));
        double sc = 1 + 0.045 * cpMean;
        double sh = 1 + 0.015 * cpMean * t;
        double rt = -Math.sin(Math.toRadians(2 * dTheta)) * rc;
        return Math.sqrt(Math.pow(dL / sl, 2) + Math.pow(dC / sc, 2) + Math.pow(dH / sh, 2) + rt * (dC / sc) * (dH / sh));
    }

    private static double hueAngle(double b, double a) {
        if (a == 0 && b == 0) return 0;
        double h = Math.toDegrees(Math.atan2(b, a));
        return h < 0 ? h + 360 : h;
    }

    // ---- CDN ----

    void servePackage(HttpExchange exchange) throws IOException {
        Matcher name = PACKAGE_FILE.matcher(new File(exchange.getRequestURI().getPath()).getName());
        byte[] zip;
        synchronized (this) {
            load();
            if (!name.matches() || Long.parseLong(name.group(1)) != packageId) {
                throw new StubServer.RequestError(404, "no such package file");
            }
            if (packageZip == null) packageZip = zipPackage();
            zip = packageZip;
        }
        StubServer.send(exchange, 200, "application/zip", zip, loadedAt);
    }

    private byte[] zipPackage() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(packageId + ".realm"));
            zip.write(ProductRealmFile.build(packageId, products));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
