// Stand-in for the wiki server's permissions on content and spaces, each with the space permission it needs.
package com.atlassian.confluence.security;

public enum Permission {
    VIEW(SpacePermission.VIEWSPACE_PERMISSION),
    EDIT(SpacePermission.CREATEEDIT_PAGE_PERMISSION),
    REMOVE(SpacePermission.REMOVE_PAGE_PERMISSION);

    final String spacePermissionType;

    Permission(String spacePermissionType) {
        this.spacePermissionType = spacePermissionType;
    }
}
