// Stand-in for the wiki server's RPC permissions component: anonymous space grants and a user's space
// permissions on the stand-in server.
package com.atlassian.confluence.test.rpc.api.permissions;

import com.atlassian.confluence.api.model.content.Space;

import java.util.ArrayList;
import java.util.List;

import standin.wiki.Wiki;

public class PermissionsRpc {
    public void grantAnonymousPermission(SpacePermission permission, Space space) {
        Wiki.get().spaces.get(space.getKey()).anonymousPermissions.add(permission.name());
    }

    public void revokeAnonymousPermission(SpacePermission permission, Space space) {
        Wiki.get().spaces.get(space.getKey()).anonymousPermissions.remove(permission.name());
    }

    /** The names, in lower case, of the space permissions that the user holds, by own grant or group. */
    public List<String> getPermissionsForUser(String spaceKey, String username) {
        List<String> names = new ArrayList<>();
        for (SpacePermission permission : SpacePermission.values()) {
            if (Wiki.get().hasSpacePermission(username, spaceKey, permission.name())) {
                names.add(permission.name().toLowerCase());
            }
        }
        return names;
    }
}
