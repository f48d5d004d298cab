// Stand-in for the wiki server's group manager: groups, their members, and the group names of a user (kept in a
// transactional cache until memberships change).
package com.atlassian.user;

import com.atlassian.confluence.cache.ThreadLocalCache;
import com.atlassian.confluence.cache.TransactionalCacheFactory;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import standin.wiki.container.TransactionalBean;

@Component
public class GroupManager extends TransactionalBean {
    private static final String MEMBERSHIPS = "group-memberships";

    @Autowired
    private TransactionalCacheFactory cacheFactory;

    public Group createGroup(String name) throws EntityException {
        Group group = new Group(name);
        session().save(group);
        return group;
    }

    public void removeGroup(Group group) throws EntityException {
        session().delete(session().get(Group.class, group.getName()));
        membershipsChanged();
    }

    public void addMembership(Group group, ConfluenceUser user) {
        session().get(Group.class, group.getName()).getMemberKeys().add(user.getKey().getStringValue());
        membershipsChanged();
    }

    public void removeMembership(Group group, ConfluenceUser user) {
        session().get(Group.class, group.getName()).getMemberKeys().remove(user.getKey().getStringValue());
        membershipsChanged();
    }

    public Set<String> getGroupNames(ConfluenceUser user) {
        Map<String, Set<String>> cache = cacheFactory.getCache(MEMBERSHIPS);
        return cache.computeIfAbsent(user.getKey().getStringValue(), key -> new HashSet<>(session()
                .createQuery("select g.name from UserGroup g join g.memberKeys m where m = :key", String.class)
                .setParameter("key", key).list()));
    }

    private void membershipsChanged() {
        cacheFactory.getCache(MEMBERSHIPS).clear();
        ThreadLocalCache.flush();
    }
}
