// Stand-in for the wiki server's user DAO: stores users and finds them by name or key.
package com.atlassian.confluence.user.persistence.dao;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.sal.api.user.UserKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import standin.wiki.container.TransactionalBean;

@Component
public class ConfluenceUserDao extends TransactionalBean {
    public void create(ConfluenceUser user) {
        session().save(user);
    }

    public ConfluenceUser findByUsername(String name) {
        return session().bySimpleNaturalId(ConfluenceUserImpl.class).load(name.toLowerCase());
    }

    public List<UserKey> getAllUserKeys() {
        return session().createQuery("select userKey from ConfluenceUserImpl", String.class).stream()
                .map(UserKey::new).collect(Collectors.toList());
    }

    /** Every asked key, with the user it names or empty; users already in the session are not read again. */
    public Map<UserKey, Optional<ConfluenceUser>> findByKeys(Set<UserKey> keys) {
        List<UserKey> asked = List.copyOf(keys);
        List<ConfluenceUserImpl> found = session().byMultipleIds(ConfluenceUserImpl.class).withBatchSize(asked.size())
                .multiLoad(asked.stream().map(UserKey::getStringValue).collect(Collectors.toList()));
        Map<UserKey, Optional<ConfluenceUser>> users = new HashMap<>();
        for (int i = 0; i < asked.size(); i++) {
            users.put(asked.get(i), Optional.ofNullable(found.get(i)));
        }
        return users;
    }
}
