// Stand-in for the wiki server's expansion: the name of a property to expand in an answer.
package com.atlassian.confluence.api.model;

public class Expansion {
    private final String propertyName;

    public Expansion(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
