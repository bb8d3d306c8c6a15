package com.welnemex.product;

import java.util.Map;

/**
 * A key/value attribute of a product, with the key and value translated for display. Filter
 * attributes are the ones a product search can filter on.
 */
public interface ProductAttribute {
    String getKey();

    String getValue();

    String getTranslatedKey();

    String getTranslatedValue();

    /**
     * For LocalProductAttribute, this is true when the attribute was read from the "filters" list.
     */
    boolean isFilterAttribute();

    /**
     * The attribute as {k, v, kt, vt}.
     */
    Map<String, Object> toMap();
}
