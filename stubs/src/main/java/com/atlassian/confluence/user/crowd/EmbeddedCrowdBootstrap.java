// Stand-in for the wiki server's embedded user-directory bootstrap: makes sure the internal directory that new
// users go to exists.
package com.atlassian.confluence.user.crowd;

import com.atlassian.confluence.impl.user.crowd.hibernate.InternalUserDao;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.spi.DirectoryDao;
import com.atlassian.crowd.model.directory.DirectoryImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import standin.wiki.container.TransactionalBean;

@Component
public class EmbeddedCrowdBootstrap extends TransactionalBean {
    private static final String DIRECTORY_NAME = "Internal Directory";

    @Autowired
    private DirectoryDao directoryDao;

    public void bootstrap() {
        if (getDirectory() == null) {
            directoryDao.add(new DirectoryImpl(DIRECTORY_NAME, DirectoryType.INTERNAL, InternalUserDao.class.getName()));
        }
    }

    public Directory getDirectory() {
        return session().createQuery("from DirectoryImpl where name = :name", DirectoryImpl.class)
                .setParameter("name", DIRECTORY_NAME).uniqueResult();
    }
}
