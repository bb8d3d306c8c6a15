/*
 * A process-wide entry point that runs filter-set work on the common pool, away from the caller.
 * fetchFilterSet builds a fresh SearchFilterSet and waits for its initialize callback.
 * performFilterOperation rebuilds a set from a bridged map of available, selected and all filters,
 * then applies one add or remove. Both wrap callback-based SearchFilterSet calls in
 * CompletableFuture.supplyAsync and block the worker on a one-count latch until the callback
 * fires. Both derive the online preference the same way: inspiration sets start online, and an
 * "online_mode" value can override that.
 */
package com.welnemex;

import com.facebook.react.bridge.ReadableMap;
import com.welnemex.search.SearchFilter;
import com.welnemex.search.SearchFilterSet;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class FilterManager {
    /**
     * Created eagerly, and it holds no per-call state, so concurrent calls share nothing here.
     */
    private static final FilterManager INSTANCE = new FilterManager();
    static final boolean DEBUG = false;
    static final String TAG = "Filter-SDK";

    public static FilterManager instance() {
        return INSTANCE;
    }

    public CompletableFuture<SearchFilterSet> fetchFilterSet(boolean isInspirationFilterset, ReadableMap filterSetPreferences) {
        return CompletableFuture.supplyAsync(() -> {
            // The latch holds this worker until initialize calls back, and the AtomicReference
            // carries the loaded set across threads.
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicReference<SearchFilterSet> reference = new AtomicReference<>();
            // Only "online" and "offline" change this default; any other value leaves the
            // inspiration-based choice.
            boolean isOnlineMode = isInspirationFilterset;
            SearchFilterSet filterSet = new SearchFilterSet().isInspirationsFilterSet(isInspirationFilterset);

            if (filterSetPreferences != null) {
                if (filterSetPreferences.hasKey("online_mode")) {
                    String type = filterSetPreferences.getString("online_mode");
                    switch (type) {
                        case "online":
                            isOnlineMode = true;
                            break;
                        case "offline":
                            isOnlineMode = false;
                            break;
                    }
                }
                if (filterSetPreferences.hasKey("subscription_id") && filterSetPreferences.hasKey("package_id")) {
                    // The ids arrive as strings. Text that Long.parseLong rejects throws, which
                    // completes the future exceptionally.
                    filterSet.preferOnline(isOnlineMode, Long.parseLong(filterSetPreferences.getString("subscription_id")), Long.parseLong(filterSetPreferences.getString("package_id")));
                } else {
                    filterSet.preferOnline(isOnlineMode);
                }
            } else {
                // With no preferences at all, the set is online even when it is not an inspiration
                // set.
                filterSet.preferOnline(true);
            }

            filterSet.initialize((loadedSet) -> {
                reference.set(loadedSet);
                latch.countDown();
            });
            try {
                // An interrupt ends the wait early, and the future then completes with whatever
                // the reference holds, possibly null.
                latch.await();
            } catch (InterruptedException ignored) {
            }
            return reference.get();
        });
    }


    // perform a filter operation
    public CompletableFuture<SearchFilterSet> performFilterOperation(ReadableMap keyValue,
                                                                     ReadableMap filterSet, boolean addOperation) {
        return CompletableFuture.supplyAsync(() -> {
            // The three collections are read from the map keys availableFilters, selectedFilters
            // and allFilters, then passed as all, available, selected.
            Collection<SearchFilter> searchFilters =
                    JSONUtility.parseSearchFilters(filterSet, "availableFilters");
            Collection<SearchFilter> enabledFilters =
                    JSONUtility.parseSearchFilters(filterSet, "selectedFilters");
            Collection<SearchFilter> allFilters =
                    JSONUtility.parseSearchFilters(filterSet, "allFilters");

            final String kt = keyValue.getString("kt");
            final String vt = keyValue.getString("vt");
            // The inspiration flag comes from the map itself and sets the default online
            // preference, as in fetchFilterSet.
            boolean isInspirationsFilterSet = filterSet.getBoolean("isInspirationsFilterSet");
            boolean isOnlineMode = isInspirationsFilterSet;

            if (filterSet.hasKey("online_mode")) {
                String type = filterSet.getString("online_mode");
                switch (type) {
                    case "online":
                        isOnlineMode = true;
                        break;
                    case "offline":
                        isOnlineMode = false;
                        break;
                }
            }


            final CountDownLatch latch = new CountDownLatch(1);

            SearchFilterSet internalFilterSet = new SearchFilterSet(allFilters, searchFilters,
                    enabledFilters).isInspirationsFilterSet(isInspirationsFilterSet);

            if (filterSet.hasKey("subscription_id") && filterSet.hasKey("package_id")) {
                internalFilterSet.preferOnline(isOnlineMode,
                        Long.parseLong(filterSet.getString("subscription_id")),
                        Long.parseLong(filterSet.getString("package_id")));
            } else {
                internalFilterSet.preferOnline(isOnlineMode);
            }


            // The callback's progress value is ignored. The first callback releases the wait, and
            // later ones count down a latch that is already zero.
            if (addOperation) {
                internalFilterSet.add(kt, vt, (progress) -> {
                    latch.countDown();
                });
            } else {
                internalFilterSet.remove(kt, vt, (progress) -> {
                    latch.countDown();
                });
            }
            try {
                // As in fetchFilterSet, an interrupt ends the wait before the add or remove may
                // have finished.
                latch.await();
            } catch (InterruptedException ignored) {
            }

            // Returns the set that was just modified, not an object handed to the callback.
            return internalFilterSet;
        });
    }
}
