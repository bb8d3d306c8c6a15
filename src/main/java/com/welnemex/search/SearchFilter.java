package com.welnemex.search;

import com.welnemex.product.ProductAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * One filter key with the attribute values that belong to it, e.g. key "color_family" with the
 * values "Blue" and "Green". A value is held once; the list is safe to read while another thread
 * adds to it.
 */
public class SearchFilter {

    private final String key;
    /**
     * Iteration works on a snapshot, so readers need no lock and never see a change mid-loop.
     * Every write copies the whole list.
     */
    private final List<ProductAttribute> attributes = new CopyOnWriteArrayList<>();

    public SearchFilter(String key) {
        this.key = key;
    }

    public SearchFilter(String key, Collection<? extends ProductAttribute> attributes) {
        this(key);
        addAll(attributes);
    }

    public String getKey() {
        return key;
    }

    /**
     * The raw values, in a new list the caller may change.
     */
    public Collection<String> getValues() {
        final List<String> values = new ArrayList<>(attributes.size());
        for (ProductAttribute attribute : attributes) {
            values.add(attribute.getValue());
        }
        return values;
    }

    public int sizeOfValues() {
        return attributes.size();
    }

    /**
     * Synchronized so the check and the add are one step; otherwise two threads could both add the
     * same value. Duplicates are judged by value alone, and the first attribute added is kept.
     */
    public synchronized void add(ProductAttribute attribute) {
        if (!containsValue(x -> Objects.equals(x.getValue(), attribute.getValue()))) {
            attributes.add(attribute);
        }
    }

    public void addAll(Collection<? extends ProductAttribute> attributes) {
        for (ProductAttribute attribute : attributes) {
            add(attribute);
        }
    }

    public boolean containsValue(Predicate<ProductAttribute> predicate) {
        return getAttribute(predicate) != null;
    }

    public ProductAttribute getAttribute(Predicate<ProductAttribute> predicate) {
        for (ProductAttribute attribute : attributes) {
            if (predicate.test(attribute)) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Synchronized with add so a removal cannot fall between add's check and its insert.
     */
    public synchronized void remove(Predicate<ProductAttribute> predicate) {
        attributes.removeIf(predicate);
    }

    /**
     * Returns the backing list itself, not a copy; adding through it skips add's one-per-value
     * check.
     */
    public Collection<ProductAttribute> getAttributes() {
        return attributes;
    }

    /**
     * The kvHash of each value, as stored on the product database's filter attributes.
     */
    public String[] toHashArray() {
        // Uses each attribute's own key, not this filter's key.
        return attributes.stream().map(x -> kvHash(x.getKey(), x.getValue())).toArray(String[]::new);
    }

    public String[] toValuesArray() {
        return getValues().toArray(new String[0]);
    }

    /**
     * For example, kvHash("color_family", "Blue") gives "color_family=Blue".
     */
    static String kvHash(String key, String value) {
        return key + "=" + value;
    }
}
