// Stand-in for the wiki server's directory DAO: stores directories.
package com.atlassian.crowd.embedded.spi;

import com.atlassian.crowd.embedded.api.Directory;

import org.springframework.stereotype.Component;

import standin.wiki.container.TransactionalBean;

@Component
public class DirectoryDao extends TransactionalBean {
    public Directory add(Directory directory) {
        session().save(directory);
        return directory;
    }
}
