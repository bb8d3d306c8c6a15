package com.welnemex.search;

import android.util.Log;

import com.welnemex.Variable;
import com.welnemex.product.ProductAttribute;
import com.welnemex.util.ThreadMarshaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.val;
import okhttp3.HttpUrl;

/**
 * A search filter set represents a set of possible filters that can be applied to product results
 * in a given search or product filter view.
 */
public final class SearchFilterSet {

    /**
     * Keys compare with String.compareToIgnoreCase, so "Color" and "color" are the same entry in
     * all three maps. These are skip-list maps because the async tasks below write to them from
     * other threads.
     */
    private final ConcurrentNavigableMap<String, SearchFilter> selectedFilters;
    private final ConcurrentNavigableMap<String, SearchFilter> availableFilters;
    private final ConcurrentNavigableMap<String, SearchFilter> allFilters;
    private SearchProvider provider;
    private boolean inspirations = false;

    /**
     * Static helper to put all filters to the map
     *
     * @param filters the collection to iterate
     * @param intoMap the target map
     * @return always true
     */
    private static boolean putAllFilters(Collection<SearchFilter> filters, Map<String, SearchFilter> intoMap) {

        // For each one, do a separate future...
        filters.stream()
                .map(x -> CompletableFuture.supplyAsync(() -> mergeFilter(intoMap, x)))
                .forEach(CompletableFuture::join);

        // The value is fixed. Only the join above matters: the method returns after every merge
        // has run.
        return true;
    }

    /**
     * Initializes a new instance of {@link SearchFilterSet}. Contains product attribute configuration for advanced search filters.
     */
    public SearchFilterSet() {
        // The comparator ignores case, so a lookup by key matches whatever case was stored.
        selectedFilters = new ConcurrentSkipListMap<>(String::compareToIgnoreCase);
        availableFilters = new ConcurrentSkipListMap<>(String::compareToIgnoreCase);
        allFilters = new ConcurrentSkipListMap<>(String::compareToIgnoreCase);

        // By default offline
        preferOnline(false);
    }

    /**
     * Initializes a new instance of {@link SearchFilterSet}. Contains product attribute configuration for advanced search filters.
     * @param all       all possible filters
     * @param available the filters available to be applied
     * @param selected  the filters currently selected
     */
    public SearchFilterSet(Collection<SearchFilter> all, Collection<SearchFilter> available, Collection<SearchFilter> selected) {
        selectedFilters = new ConcurrentSkipListMap<>(String::compareToIgnoreCase);
        availableFilters = new ConcurrentSkipListMap<>(String::compareToIgnoreCase);
        allFilters = new ConcurrentSkipListMap<>(String::compareToIgnoreCase);

        // This picks the offline provider from the configured subscription and package. Callers
        // can change it later with isInspirationsFilterSet or preferOnline.
        preferOnline(false);

        // The three sets load in parallel, and join blocks the constructor until all are filled.
        // Duplicate keys within one collection are merged by mergeFilter.
        CompletableFuture.allOf(
                CompletableFuture.supplyAsync(() -> putAllFilters(all, allFilters)),
                CompletableFuture.supplyAsync(() -> putAllFilters(available, availableFilters)),
                CompletableFuture.supplyAsync(() -> putAllFilters(selected, selectedFilters))
        ).join();
    }

    /**
     * Marks this instance of {@link SearchFilterSet} as an inspirations filter set. Marking it forces online
     * filter fetching.
     *
     * @param value whether this is an inspirations filter set
     * @return this instance
     */
    public SearchFilterSet isInspirationsFilterSet(boolean value) {
        // Setting false leaves the current provider in place. It does not switch back to offline.
        this.inspirations = value;

        // Force online always
        if (value) preferOnline(true);

        return this;
    }

    public boolean isInspirationsFilterSet() {
        return inspirations;
    }

    /**
     * Selects the provider used for fetching filters: the online search service if preferOnline is true,
     * otherwise the offline provider.
     *
     * @param preferOnline     determines if online filter fetching should be preferred (requires network access)
     * @param searchServiceUrl the search service URL
     * @param subId            the subscription id
     * @param pkgId            the package id
     * @return this instance
     */
    public SearchFilterSet preferOnline(boolean preferOnline, HttpUrl searchServiceUrl, long subId, long pkgId) {
        // The online provider captures the session token at this moment. A token refreshed later
        // is not picked up until preferOnline is called again.
        if (preferOnline) {
            val cfg = Variable.instance().getConfiguration();
            provider = new RemoteSearchProvider(searchServiceUrl, cfg.getSessionToken(), subId, pkgId);
            return this;
        }

        // The offline provider is built from pkgId alone. The URL and subId arguments are ignored
        // on this path.
        provider = new RealmSearchProvider(pkgId);
        return this;
    }

