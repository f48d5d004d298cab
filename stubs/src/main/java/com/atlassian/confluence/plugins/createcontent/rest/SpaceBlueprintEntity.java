// Stand-in for the wiki server's request body that creates a space blueprint.
package com.atlassian.confluence.plugins.createcontent.rest;

public class SpaceBlueprintEntity {
    public String moduleCompleteKey;
    public String name;
}
