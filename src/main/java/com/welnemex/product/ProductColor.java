package com.welnemex.product;

import com.welnemex.color.BatchedLabColor;
import com.welnemex.search.ColorSearchTerm;

/**
 * One colour of a product: the colour at a position of the product's composition, measured in one
 * batch by one instrument model. It can itself be searched for.
 */
public interface ProductColor extends BatchedLabColor, ColorSearchTerm {
    /**
     * Position in the product's composition.
     */
    int getIndex();

    /**
     * The instrument model this colour was measured with.
     */
    String getModel();

    String getName();

    double getPercentageMakeup();
}
