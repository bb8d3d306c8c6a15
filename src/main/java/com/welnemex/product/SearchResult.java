/*
 * Holds one product that a search returned, as an immutable value. The two-argument constructor
 * leaves all colour-match fields null. The full constructor takes the matched product colour, the
 * searched colour, their difference, the reference batch, the lookup key and the priority entry
 * that allowed the pairing.
 */
package com.welnemex.product;

import com.welnemex.color.BatchedLabColor;
import com.welnemex.search.PriorityEntry;

/**
 * A product found by a search. A colour search also gives the product colour that matched, the
 * searched colour it matched, their colour difference and the priority entry that allowed the match.
 */
public class SearchResult {
    private final Product product;
    private final BatchedLabColor matchingBatchedLabColor;
    private final BatchedLabColor inputBatchedLabColor;
    /**
     * Boxed, so null can mean that no colours were compared. This keeps it apart from 0, which is
     * an exact match.
     */
    private final Double deltaE;
    /**
     * This is a primitive and is set by both constructors, so it is present even when no colour
     * was compared.
     */
    private final int matchedColorIndex;
    private final String referenceBatch;
    private final String lookupKey;
    /**
     * This is the PriorityEntry whose model and batch fields accepted the pair of input and
     * matched colours. It is null for results from the short constructor.
     */
    private final PriorityEntry matchingPriorityChain;

    public SearchResult(Product product, int matchedColorIndex) {
        // Passes null for every colour field, so getDeltaE, the two colour getters and
        // getMatchingPriorityChain return null.
        this(product, null, null, null, matchedColorIndex, null, null, null);
    }

    public SearchResult(Product product, BatchedLabColor matchingBatchedLabColor, BatchedLabColor inputBatchedLabColor,
                        Double deltaE, int matchedColorIndex, String referenceBatch, String lookupKey,
                        PriorityEntry matchingPriorityChain) {
        this.product = product;
        this.matchingBatchedLabColor = matchingBatchedLabColor;
        this.inputBatchedLabColor = inputBatchedLabColor;
        this.deltaE = deltaE;
        this.matchedColorIndex = matchedColorIndex;
        this.referenceBatch = referenceBatch;
        this.lookupKey = lookupKey;
        this.matchingPriorityChain = matchingPriorityChain;
    }

    public Product getProduct() {
        return product;
    }

    public BatchedLabColor getMatchingBatchedLabColor() {
        return matchingBatchedLabColor;
    }

    public BatchedLabColor getInputBatchedLabColor() {
        return inputBatchedLabColor;
    }

    /**
     * Null for a search without colour.
     */
    public Double getDeltaE() {
        return deltaE;
    }

    public int getMatchedColorIndex() {
        return matchedColorIndex;
    }

    public String getReferenceBatch() {
        return referenceBatch;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public PriorityEntry getMatchingPriorityChain() {
        return matchingPriorityChain;
    }
}
