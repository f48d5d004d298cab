// Stand-in for the wiki server's content permission: a permission type on a page for one user.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

import javax.persistence.Embeddable;

@Embeddable
public class ContentPermission {
    private String type;
    private String userKey;

    protected ContentPermission() {
    }

    private ContentPermission(String type, String userKey) {
        this.type = type;
        this.userKey = userKey;
    }

    public static ContentPermission createUserPermission(String type, ConfluenceUser user) {
        return new ContentPermission(type, user.getKey().getStringValue());
    }

    public String getType() {
        return type;
    }
}
