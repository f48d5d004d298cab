// Stand-in for the wiki server's bundled JSON object: the org.json one.
package com.atlassian.json.jsonorg;

public class JSONObject extends org.json.JSONObject {
}
