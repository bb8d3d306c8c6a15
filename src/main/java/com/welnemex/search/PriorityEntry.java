package com.welnemex.search;

/**
 * One row of a match priority table: a colour measured as inputModel/inputBatch may be matched
 * against records of model/batch with the given priority. A null field matches any value.
 */
public class PriorityEntry {

    public final String type;
    public final String model;
    public final String batch;
    public final String inputModel;
    public final String inputBatch;
    public final float priority;

    public PriorityEntry(String type, String model, String batch, String inputModel, String inputBatch, float priority) {
        this.type = type;
        this.model = model;
        this.batch = batch;
        this.inputModel = inputModel;
        this.inputBatch = inputBatch;
        this.priority = priority;
    }

    /**
     * The arguments come in the order input model, input batch, then match model and batch. The
     * constructor takes model and batch first. type plays no part in matching.
     */
    public boolean matches(String inputModel, String inputBatch, String matchModel, String matchBatch) {
        return matchesField(this.inputModel, inputModel)
                && matchesField(this.inputBatch, inputBatch)
                && matchesField(this.model, matchModel)
                && matchesField(this.batch, matchBatch);
    }

    private static boolean matchesField(String expected, String actual) {
        // A null expected value matches anything, null included. A set value never matches a null
        // actual. For example, an entry with only inputModel "4.0" set matches every batch and
        // match model for input model "4.0".
        return expected == null || expected.equals(actual);
    }
}
