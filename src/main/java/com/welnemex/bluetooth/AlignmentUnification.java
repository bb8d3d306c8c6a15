/*
 * Realm-stored record, one per serial, that holds a JSON document as text. The document is parsed
 * with Gson on first use and cached in a non-persisted field. getPriorities turns its "priorities"
 * array into an ordered list of serials that ends with this record's own serial.
 */
package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

@RealmClass(name = "__AlignmentUnifications")
public class AlignmentUnification extends RealmObject {

    @PrimaryKey
    @Required
    private String serial;

    @Required
    private String json;

    // cached parse of json, not persisted
    @Ignore
    private JsonObject parsedJson;

    /**
     * Realm needs this public no-arg constructor to create instances.
     */
    public AlignmentUnification() {
    }

    AlignmentUnification(String serial, JsonObject json) {
        this.setJson(json.toString());
        this.setSerial(serial);
    }

    JsonObject getParsedJson() {
        if (parsedJson == null) {
            parsedJson = new Gson().fromJson(this.getJson(), JsonObject.class);
        }
        return parsedJson;
    }

    /**
     * Example: priorities ["A","B"] on serial "C" give ["A","B","C"]; an empty array gives just
     * ["C"].
     */
    String[] getPriorities() {
        if (parsedJson == null) {
            parsedJson = new Gson().fromJson(this.getJson(), JsonObject.class);
        }
        JsonArray priorities = parsedJson.getAsJsonArray("priorities");
        String[] unifyableSerials = new String[priorities.size() + 1];

        int i = 0;
        for (JsonElement priority : priorities) {
            unifyableSerials[i] = priority.getAsString();
            i++;
        }

        unifyableSerials[priorities.size()] = this.getSerial();

        return unifyableSerials;
    }

    String getSerial() {
        return serial;
    }

    void setSerial(String serial) {
        this.serial = serial;
    }

    String getJson() {
        return json;
    }

    void setJson(String json) {
        this.json = json;
    }
}
