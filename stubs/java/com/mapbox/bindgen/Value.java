/*
 * Stand-in for Value of the Mapbox Maps SDK (com.mapbox.bindgen), which is a native renderer no
 * registry serves: a JSON value, as the app hands style sources, layers and filters to the map.
 */
package com.mapbox.bindgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class Value {

    private final JsonElement json;

    public Value(boolean value) {
        this(new JsonPrimitive(value));
    }

    private Value(JsonElement json) {
        this.json = json;
    }

    /**
     * Parses the text; the answer holds the value, or the parser's message as its error.
     */
    public static Expected<String, Value> fromJson(String text) {
        try {
            return Expected.createValue(new Value(JsonParser.parseString(text)));
        } catch (JsonParseException e) {
            return Expected.createError(String.valueOf(e.getMessage()));
        }
    }

    public String toJson() {
        return json.toString();
    }
}
