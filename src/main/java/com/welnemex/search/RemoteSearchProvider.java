/*
 * Runs product and filter searches against a remote HTTP search service through Retrofit, and
 * turns to a RealmSearchProvider built from packageId when a remote call fails. Each query builds
 * a plain request map, with buildFilterRequest for filter queries and buildSearchRequest for
 * product searches, and sends it with the session token and subscription id. The Gson JsonObject
 * reply is then parsed into a sorted SearchFilter set, a key-to-values map or a SearchResult list.
 * A non-success HTTP status becomes an IOException, which fetchAllFilters, fetchFilters,
 * searchColor and searchText catch so they can return local results instead. All fields are final
 * and set once, so the methods share no changing state and need no call order.
 */
package com.welnemex.search;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.color.BatchColor;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.Product;
import com.welnemex.product.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class RemoteSearchProvider implements SearchProvider {
    /**
     * Sent as the first argument of every remote call, together with subscriptionId.
     */
    private final String sessionToken;
    private final SearchService api;

    private final long subscriptionId;
    /**
     * Read only when a remote call has failed, to build the local RealmSearchProvider.
     */
    private final long packageId;

    RemoteSearchProvider(HttpUrl baseUrl, String sessionToken, long subscriptionId, long packageId) {
        this.sessionToken = sessionToken;
        this.packageId = packageId;
        this.subscriptionId = subscriptionId;
        // Read, write and connect timeouts are each 60 seconds. The Gson converter writes the raw
        // Map request bodies as JSON and reads replies back as JsonObject.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(new OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        api = retrofit.create(SearchService.class);
    }

    /**
     * Runs the call on the calling thread and turns each entry of available_filters into a
     * SearchFilter with one attribute per filter value. A non-success status throws an IOException
     * with no message, which fetchAllFilters catches.
     */
    private Collection<SearchFilter> parseAvailableFilters(Call<JsonObject> call) throws IOException {
        Response<JsonObject> response = call.execute();
        if (response.isSuccessful()) {
            JsonArray filters = response.body().getAsJsonArray("available_filters");
            // The comparator orders filters by key, case-insensitively and in reverse, so keys
            // such as "size" and "color" come out as size, then color. Because TreeSet treats a
            // comparator result of 0 as equal, a second filter whose key differs only in case is
            // not added.
            Set<SearchFilter> filterSet = new TreeSet<>((a, b) -> b.getKey().compareToIgnoreCase(a.getKey()));
            for (JsonElement availableFilter : filters) {
                SearchFilter filter = new SearchFilter(
                        availableFilter.getAsJsonObject().get("filter_key").getAsString()
                );
                for (JsonElement filterValueElem : availableFilter.getAsJsonObject().getAsJsonArray("filter_values")) {
                    // The filter key and the value are each passed twice, followed by true.
                    filter.add(new LocalProductAttribute(
                            availableFilter.getAsJsonObject().get("filter_key").getAsString(),
                            filterValueElem.getAsJsonObject().get("filter_value").getAsString(),
                            availableFilter.getAsJsonObject().get("filter_key").getAsString(),
                            filterValueElem.getAsJsonObject().get("filter_value").getAsString(),
                            true));
                }
                filterSet.add(filter);
            }
            return filterSet;
        } else {
            throw new IOException();
        }
    }

    /**
     * Flattens the reply into filter key to value strings, with each key's values held in a
     * HashSet so repeated values collapse. If two entries share a key, the later put replaces the
     * earlier set.
     */
    private static Map<String, Collection<String>> parseFilterValues(Call<JsonObject> call) throws IOException {
        Response<JsonObject> response = call.execute();
        if (response.isSuccessful()) {
            JsonObject body = response.body();
            JsonArray filters = body.getAsJsonArray("available_filters");
            // An empty available_filters array falls back to all_filters. If available_filters has
            // even one entry, all_filters is ignored.
            if (filters.size() == 0) {
                filters = body.getAsJsonArray("all_filters");
            }
            Map<String, Collection<String>> filterSet = new HashMap<>();
            for (JsonElement availableFilter : filters) {
                String key = availableFilter.getAsJsonObject().get("filter_key").getAsString();
                Set<String> values = new HashSet<>();
                for (JsonElement filterValueElem : availableFilter.getAsJsonObject().getAsJsonArray("filter_values")) {
                    values.add(filterValueElem.getAsJsonObject().get("filter_value").getAsString());
                }
                filterSet.put(key, values);
            }
            return filterSet;
        } else {
            throw new IOException();
        }
    }

    @Override
    public Collection<SearchFilter> fetchAllFilters(boolean includeInspirations, Collection<SearchFilter> filters) {
        try {
            if (includeInspirations) {
                return parseAvailableFilters(api.fetchInspirationFilters(sessionToken, subscriptionId, buildFilterRequest(null)));
            } else {
                return parseAvailableFilters(api.fetchFilters(sessionToken, subscriptionId, buildFilterRequest(null)));
            }
        } catch (IOException e) {
            // if this fails, fallback to realmProvider
            return new RealmSearchProvider(packageId).fetchAllFilters(includeInspirations, filters);
        }
    }

    @Override
    public Map<String, Collection<String>> fetchFilters(boolean inspirationSearch, Collection<SearchFilter> filters) {
        try {
            if (inspirationSearch) {
                return fetchInspirationFilters(filters);
            } else {
                return fetchProductFilters(filters);
            }
        } catch (IOException e) {
            // The RealmSearchProvider fallback is built fresh on every failure, using
            // packageId rather than the remote subscriptionId.
            Log.e("Variable-SDK", "failed to fetchFilters using local", e);
            // if this fails, fallback to realmProvider
            return new RealmSearchProvider(packageId).fetchFilters(inspirationSearch, filters);
        }
    }

    @Override
    public Map<String, Collection<String>> fetchInspirationFilters(Collection<SearchFilter> filters) throws IOException {
        return parseFilterValues(api.fetchInspirationFilters(sessionToken, subscriptionId, buildFilterRequest(filters)));
    }

    @Override
    public Map<String, Collection<String>> fetchProductFilters(Collection<SearchFilter> filters) throws IOException {
        return parseFilterValues(api.fetchFilters(sessionToken, subscriptionId, buildFilterRequest(filters)));
    }

    @Override
    public List<SearchResult> searchColor(ProductSearch search, Context context) {
        try {
            return searchRemote(search);
        } catch (Exception e) {
            return new RealmSearchProvider(packageId).searchColor(search, context);
        }
    }

    @Override
    public List<SearchResult> searchText(ProductSearch search) {
        try {
            return searchRemote(search);
        } catch (Exception e) {
            Log.e("Variable-SDK", "failed to searchText using local", e);
            return new RealmSearchProvider(packageId).searchText(search);
        }
    }

    /**
     * Builds the body for api.search. The outer map holds "search", which carries paging, filters,
     * text, sorts and the optional color data, and "options", which always sets
     * disable_color_muse_unification to true. Raw maps are used, so any value type can be put and
     * Gson serialises each one as it finds it.
     */
    private static Map buildSearchRequest(ProductSearch search) {
        Map request = new HashMap();

        request.put("limit", search.getLimit());
        request.put("skip", search.getSkip());
        request.put("lang", "en");
        request.put("includeDE", true);

        Map attrMap = new HashMap<>();
        for (SearchFilter filter : search.getSearchFilters()) {
            // Each filter key maps to whatever collection getValues returns, so a repeated key
            // keeps only the last filter's values.
            attrMap.put(filter.getKey(), filter.getValues());
        }

        Map filterMap = new HashMap<>();
        // The explicit null check is needed because isInspirationSearch returns a Boolean, and
        // unboxing a null would throw.
        if (search.isInspirationSearch() != null && search.isInspirationSearch() == true) {
            Collection<String> categoryValues = (Collection<String>) attrMap.get("category");
            if (categoryValues == null) {
                categoryValues = new ArrayList<>();
            }
            // "Inspirations" is added to the collection already stored under category, or to a new
            // list when no category filter was given. A category filter of ["Walls"] is therefore
            // sent as ["Walls", "Inspirations"].
            categoryValues.add("Inspirations");
            attrMap.put("category", categoryValues);
        }
        filterMap.put("attributes", attrMap);
        request.put("filter", filterMap);

        if (!TextUtils.isEmpty(search.getSearchTerm())) {
            request.put("text_term", search.getSearchTerm());
        }

        List<Map> sortMaps = new ArrayList<>();
        for (Map.Entry<String, Boolean> sortEntry : search.getSorts().entrySet()) {
            // Each sort key is lower-cased, except the exact key "Vendor Order", which becomes
            // vendor_order. true means ascending, so {"Vendor Order": false, "Name": true} gives
            // one-entry maps {vendor_order: DESC} and {name: ASC}, in the map's iteration order.
            String sort = sortEntry.getKey().toLowerCase();
            if (sortEntry.getKey().equals("Vendor Order"))
                sort = "vendor_order";
            Map sortMap = new HashMap();
            sortMap.put(sort, sortEntry.getValue() ? "ASC" : "DESC");
            sortMaps.add(sortMap);
        }
        request.put("sort", sortMaps);

        // set color search if needed
        if (search.getColorSearchTerm() != null) {
            ColorSearchTerm term = Objects.requireNonNull(search.getColorSearchTerm());
            // The adjusted color is always converted to D50 before sending, whatever the target
            // illuminant of the search is.
            LabColor lab = term.getAdjustedLabColor().toLab(Illuminants.D50);
            Map adjustedLabMap = new HashMap();
            adjustedLabMap.put("L", lab.getL());
            adjustedLabMap.put("a", lab.getA());
            adjustedLabMap.put("b", lab.getB());
            adjustedLabMap.put("illuminant", lab.getIlluminant().toString());
            adjustedLabMap.put("observer", lab.getObserverAngle());
            request.put("adjusted_lab", adjustedLabMap);

            // This list comes first, so its entries get the lowest priority numbers in the loop
            // below.
            List<BatchedLabColor> batchedLabColors = term.getBatchedLabColors(search.getTargetIlluminant(), search.getTargetObserver());

            // add D50 two-degree colors in addition to whatever we already have
            List<BatchedLabColor> d50DegreeTwo = term.getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE);
            if (d50DegreeTwo != null) {
                // The D50 two-degree colors are appended after the target-condition colors rather
                // than replacing them. If the target is itself D50 two-degree, the same colors can
                // appear twice.
                batchedLabColors.addAll(d50DegreeTwo);
            }

            request.put("target_illuminant", search.getTargetIlluminant());
            request.put("target_observer", search.getTargetObserver());
            if (search.getTargetBatch() != null) {
                request.put("target_batch", search.getTargetBatch());
            }

            if (search.getColorSearchTerm() instanceof ColorInstrumentSearchDescriptor) {
                request.put("target_native_model", ((ColorInstrumentSearchDescriptor) search.getColorSearchTerm()).getNativeModel());
            }

            if (search.getMeasurementConditionBatch() != null && !TextUtils.isEmpty(search.getMeasurementConditionBatch())) {
                request.put("target_measurement_condition_batch", search.getMeasurementConditionBatch());
            }

            if (batchedLabColors != null && !batchedLabColors.isEmpty()) {
                List deviceLabList = new ArrayList<>();
                int count = 0;
                // Priority is the entry's position in the combined list. With two target-condition
                // colors and one D50 color, the priorities are 0, 1 and 2, with the D50 color
                // last.
                for (BatchedLabColor batchedLabColor : batchedLabColors) {
                    Map deviceMap = new HashMap();
                    Map labMap = new HashMap();
                    // Each entry is converted under its own illuminant, so each one keeps its own
                    // viewing condition in the request.
                    lab = batchedLabColor.toLab(batchedLabColor.getIlluminant());
                    labMap.put("L", lab.getL());
                    labMap.put("a", lab.getA());
                    labMap.put("b", lab.getB());
                    labMap.put("illuminant", lab.getIlluminant().toString());
                    labMap.put("observer", lab.getObserverAngle());
                    deviceMap.put("device_lab", labMap);
                    deviceMap.put("priority", count);
                    deviceMap.put("device_batch", batchedLabColor.getBatch());
                    deviceMap.put("device_model", batchedLabColor.getModelID());
                    deviceLabList.add(deviceMap);
                    count++;
                }
                request.put("unifiedBatchLabs", deviceLabList);

                // The top-level device_lab and device_batch come from the first entry only, that
                // is, the highest-priority target-condition color. Its L, a and b are read
                // directly from the entry, without the toLab step used in the loop.
                BatchedLabColor labColor = batchedLabColors.get(0);
                Map labMap = new HashMap();
                labMap.put("L", labColor.getL());
                labMap.put("a", labColor.getA());
                labMap.put("b", labColor.getB());
                labMap.put("illuminant", labColor.getIlluminant().toString());
                labMap.put("observer", labColor.getObserverAngle());
                request.put("device_lab", labMap);

                request.put("device_batch", labColor.getBatch());
            }
        }

        Map unifiedRequest = new HashMap();
        unifiedRequest.put("search", request);

        HashMap optionsMap = new HashMap();
        optionsMap.put("disable_color_muse_unification", true);
        unifiedRequest.put("options", optionsMap);

        return unifiedRequest;
    }

    /**
     * Merges the attributes of all given filters by key into HashSets, so attributes (color, red),
     * (color, blue) and (color, red) become {"color": [red, blue]} in either order. A null
     * collection still sends an empty attributes map under filter, with lang fixed to en.
     */
    private static Map buildFilterRequest(Collection<SearchFilter> filters) {
        Map request = new HashMap();
        request.put("lang", "en");
        Map attr = new HashMap();
        if (filters != null) {
            filters.stream()
                    .flatMap(x -> x.getAttributes().stream())
                    .forEach(attribute -> {
                        // The raw Map returns Object, so the cast is needed to add to the set
                        // created for this key on its first occurrence.
                        Collection<String> values = (Collection<String>) attr.get(attribute.getKey());
                        if (values == null) {
                            values = new HashSet<>();
                            attr.put(attribute.getKey(), values);
                        }
                        values.add(attribute.getValue());
                    });
        }
        Map filterSet = new HashMap();
        filterSet.put("attributes", attr);
        request.put("filter", filterSet);
        return request;
    }

    /**
     * Sends the search on the calling thread and maps each entry of products to a SearchResult.
     * Every failure leaves through rethrow, including a non-success status, a missing field and an
     * exception thrown by Product.create.
     */
    private List searchRemote(ProductSearch search) {
        try {
            Response<JsonObject> response = api.search(sessionToken, subscriptionId, buildSearchRequest(search)).execute();
            if (response.isSuccessful()) {
                JsonObject responseBody = response.body();
                JsonArray productArray = responseBody.getAsJsonArray("products");
                // count only sets the list's starting capacity. The number of results always
                // equals the number of entries in products.
                List<SearchResult> results = new ArrayList<>(responseBody.get("count").getAsInt());
                for (JsonElement product : productArray) {
                    Double dE = null;
                    if (product.getAsJsonObject().has("dE")) {
                        dE = product.getAsJsonObject().get("dE").getAsDouble();
                    }
                    // Fields that are absent keep their defaults: match index 0, match priority
                    // -1, and null for the batch, model, lookup key and color fields.
                    int matchIdx = 0;
                    if (product.getAsJsonObject().has("matched_color_index")) {
                        matchIdx = product.getAsJsonObject().get("matched_color_index").getAsInt();
                    }
                    String matchedBatch = null;
                    if (product.getAsJsonObject().has("matched_batch")) {
                        matchedBatch = product.getAsJsonObject().get("matched_batch").getAsString();
                    }
                    float matchPriority = -1;
                    String sampleBatch = null;
                    String sampleModel = null;
                    String model = null;
                    String lookupKey = null;
                    BatchColor matchingColor = null;
                    BatchColor inputColor = null;
                    if (product.getAsJsonObject().has("match_info")) {
                        final JsonObject matchInfo = product.getAsJsonObject().get("match_info").getAsJsonObject();
                        if (matchInfo.has("match_priority"))
                            matchPriority = matchInfo.get("match_priority").getAsFloat();
                        if (matchInfo.has("sample_batch"))
                            sampleBatch = matchInfo.get("sample_batch").getAsString();
                        if (matchInfo.has("sample_model"))
                            sampleModel = matchInfo.get("sample_model").getAsString();
                        if (matchInfo.has("model"))
                            model = matchInfo.get("model").getAsString();
                        if (matchInfo.has("lookup_key"))
                            lookupKey = matchInfo.get("lookup_key").getAsString();
                        if (matchInfo.has("matching_lab")) {
                            final JsonObject deviceLab = matchInfo.getAsJsonObject("matching_lab");
                            // When matching_lab or input_lab is present, device_batch,
                            // device_model and device_lab must all be there too, or this step
                            // throws and the caller falls back to the local search.
                            matchingColor = new BatchColor(deviceLab.get("device_batch").getAsString(),
                                    deviceLab.get("device_model").getAsString(),
                                    deviceLab.getAsJsonObject("device_lab"));
                        }
                        if (matchInfo.has("input_lab")) {
                            final JsonObject deviceLab = matchInfo.getAsJsonObject("input_lab");
                            inputColor = new BatchColor(deviceLab.get("device_batch").getAsString(),
                                    deviceLab.get("device_model").getAsString(),
                                    deviceLab.getAsJsonObject("device_lab"));
                        }
                    }
                    // Having no dE is the only test for the text-only form, so match_info is
                    // parsed but then dropped for such products.
                    if (dE == null) {
                        // no dE: this was a text only search
                        results.add(new SearchResult(Product.create(product.getAsJsonObject()), matchIdx));
                    } else {
                        // The priority entry is always labelled "match", and holds the matched
                        // model and batch next to the sample model and batch from match_info.
                        PriorityEntry priorityEntry = new PriorityEntry("match", model, matchedBatch, sampleModel, sampleBatch, matchPriority);
                        results.add(new SearchResult(
                                Product.create(product.getAsJsonObject()),
                                matchingColor,
                                inputColor,
                                dE,
                                matchIdx,
                                matchedBatch,
                                lookupKey,
                                priorityEntry));
                    }
                }
                return results;
            } else {
                throw new IOException();
            }
        } catch (Throwable e) {
            // A Throwable is rethrown as it was, not wrapped, so callers that catch Exception see
            // the original IOException or parse error. An Error still passes through those
            // catches.
            throw rethrow(e);
        }
    }

    // rethrows any throwable unchanged, without wrapping checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of type erasure this cast is not checked at run time, and T is inferred as
        // RuntimeException at the call site. That lets a checked exception pass without being
        // declared. The RuntimeException return type exists only so callers can write throw
        // rethrow(e), and the method never returns.
        throw (T) thrown;
    }
}
