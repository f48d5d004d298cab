// Stand-in for the wiki server's answer to creating a space from a blueprint: the new space.
package com.atlassian.confluence.plugins.createcontent.rest.entities;

public class BlueprintSpaceEntity {
    public String key;
    public String name;
    public String url;
}
