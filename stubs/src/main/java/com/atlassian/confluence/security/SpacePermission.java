// Stand-in for the wiki server's space permission: a permission type granted on a space, or globally with no space,
// to one user, to a group, to all signed-in users, or to everyone (anonymous).
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Collection;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Each grant targets at most one audience: grants checks the user key first, then the group name,
 * and only with neither does the flag choose between signed-in users and everyone.
 */
@Entity
public class SpacePermission {
    public static final String USECONFLUENCE_PERMISSION = "USECONFLUENCE";
    public static final String USE_CONFLUENCE_PERMISSION = USECONFLUENCE_PERMISSION;
    public static final String LIMITED_USECONFLUENCE_PERMISSION = "LIMITEDUSECONFLUENCE";
    public static final String VIEWSPACE_PERMISSION = "VIEWSPACE";
    public static final String CREATEEDIT_PAGE_PERMISSION = "EDITSPACE";
    public static final String REMOVE_PAGE_PERMISSION = "REMOVEPAGE";
    public static final List<String> GENERIC_SPACE_PERMISSIONS =
            List.of(VIEWSPACE_PERMISSION, CREATEEDIT_PAGE_PERMISSION, REMOVE_PAGE_PERMISSION);
    public static final List<String> GLOBAL_PERMISSIONS =
            List.of(USECONFLUENCE_PERMISSION, LIMITED_USECONFLUENCE_PERMISSION);

    @Id
    @GeneratedValue
    private long id;
    private String type;
    @ManyToOne
    private Space space;
    private String userKey;
    private String groupName;
    private boolean authenticatedUsers;

    protected SpacePermission() {
    }

    public SpacePermission(String type) {
        this(type, null, null, null, false);
    }

    private SpacePermission(String type, Space space, String userKey, String groupName, boolean authenticatedUsers) {
        this.type = type;
        this.space = space;
        this.userKey = userKey;
        this.groupName = groupName;
        this.authenticatedUsers = authenticatedUsers;
    }

    public static SpacePermission createAnonymousSpacePermission(String type, Space space) {
        return new SpacePermission(type, space, null, null, false);
    }

    /** A null user makes the grant anonymous. */
    public static SpacePermission createUserSpacePermission(String type, Space space, ConfluenceUser user) {
        return new SpacePermission(type, space, user == null ? null : user.getKey().getStringValue(), null, false);
    }

    public static SpacePermission createGroupSpacePermission(String type, Space space, String groupName) {
        return new SpacePermission(type, space, null, groupName, false);
    }

    public static SpacePermission createAuthenticatedUsersSpacePermission(String type, Space space) {
        return new SpacePermission(type, space, null, null, true);
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /** Whether this grant reaches the user (null when anonymous) who is in the named groups. */
    boolean grants(ConfluenceUser user, Collection<String> groupNames) {
        if (userKey != null) {
            return user != null && userKey.equals(user.getKey().getStringValue());
        }
        if (groupName != null) {
            return groupNames.contains(groupName);
        }
        // A grant from createAuthenticatedUsersSpacePermission rejects a null user here, while an
        // anonymous grant accepts any user.
        return !authenticatedUsers || user != null;
    }
}
