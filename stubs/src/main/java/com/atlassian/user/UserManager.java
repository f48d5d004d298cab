// Stand-in for the wiki server's user manager: creates users in the internal directory and removes them.
package com.atlassian.user;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.crowd.EmbeddedCrowdBootstrap;
import com.atlassian.user.security.password.Credential;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import standin.wiki.container.TransactionalBean;

@Component
public class UserManager extends TransactionalBean {
    @Autowired
    private EmbeddedCrowdBootstrap embeddedCrowdBootstrap;

    public User createUser(User user, Credential credential) throws EntityException {
        // The credential's value is kept as given, without the password hashing the wiki server
        // applies.
        ConfluenceUserImpl created = new ConfluenceUserImpl(user.getName(), user.getFullName(), user.getEmail(),
                embeddedCrowdBootstrap.getDirectory().getId(), credential.value());
        session().save(created);
        return created;
    }

    public void removeUser(User user) throws EntityException {
        session().delete(session().get(ConfluenceUserImpl.class, ((ConfluenceUser) user).getKey().getStringValue()));
    }
}
