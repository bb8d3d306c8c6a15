package com.welnemex.search;

/**
 * Invoked by {@link SearchFilterSet} once its filters have been fetched or updated.
 */
public interface OnSearchFilterFetchListener {
    /**
     * filterSet is the set whose fetch has just finished.
     */
    void onFilterFetch(SearchFilterSet filterSet);
}
