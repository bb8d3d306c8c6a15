/*
 * Holds one product attribute as a Realm row. Product.create builds it from a JSON attribute entry
 * and sets the filter flag by which list the entry came from. Readers get the key, value,
 * translations and flag through ProductAttribute, and toMap writes them back under the same
 * k/v/kt/vt keys.
 */
package com.welnemex.product;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.util.HashMap;
import java.util.Map;

/**
 * A product attribute as stored in the product database. One row per key/value pair: kvHash
 * ("key=value", the form SearchFilter.toHashArray matches) is its primary key, so products
 * sharing a pair share the row.
 */
@RealmClass(name = "VRLMProductKV")
public class LocalProductAttribute extends RealmObject implements ProductAttribute {

    @PrimaryKey
    private String kvHash;
    private String key;
    private String val;
    private String keyTranslated;
    private String valTranslated;
    private boolean isFilter;

    /**
     * Realm needs a public no-argument constructor to build rows it reads.
     */
    public LocalProductAttribute() {
    }

    public LocalProductAttribute(LocalProductAttribute attribute) {
        // The copy gets its kvHash rebuilt from key and value, so it carries the same primary key
        // as the source.
        this(attribute.key, attribute.val, attribute.keyTranslated, attribute.valTranslated, attribute.isFilter);
    }

    public LocalProductAttribute(String key, String value, String translatedKey, String translatedValue, boolean isFilter) {
        // For example, key "category" and value "Inspirations" give "category=Inspirations". A
        // null key or value appears as "null" in the hash.
        this.kvHash = key + "=" + value;
        this.key = key;
        this.val = value;
        this.keyTranslated = translatedKey;
        this.valTranslated = translatedValue;
        this.isFilter = isFilter;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return val;
    }

    @Override
    public String getTranslatedKey() {
        return keyTranslated;
    }

    @Override
    public String getTranslatedValue() {
        return valTranslated;
    }

    @Override
    public boolean isFilterAttribute() {
        return isFilter;
    }

    @Override
    public Map<String, Object> toMap() {
        // isFilter and kvHash are not written. Product.create recovers the flag from whether the
        // map sits under "product_attributes" or "filters", and rebuilds the hash in its
        // constructor.
        Map<String, Object> map = new HashMap<>();
        map.put("k", key);
        map.put("v", val);
        map.put("kt", keyTranslated);
        map.put("vt", valTranslated);
        return map;
    }
}
