/*
 * Holds an ordered list of priority entries read from JSON by a Gson adapter, and answers which
 * priority applies to a pair of model and batch identifiers. The adapter reads a top-level object,
 * takes each element of its "priorities" array as one entry and skips every other field. The table
 * then scans those entries in array order, so the first matching entry decides the priority.
 */
package com.welnemex.search;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gson uses PriorityTableAdapter whenever it reads a PriorityTable, so reading needs no separate
 * registration.
 */
@JsonAdapter(PriorityTable.PriorityTableAdapter.class)
public class PriorityTable {
    /**
     * Read-only view kept in JSON array order; that order decides which entry wins in
     * findPriority.
     */
    private final List<PriorityEntry> priorities;

    public PriorityTable(List<PriorityEntry> priorities) {
        this.priorities = Collections.unmodifiableList(priorities);
    }

    /**
     * Walks the entries in list order and returns the priority of the first one whose matches()
     * accepts the four identifiers. Null means no entry applies, which callers treat differently
     * from any numeric priority. For example, entries with priorities 5 then 2 that both match
     * give 5.
     */
    public Float findPriority(
            String input_model, String input_batch,
            String match_model, String match_batch
    ) {
        if(null == priorities) {
            return null;
        }

        for(PriorityEntry p : priorities) {
            if(p.matches(input_model, input_batch, match_model, match_batch)) {
                return p.priority;
            }
        }
        return null;
    }

    /**
     * Returns all priority entries for matching
     */
    public List<PriorityEntry> getPriorities() {
        return priorities;
    }

    // Gson adapter that reads a priority table
    public static class PriorityTableAdapter extends TypeAdapter<PriorityTable> {

        @Override
        public void write(JsonWriter out, PriorityTable value) throws IOException {
            // Not implemented
            throw new UnsupportedOperationException("Write not implemented");
        }

        @Override
        public PriorityTable read(JsonReader in) throws IOException {
            // Entries are collected in the order they appear in the array.
            List<PriorityEntry> priorities = new ArrayList<>();

            in.beginObject();

            while (in.hasNext()) {
                String name = in.nextName();
                if ("priorities".equals(name)) {
                    in.beginArray();
                    while (in.hasNext()) {
                        in.beginObject();
                        // readPriorityEntry reads only the fields, so the object braces are opened
                        // and closed here around it.
                        priorities.add(readPriorityEntry(in));
                        in.endObject();
                    }
                    in.endArray();
                }
                else {
                    in.skipValue();
                }
            }

            in.endObject();

            return new PriorityTable(priorities);
        }
        
        /**
         * Fields may come in any order. An absent field stays null and an absent priority stays 0.
         * An explicit JSON null is consumed with nextNull so the reader moves past it. The integer
         * priority is widened to the entry's float priority.
         */
        private PriorityEntry readPriorityEntry(JsonReader in) throws IOException {
            String type = null;
            String inputModel = null, inputBatch = null, model = null, batch = null;
            int priority = 0;
            
            while (in.hasNext()) {
                switch (in.nextName()) {
                    case "type": type = in.nextString(); break;
                    case "input_model":
                        if (in.peek() == JsonToken.NULL) in.nextNull();
                        else inputModel = in.nextString();
                        break;
                    case "input_batch":                             
                        if (in.peek() == JsonToken.NULL) in.nextNull();
                        else inputBatch = in.nextString();
                        break;
                    case "model":
                        if (in.peek() == JsonToken.NULL) in.nextNull();
                        else  model = in.nextString();
                        break;
                    case "batch":
                        if (in.peek() == JsonToken.NULL) in.nextNull();
                        else  batch = in.nextString();
                        break;

                    case "priority": priority = in.nextInt(); break;
                    // Unknown fields are skipped whole, including nested objects or arrays.
                    default: in.skipValue(); break;
                }
            }
            
            return new PriorityEntry(type, model, batch, inputModel, inputBatch, priority);
        }
    }
}
