// Stand-in for the wiki server's directory password credential, kept as given.
package com.atlassian.crowd.embedded.api;

public record PasswordCredential(String credential) {
    public static PasswordCredential encrypted(String credential) {
        return new PasswordCredential(credential);
    }
}
