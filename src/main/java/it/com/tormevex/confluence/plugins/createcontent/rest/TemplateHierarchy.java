/*
 * Holds a string-keyed map as a tree, which the constructor always starts empty.
 */
package it.com.tormevex.confluence.plugins.createcontent.rest;

import com.atlassian.json.jsonorg.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class TemplateHierarchy
{
    private Map<String, Object> tree;

    public TemplateHierarchy(JSONObject rootNode)
    {
        tree = new HashMap<String, Object>();
    }
}
