// Stand-in for the wiki server's space model: key, name and home page.
package com.atlassian.confluence.api.model.content;

import java.util.Optional;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class Space {
    @JsonProperty
    private String key;
    @JsonProperty
    private String name;
    @JsonProperty
    private Content homepage;

    private Space() {
    }

    public Space(String key, String name, Content homepage) {
        this.key = key;
        this.name = name;
        this.homepage = homepage;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    @JsonIgnore
    public Optional<Content> getHomepageRef() {
        // This stub wraps the home page in an Optional, whereas the real model returns a Reference
        // to it.
        return Optional.ofNullable(homepage);
    }
}
