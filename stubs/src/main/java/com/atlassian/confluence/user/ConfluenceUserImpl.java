// Stand-in for the wiki server's stored user: a key, a name and its lower-case form (unique, the natural id), full
// name and email, the directory that holds it (none for a bare user mapping), its password and its attributes.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.annotations.NaturalId;

@Entity
public class ConfluenceUserImpl implements ConfluenceUser {
    @Id
    private String userKey;
    private String name;
    @NaturalId
    private String lowerName;
    private String fullName;
    private String email;
    private Long directoryId;
    private String password;
    @ElementCollection
    private Map<String, String> attributes = new HashMap<>();

    protected ConfluenceUserImpl() {
    }

    public ConfluenceUserImpl(String name, String fullName, String email) {
        this(name, fullName, email, null, null);
    }

    public ConfluenceUserImpl(String name, String fullName, String email, Long directoryId, String password) {
        this.userKey = UUID.randomUUID().toString();
        this.name = name;
        this.lowerName = name.toLowerCase();
        this.fullName = fullName;
        this.email = email;
        this.directoryId = directoryId;
        this.password = password;
    }

    @Override
    public UserKey getKey() {
        return new UserKey(userKey);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLowerName() {
        return lowerName;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