    /**
     * Selects the provider used for fetching filters: the online search service if preferOnline is true,
     * otherwise the offline provider.
     *
     * @param preferOnline     determines if online filter fetching should be preferred (requires network access)
     * @param searchServiceUrl the search service URL
     * @param subId            the subscription id
     * @param pkgId            the package id
     * @return this instance
     */
    public SearchFilterSet preferOnline(boolean preferOnline, String searchServiceUrl, long subId, long pkgId) {
        // HttpUrl.parse returns null for a malformed string, and that null is handed on to the
        // online provider unchanged.
        return preferOnline(preferOnline, HttpUrl.parse(searchServiceUrl), subId, pkgId);
    }

    /**
     * Selects the provider used for fetching filters, using the configured search service URL.
     *
     * @param preferOnline determines if online filter fetching should be preferred (requires network access)
     * @param subId        the subscription id
     * @param pkgId        the package id
     * @return this instance
     */
    public SearchFilterSet preferOnline(boolean preferOnline, long subId, long pkgId) {
        // Uses the configured search service URL. Only the subscription and package come from the
        // caller.
        var cfg = Variable.instance().getConfiguration();
        return preferOnline(preferOnline, cfg.getSearchServiceURL(), subId, pkgId);
    }

    /**
     * Selects the provider used for fetching filters, using the configured subscription and package.
     *
     * @param preferOnline determines if online filter fetching should be preferred (requires network access)
     * @return this instance
     */
    public SearchFilterSet preferOnline(boolean preferOnline) {
        var cfg = Variable.instance().getConfiguration();
        return preferOnline(preferOnline, cfg.getSubscriptionID(), cfg.getPackageId());
    }

    /**
     * Merges a filter with an existing filter by key
     *
     * @param into        the target map
     * @param filterToAdd the filter to add
     * @return always true
     */
    private static boolean mergeFilter(Map<String, SearchFilter> into, SearchFilter filterToAdd) {
        // A second filter with the same key is never stored twice. Its attributes are added to the
        // filter that is already there.
        var filter = into.get(filterToAdd.getKey());
        if (filter == null) {
            into.put(filterToAdd.getKey(), filterToAdd);
            return true;
        }

        // Several futures may call this at once for the same key. The map itself is concurrent,
        // but this get-then-put is not atomic.
        filter.addAll(filterToAdd.getAttributes());
        return true;
    }

    /**
     * Gets all possible filters
     *
     * @return a collection of {@link SearchFilter} representing all possible filters
     */
    public Collection<SearchFilter> getAllFilters() {
        // These are live views of the concurrent map, not copies. They reflect later add, remove
        // and initialize calls.
        return allFilters.values();
    }

    /**
     * Gets all filters available to be applied with the current set of filters.
     *
     * @return a collection of {@link SearchFilter} available to be applied
     */
    public Collection<SearchFilter> getAvailableFilters() {
        return availableFilters.values();
    }

    /**
     * Gets the keys of all filters available to be applied.
     *
     * @return the available filter keys
     */
    public Collection<String> getAvailableKeys() {
        return availableFilters.keySet();
    }

    /**
     * Looks up by key first and falls back to translated-key matching. It returns null when
     * nothing matches.
     */
    public SearchFilter getAvailableSearchFilter(String key) {
        return findFilter(availableFilters, key);
    }

    public Collection<SearchFilter> getSelectedFilters() {
        return selectedFilters.values();
    }

    /**
     * An unknown key gives a new empty list, not null. The lookup is a direct one by key, with no
     * translation fallback.
     */
    public Collection<String> getSelectedValues(String key) {
        var filter = selectedFilters.get(key);
        if (filter == null) return new ArrayList<>();
        return filter.getValues();
    }

    /**
     * Initializes the search filter set
     *
     * @param listener a listener which will be invoked when all possible and available filters have been fetched
     */
    public void initialize(OnSearchFilterFetchListener listener) {
        CompletableFuture.runAsync(() -> {
            // Passing null asks the provider for every filter, with no selection applied.
            var filters = provider.fetchAllFilters(inspirations, null);
            for (var filter : filters) {

                // Only keep filters with more than one value
                if (filter.sizeOfValues() > 1) {
                    // Filters with zero or one value are dropped from both maps, because they
                    // offer no real choice.
                    allFilters.put(filter.getKey(), filter);
                    availableFilters.put(filter.getKey(), filter);
                }
            }

            // Notify the listener
            ThreadMarshaller.dispatch(() -> listener.onFilterFetch(SearchFilterSet.this));
        });
    }

