// Stand-in for the wiki server's test space permission kinds.
package com.atlassian.confluence.it;

public enum SpacePermission {
    VIEW, PAGE_EDIT, ATTACHMENT_CREATE, COMMENT
}
