// Stand-in for the wiki server's content permission set: the permissions of one type on a page.
package com.atlassian.confluence.security;

import com.atlassian.confluence.pages.Page;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * One type's permissions on an owner page, kept as an embedded element collection.
 */
@Entity
public class ContentPermissionSet {
    @Id
    @GeneratedValue
    private long id;
    private String type;
    @ManyToOne
    private Page owner;
    @ElementCollection
    private List<ContentPermission> permissions = new ArrayList<>();

    protected ContentPermissionSet() {
    }

    public ContentPermissionSet(String type, Page owner) {
        this.type = type;
        this.owner = owner;
    }

    public String getType() {
        return type;
    }

    public List<ContentPermission> getPermissions() {
        return permissions;
    }
}
