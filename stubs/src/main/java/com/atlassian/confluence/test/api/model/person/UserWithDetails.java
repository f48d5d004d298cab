// Stand-in for the wiki server's test library user: a user with the password and email it signs in with.
package com.atlassian.confluence.test.api.model.person;

import com.atlassian.confluence.api.model.people.User;

import standin.wiki.Wiki;

public class UserWithDetails extends User {
    public static final UserWithDetails ADMIN = new UserWithDetails(Wiki.ADMIN, Wiki.ADMIN, Wiki.ADMIN, Wiki.ADMIN + "@example.com");

    private final String password;
    private final String email;

    public UserWithDetails(String username, String password, String fullName, String email) {
        super(username, fullName);
        this.password = password;
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }
}
