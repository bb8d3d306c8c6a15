package com.welnemex.product;

import com.welnemex.color.BatchedColor;

/**
 * The measured spectrum of one colour of a product, for one batch and instrument model.
 */
public interface SpectralProductColor extends BatchedColor {
    /**
     * The instrument model the spectrum was measured with.
     */
    String getModel();

    /**
     * Position in the product's composition.
     */
    int getIndex();
}
