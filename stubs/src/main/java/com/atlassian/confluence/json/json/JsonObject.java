// Stand-in for the wiki server's JSON object builder: named properties serialised as a JSON object.
package com.atlassian.confluence.json.json;

import org.json.JSONObject;

public class JsonObject {
    private final JSONObject json = new JSONObject();

    public JsonObject setProperty(String name, Object value) {
        json.put(name, value instanceof JsonObject ? ((JsonObject) value).json : value == null ? JSONObject.NULL : value);
        return this;
    }

    public String serialize() {
        return json.toString();
    }
}
