// Stand-in for the wiki server's RPC space permissions; the server keeps grants under these names.
package com.atlassian.confluence.test.rpc.api.permissions;

public enum SpacePermission {
    VIEW, PAGE_EDIT, BLOG_EDIT, COMMENT, ATTACHMENT_CREATE, ADMINISTER;

    public static final SpacePermission[] REGULAR_PERMISSIONS = {VIEW, PAGE_EDIT, BLOG_EDIT, COMMENT, ATTACHMENT_CREATE};
    public static final SpacePermission[] ADMIN_PERMISSIONS = values();
}
