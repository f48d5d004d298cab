// Stand-in for the wiki server's user key: the lasting identifier of a user.
package com.atlassian.sal.api.user;

public record UserKey(String stringValue) {
    public String getStringValue() {
        return stringValue;
    }
}
