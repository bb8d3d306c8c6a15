package com.welnemex.search;

import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;

import java.util.List;

/**
 * A colour to search products by: its adjusted Lab colour and its colours per batch.
 */
public interface ColorSearchTerm {

    /**
     * May be null; ProductSearch.hasAdjustedLabColor checks for that.
     */
    LabColor getAdjustedLabColor();

    /**
     * @return the batched colours under the illuminant and observer
     */
    <T extends BatchedLabColor> List<T> getBatchedLabColors(Illuminants illuminant, Observer observer);
}
