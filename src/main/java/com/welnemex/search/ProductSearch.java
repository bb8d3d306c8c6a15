/*
 * Describes a product search as a mutable object. A caller sets fields with the setters, then
 * calls preferOnline to pick a SearchProvider, then calls execute, which passes this whole object
 * to that provider. The provider reads the settings back through the getters. provider starts
 * null, so execute throws a NullPointerException unless preferOnline ran first. Defaults are limit
 * 50, skip 0, D50 with the 2° observer, Delta E 2000, no filters and no sorts.
 */
package com.welnemex.search;

import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.product.SearchResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A product search: a text term or a colour term, filters, paging and sort order. execute() runs it
 * on the search service or on the downloaded product database, as preferOnline chose.
 */
public class ProductSearch {

    /**
     * Colour matches at or above this difference are left out.
     */
    private static final double MAXIMUM_ACCEPTABLE_DELTA_E = 10.0;

    /**
     * allSortKeys hands out a clone, so callers cannot change this array.
     */
    private static final String[] SORT_KEYS = {"Name", "Code", "Hue", "Saturation", "Brightness", "Vendor Order"};

    private int limit = 50;
    private int skip = 0;
    private ColorSearchTerm colorSearchTerm;
    private Illuminants targetIlluminant = Illuminants.D50;
    private Observer targetObserver = Observer.TWO_DEGREE;
    private String measurementConditionBatch;
    private String targetBatch;
    private ColorDelta.Types colorDeltaType = ColorDelta.Types.DeltaE2000;
    private String searchTerm;
    private List<SearchFilter> searchFilters = new ArrayList<>();
    /**
     * Boxed, so null means no inspiration choice was made, which differs from an explicit true or
     * false. The boolean overload of isInspirationSearch is its setter.
     */
    private Boolean inspirationSearch;
    /**
     * LinkedHashMap keeps sort keys in the order they were added, each with its Boolean flag.
     */
    private Map<String, Boolean> sorts = new LinkedHashMap<>();
    private SearchProvider provider;

    /**
     * The keys a sort descriptor may name.
     */
    public static String[] allSortKeys() {
        // Returns a fresh copy on each call.
        return SORT_KEYS.clone();
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public ColorSearchTerm getColorSearchTerm() {
        return colorSearchTerm;
    }

    public void setColorSearchTerm(ColorSearchTerm colorSearchTerm) {
        this.colorSearchTerm = colorSearchTerm;
    }

    public boolean hasAdjustedLabColor() {
        // False both when no colour term is set and when the term has no adjusted Lab colour.
        return colorSearchTerm != null && colorSearchTerm.getAdjustedLabColor() != null;
    }

    public Illuminants getTargetIlluminant() {
        return targetIlluminant;
    }

    public void setTargetIlluminant(Illuminants targetIlluminant) {
        this.targetIlluminant = targetIlluminant;
    }

    public Observer getTargetObserver() {
        return targetObserver;
    }

    public void setTargetObserver(Observer targetObserver) {
        this.targetObserver = targetObserver;
    }

    public String getMeasurementConditionBatch() {
        return measurementConditionBatch;
    }

    public void setMeasurementConditionBatch(String measurementConditionBatch) {
        this.measurementConditionBatch = measurementConditionBatch;
    }

    public String getTargetBatch() {
        return targetBatch;
    }

    public ColorDelta.Types getColorDeltaType() {
        return colorDeltaType;
    }

    public void setColorDeltaType(ColorDelta.Types colorDeltaType) {
        this.colorDeltaType = colorDeltaType;
    }

    public double getMaximumAcceptableDeltaE() {
        return MAXIMUM_ACCEPTABLE_DELTA_E;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public List<SearchFilter> getSearchFilters() {
        // Returns the live list, so a caller's changes alter this search directly.
        // setSearchFilters instead copies the collection it is given.
        return searchFilters;
    }

    public void setSearchFilters(Collection<SearchFilter> searchFilters) {
        this.searchFilters = new ArrayList<>(searchFilters);
    }

    public Boolean isInspirationSearch() {
        return inspirationSearch;
    }

    public void isInspirationSearch(boolean inspirationSearch) {
        this.inspirationSearch = inspirationSearch;
    }

    public Map<String, Boolean> getSorts() {
        return sorts;
    }

    public void setSortOrder(LinkedHashMap<String, Boolean> sorts) {
        // Keeps the caller's map itself rather than a copy, so later changes to it reach this
        // search. The LinkedHashMap parameter type ensures a key order exists.
        this.sorts = sorts;
    }

    /**
     * Chooses the search service (online) or the package's downloaded database (offline), as
     * {@link SearchFilterSet#preferOnline(boolean, long, long)} does.
     */
    public ProductSearch preferOnline(boolean preferOnline, long subId, long pkgId) {
        if (preferOnline) {
            final Configuration cfg = Variable.instance().getConfiguration();
            // The search URL and session token are read now. A later configuration change reaches
            // the provider only if preferOnline is called again.
            provider = new RemoteSearchProvider(cfg.getSearchServiceURL(), cfg.getSessionToken(), subId, pkgId);
        } else {
            // The offline path uses only pkgId; subId is ignored.
            provider = new RealmSearchProvider(pkgId);
        }
        return this;
    }

    /**
     * Uses the configured subscription and package.
     */
    public ProductSearch preferOnline(boolean preferOnline) {
        final Configuration cfg = Variable.instance().getConfiguration();
        // Reads the subscription and package IDs from the configuration at call time.
        return preferOnline(preferOnline, cfg.getSubscriptionID(), cfg.getPackageId());
    }

    /**
     * Runs a colour search when a colour term is set, otherwise a text search.
     */
    public List<SearchResult> execute() {
        // A colour term takes precedence. If both a colour term and a text term are set, only the
        // colour search runs and searchTerm is left to the provider to read.
        if (colorSearchTerm != null) {
            // The colour search also gets the application context held by the configuration.
            return provider.searchColor(this, Variable.instance().getConfiguration().getApplicationContext());
        }
        return provider.searchText(this);
    }
}
