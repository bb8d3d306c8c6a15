/*
 * Defines the backend contract that SearchFilterSet uses for filters and searches, implemented
 * remotely and over Realm.
 */
package com.welnemex.search;

import android.content.Context;

import com.welnemex.product.SearchResult;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

interface SearchProvider {
    Collection<SearchFilter> fetchAllFilters(boolean inspirations, Collection<SearchFilter> filters);

    /**
     * Maps each filter key to its still-available translated values. SearchFilterSet treats an
     * empty map as an invalid selection.
     */
    Map<String, Collection<String>> fetchFilters(boolean inspirations, Collection<SearchFilter> selectedFilters);

    Map<String, Collection<String>> fetchInspirationFilters(Collection<SearchFilter> selectedFilters) throws IOException;

    Map<String, Collection<String>> fetchProductFilters(Collection<SearchFilter> selectedFilters) throws IOException;

    List<SearchResult> searchColor(ProductSearch search, Context context);

    List<SearchResult> searchText(ProductSearch search);
}
