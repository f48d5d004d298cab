// Stand-in for the wiki server's group: a name and the keys of its members.
package com.atlassian.user;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity(name = "UserGroup")
public class Group {
    @Id
    private String name;
    @ElementCollection
    private Set<String> memberKeys = new HashSet<>();

    protected Group() {
    }

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<String> getMemberKeys() {
        return memberKeys;
    }
}