    /**
     * Adds an attribute from the list of possible filters to the filters that should be applied for the search. If this is
     * the first attribute added for the given key, a new filter will be created. If the attribute's key exists but the
     * value does not, it will be added to the current filter. If the key and value already exist, no action will be performed.
     *
     * @param key      the key of the attribute to add
     * @param value    the value of the attribute to add
     * @param listener a listener which will be invoked when all possible and available filters have been fetched
     */
    public void add(String key, String value, OnSearchFilterFetchListener listener) {
        // This lookup can return null if the key/value pair is not among all filters. The getKey
        // call below would then throw.
        var attribute = findAttribute(allFilters, key, value);
        var searchFilter = findFilter(selectedFilters, key);

        if (searchFilter == null) {
            // A new selected filter is stored under the attribute key, which deselect and the
            // other maps use, also when the caller passed a translated key.
            searchFilter = new SearchFilter(attribute.getKey(), Arrays.asList(attribute));
            selectedFilters.put(attribute.getKey(), searchFilter);
        } else {
            // Short-circuit if we already have the filter selected
            if (searchFilter.containsValue(attr -> attr.getTranslatedValue().equalsIgnoreCase(attribute.getTranslatedValue())))
                return;

            // Do nothing if we don't have this filter set available
            if (!availableFilters.containsKey(attribute.getKey())) return;

            // Add the filter to our set of selected filters.
            searchFilter.add(attribute);
        }

        // Run an update on available filters for changes in state
        // Recomputing the available filters calls the provider, which may hit the network. It
        // therefore runs off the calling thread, and the listener is marshalled back to the UI
        // thread.
        CompletableFuture.runAsync(() -> {
            // Update our available filters
            updateAvailable(attribute, true);

            // Dispatch the event
            ThreadMarshaller.dispatch(() -> listener.onFilterFetch(SearchFilterSet.this));
        });
    }

    /**
     * Removes an attribute from the list of filters that should be applied for the search. If an attribute is found, it
     * will be removed from the applied filter set. If the removed attribute was the last for its given key, the key will
     * no longer be applied as well.
     *
     * @param key      the key of the attribute to remove
     * @param value    the value of the attribute to remove
     * @param listener a listener which will be invoked when all possible and available filters have been fetched
     */
    public void remove(String key, String value, OnSearchFilterFetchListener listener) {
        // The listener only runs if deselect finishes normally. If it throws, thenApply is skipped
        // and no callback fires.
        CompletableFuture.runAsync(() -> deselect(key, value))
                .thenApply(x -> {
                    ThreadMarshaller.dispatch(() -> listener.onFilterFetch(SearchFilterSet.this));
                    return null;
                });
    }

    /**
     * Operates on selected and available filters after a filter has been added or removed. Retrieves available attributes
     * based on the filters selected and updates the available filters accordingly.
     *
     * @param selectedFilter         the filter that was modified
     * @param wasOperationAddition   whether or not an attribute was added or removed
     */
    private void updateAvailable(ProductAttribute selectedFilter, boolean wasOperationAddition) {
        // The replacement set is built here and swapped in at the end. Readers therefore never see
        // a half-built map.
        var currentAvailable = new HashMap<String, SearchFilter>();

        val before = System.currentTimeMillis();
        // This gets a map from filter key to the translated values that are still possible under
        // the current selection.
        val requested = provider.fetchFilters(inspirations, selectedFilters.values());
        val after = System.currentTimeMillis();
        Log.d("Variable-SDK", "fetchFilters took " + (after - before) + " ms");

        // Short-circuit if there are no filters available
        if (requested.size() == 0) {
            // An empty result means the selection matches nothing. The attribute just changed is
            // undone, and deselect calls this method again with the smaller selection.
            Log.d("Variable-SDK", "invalid filter set configuration. deselecting until valid");
            deselect(selectedFilter.getKey(), selectedFilter.getTranslatedValue());
            return;
        }

        // Each returned key keeps only those attributes of its full filter whose translated value
        // the provider listed.
        for (Map.Entry<String, Collection<String>> entry : requested.entrySet()) {
            var filter = findFilter(allFilters, entry.getKey());
            // Keys the provider returns that are not among all filters are skipped.
            if (filter == null) continue;

            // Filter in parallel
            var attrs = filter.getAttributes().parallelStream()
                    .filter(x -> entry.getValue().contains(x.getTranslatedValue()))
                    .collect(Collectors.toSet());

            // Re-add
            currentAvailable.put(filter.getKey(), new SearchFilter(filter.getKey(), attrs));

        }

        // Always put our currently selected value into the available set; a key that was not
        // available keeps the values the provider listed for it
        var selectedAvailable = availableFilters.get(selectedFilter.getKey());
        if (selectedAvailable != null) currentAvailable.put(selectedFilter.getKey(), selectedAvailable);

        // If we have only a single filter, add it with all of its attributes to our available filters
        if (selectedFilters.size() == 1) {
            // With exactly one key selected, all of that key's values stay available. This lets
            // the user switch to a sibling value instead of being limited to the current one.
            var filterKey = selectedFilters.keySet().iterator().next();
            var filter = findFilter(allFilters, filterKey);

            // The log does not stop execution. A null filter would still throw on the next line.
            if (filter == null) Log.wtf("Variable-SDK", "did not find search filter (code 100)");

            currentAvailable.put(filterKey, new SearchFilter(filterKey, filter.getAttributes()));
        }

        // Clearing and then refilling is two steps. A concurrent reader can see an empty map
        // between them.
        availableFilters.clear();
        availableFilters.putAll(currentAvailable);
    }

