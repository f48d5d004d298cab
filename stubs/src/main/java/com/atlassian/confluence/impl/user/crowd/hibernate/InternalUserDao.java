// Stand-in for the wiki server's internal-directory user DAO: adds, counts and removes the users of a directory
// and sets an attribute on all of them.
package com.atlassian.confluence.impl.user.crowd.hibernate;

import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.model.user.UserTemplate;

import java.util.List;

import org.springframework.stereotype.Component;

import standin.wiki.container.TransactionalBean;

@Component
public class InternalUserDao extends TransactionalBean {
    /**
     * This stub never throws UserAlreadyExistsException or DirectoryNotFoundException itself,
     * whereas the real DAO checks for an existing user and a missing directory and throws them.
     */
    public void add(UserTemplate user, PasswordCredential credential)
            throws UserAlreadyExistsException, DirectoryNotFoundException {
        session().save(new ConfluenceUserImpl(user.name(), user.name(), null, user.directoryId(), credential.credential()));
    }

    public long getUserCount(long directoryId) {
        return session().createQuery("select count(*) from ConfluenceUserImpl where directoryId = :id", Long.class)
                .setParameter("id", directoryId).uniqueResult();
    }

    public void removeAllUsers(long directoryId) {
        usersOf(directoryId).forEach(session()::delete);
    }

    public void setAttributeForAllInDirectory(long directoryId, String name, String value) {
        usersOf(directoryId).forEach(user -> user.getAttributes().put(name, value));
    }

    private List<ConfluenceUserImpl> usersOf(long directoryId) {
        return session().createQuery("from ConfluenceUserImpl where directoryId = :id", ConfluenceUserImpl.class)
                .setParameter("id", directoryId).list();
    }
}
