// Stand-in for the wiki server's person model: a known user or the anonymous one.
package com.atlassian.confluence.api.model.people;

import org.codehaus.jackson.annotate.JsonProperty;

public abstract class Person {
    @JsonProperty
    private String displayName;

    protected Person() {
    }

    protected Person(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