    private void deselect(String key, String value) {

        // Get the attribute
        var attribute = findAttribute(allFilters, key, value);
        // The selected map is looked up by the attribute's own key, not by the possibly translated
        // key passed in.
        var selectedFilter = selectedFilters.get(attribute.getKey());
        if (selectedFilter == null) return;

        // Remove an attribute from the selected filters
        if (selectedFilter.sizeOfValues() == 1) {

            // If we're removing the last attribute for this key, also remove the key from the selected filters
            selectedFilters.remove(attribute.getKey());

            // Re-put the full filter for this key
            availableFilters.put(attribute.getKey(), allFilters.get(attribute.getKey()));
        } else {
            // Remove the attribute from the filter
            selectedFilter.remove(x -> Objects.equals(x.getValue(), attribute.getValue()));
        }

        // Reset to default filters if all filters have been removed
        if (selectedFilters.size() == 0) {
            // With no selection left, every filter becomes available again and no provider call is
            // made.
            availableFilters.clear();
            availableFilters.putAll(allFilters);
            return;
        }

        // Passing false records a removal. The method body does not read this flag.
        updateAvailable(attribute, false);
    }

    /**
     * Returns a search filter that is a key or key's translation to this key provided
     */
    private static SearchFilter findFilter(Map filters, String key) {
        // A direct hit on the key wins. Otherwise any attribute whose key or translated key equals
        // the argument points to the real filter.
        var search = (SearchFilter) filters.get(key);

        if (search != null) return search;

        ProductAttribute attribute = null;

        // Find an attribute that matches the key provided
        for (SearchFilter f : (Collection<SearchFilter>) filters.values()) {
            if (f == null) continue;

            attribute = f.getAttribute(x ->
                    Objects.equals(x.getKey(), key) ||
                            Objects.equals(x.getTranslatedKey(), key));

            // The first matching attribute across filters wins. Iteration follows the
            // case-insensitive key order.
            if (attribute != null) break;
        }

        if (attribute == null) return null;

        // Grab the full filter corresponding to the attribute
        var fullFilter = (SearchFilter) filters.get(attribute.getTranslatedKey());
        // The translated-key entry is preferred, and the raw attribute key is the fallback.
        if (fullFilter != null) return fullFilter;

        // Fall back to the attribute's key
        return (SearchFilter) filters.get(attribute.getKey());
    }

    /**
     * Returns an attribute that is a key or key's translation to this key provided
     */
    private static ProductAttribute findAttribute(Map filters, String key, String value) {

        // A value matches on either its translated or its raw form.
        Predicate<ProductAttribute> valueCheck = x ->
                Objects.equals(x.getTranslatedValue(), value) ||
                        Objects.equals(x.getValue(), value);


        // If the key is present but no value matches, the result is null. The translated-key
        // search is not tried in that case.
        if (filters.containsKey(key)) {
            // Key is present, search its filter by value
            return ((SearchFilter) filters.get(key)).getAttribute(valueCheck);
        }

        // Key isn't used - translated key may be...
        Predicate<ProductAttribute> keyCheck = x ->
                Objects.equals(x.getTranslatedKey(), key) && valueCheck.test(x);


        // A translated key must match together with the value, so one attribute satisfies both
        // conditions.
        for (var searchFilter : (Collection<SearchFilter>) filters.values()) {
            var attr = searchFilter.getAttribute(keyCheck);
            if (attr != null) return attr;
        }

        return null;
    }
}
