// Stand-in for the wiki server's stored user directory.
package com.atlassian.crowd.model.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class DirectoryImpl implements Directory {
    @Id
    @GeneratedValue
    private Long id;
    private String name;
    private DirectoryType type;
    private String implementationClass;

    protected DirectoryImpl() {
    }

    public DirectoryImpl(String name, DirectoryType type, String implementationClass) {
        this.name = name;
        this.type = type;
        this.implementationClass = implementationClass;
    }

    @Override
    public Long getId() {
        return id;
    }
}
