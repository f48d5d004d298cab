// Stand-in for the wiki server's permission manager. A user may act on a space, or on a page through its space,
// when a use grant (of the user, one of its groups, all signed-in users or everyone) lets it in and the space
// grants the permission through one of the same routes. Answers are kept in the thread-local cache; inside an
// exemption every check passes.
package com.atlassian.confluence.security;

import com.atlassian.confluence.cache.ThreadLocalCache;
import com.atlassian.confluence.internal.security.SpacePermissionManagerInternal;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.GroupManager;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PermissionManager {
    private static final List<String> USE_PERMISSIONS =
            List.of(SpacePermission.USECONFLUENCE_PERMISSION, SpacePermission.LIMITED_USECONFLUENCE_PERMISSION);
    private static final ThreadLocal<Boolean> EXEMPT = ThreadLocal.withInitial(() -> false);

    @Autowired
    private SpacePermissionManagerInternal spacePermissionManager;

    @Autowired
    private GroupManager groupManager;

    public boolean hasPermission(ConfluenceUser user, Permission permission, Object target) {
        if (EXEMPT.get()) {
            return true;
        }
        Space space = target instanceof Page ? ((Page) target).getSpace() : (Space) target;
        String userKey = user == null ? null : user.getKey().getStringValue();
        return ThreadLocalCache.get(userKey + " " + permission + " " + space.getId(), () -> {
            Set<String> groupNames = user == null ? Set.of() : groupManager.getGroupNames(user);
            return USE_PERMISSIONS.stream().anyMatch(type -> granted(user, groupNames, null, type))
                    && granted(user, groupNames, space, permission.spacePermissionType);
        });
    }

    public void withExemption(Runnable task) {
        EXEMPT.set(true);
        try {
            task.run();
        } finally {
            EXEMPT.remove();
        }
    }

    private boolean granted(ConfluenceUser user, Set<String> groupNames, Space space, String type) {
        return spacePermissionManager.getPermissions(space, type).stream()
                .anyMatch(permission -> permission.grants(user, groupNames));
    }
}
