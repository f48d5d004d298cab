// Stand-in for the wiki server's user model, known by user name.
package com.atlassian.confluence.api.model.people;

import org.codehaus.jackson.annotate.JsonProperty;

public class User extends Person {
    @JsonProperty
    private String username;

    protected User() {
    }

    public User(String username, String displayName) {
        super(displayName);
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
