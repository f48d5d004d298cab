// Stand-in for the wiki server's bundled JSON exception: the org.json one.
package com.atlassian.json.jsonorg;

public class JSONException extends org.json.JSONException {
    public JSONException(String message) {
        super(message);
    }
}
