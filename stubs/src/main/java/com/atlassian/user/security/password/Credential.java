// Stand-in for the wiki server's password credential of a new user: kept as given, or none.
package com.atlassian.user.security.password;

public record Credential(String value) {
    public static final Credential NONE = new Credential(null);

    public static Credential unencrypted(String password) {
        return new Credential(password);
    }
}
