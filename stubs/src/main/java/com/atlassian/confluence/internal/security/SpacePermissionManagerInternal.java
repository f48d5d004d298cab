// Stand-in for the wiki server's space permission manager: saves and removes space and global permissions and
// looks them up through the shared cache. With the site feature for coarse-grained caching on (and its disabling
// feature off) a space's permissions are cached all together, else one type at a time. Any change empties the
// cache and the thread-local cache.
package com.atlassian.confluence.internal.security;

import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.cache.ThreadLocalCache;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.setup.settings.DarkFeaturesManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import standin.wiki.container.TransactionalBean;

@Component("spacePermissionManager")
public class SpacePermissionManagerInternal extends TransactionalBean {
    private static final String CACHE = "space-permissions";
    private static final String COARSE_GRAINED = "confluence.cache.all.space.permissions.enabled";
    private static final String NOT_COARSE_GRAINED = "confluence.cache.all.space.permissions.disabled";

    @Autowired
    private CacheManager cacheManager;

    @Autowired
    private DarkFeaturesManager darkFeaturesManager;

    /**
     * None of the saving or removing methods reads the context in this stub, whereas the real
     * manager uses it to decide, among other things, whether permission events are sent.
     */
    public void savePermission(SpacePermission permission, SpacePermissionContext context) {
        session().save(permission);
        changed();
    }

    public void removePermission(SpacePermission permission, SpacePermissionContext context) {
        session().createQuery("delete from SpacePermission where id = :id").setParameter("id", permission.getId())
                .executeUpdate();
        changed();
    }

    public void removeAllPermissions(Space space, SpacePermissionContext context) {
        session().createQuery("delete from SpacePermission where space = :space").setParameter("space", space)
                .executeUpdate();
        changed();
    }

    public void removeAllPermissionsForGroup(String groupName, SpacePermissionContext context) {
        session().createQuery("delete from SpacePermission where groupName = :group").setParameter("group", groupName)
                .executeUpdate();
        changed();
    }

    public void removeAllUserPermissions(ConfluenceUser user, SpacePermissionContext context) {
        session().createQuery("delete from SpacePermission where userKey = :user")
                .setParameter("user", user.getKey().getStringValue()).executeUpdate();
        changed();
    }

    public List<SpacePermission> getGlobalPermissions(String type) {
        return query(null, type).list();
    }

    /** The permissions of the type on the space, or global ones for a null space. */
    public List<SpacePermission> getPermissions(Space space, String type) {
        Map<Object, List<SpacePermission>> cache = cacheManager.getCache(CACHE);
        long spaceId = space == null ? 0 : space.getId();
        if (darkFeaturesManager.isSiteFeatureEnabled(COARSE_GRAINED)
                && !darkFeaturesManager.isSiteFeatureEnabled(NOT_COARSE_GRAINED)) {
            return cache.computeIfAbsent(spaceId, id -> query(space, null).list()).stream()
                    .filter(permission -> permission.getType().equals(type)).collect(Collectors.toList());
        }
        return cache.computeIfAbsent(spaceId + " " + type, key -> query(space, type).list());
    }

    private Query<SpacePermission> query(Space space, String type) {
        Query<SpacePermission> query = session().createQuery("from SpacePermission where "
                + (space == null ? "space is null" : "space = :space")
                + (type == null ? "" : " and type = :type"), SpacePermission.class);
        if (space != null) {
            query.setParameter("space", space);
        }
        return type == null ? query : query.setParameter("type", type);
    }

    private void changed() {
        cacheManager.getCache(CACHE).clear();
        ThreadLocalCache.flush();
    }
}
