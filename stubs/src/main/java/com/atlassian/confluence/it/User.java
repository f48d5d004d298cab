// Stand-in for the wiki server's test user model: name, password, display name and email address.
package com.atlassian.confluence.it;

import standin.wiki.Wiki;

public class User {
    public static final User ADMIN = new User(Wiki.ADMIN, Wiki.ADMIN, Wiki.ADMIN, Wiki.ADMIN + "@example.com");
    /** No credentials: requests made as this user carry empty ones. */
    public static final User ANONYMOUS = new User("", "", "Anonymous", "");

    private final String username;
    private final String password;
    private final String displayName;
    private final String email;

    public User(String username, String password, String displayName, String email) {
        this.username = username;
        this.password = password;
        this.displayName = displayName;
        this.email = email;
    }

    public String getName() {
        return username;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
