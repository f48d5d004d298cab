// Stand-in for the wiki server's page: a title and body in a space, its creator and last modifier, its parent and
// children, its content permission sets, and a version that each save raises. A draft has the status "draft" and
// points at the page it was made from, keeping the version of that page it was last saved against.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
public class Page {
    @Id
    @GeneratedValue
    private long id;
    private String title;
    @Lob
    private String bodyAsString;
    @ManyToOne
    private Space space;
    // Users may go before the content they made, so these point at them without a foreign key.
    @ManyToOne(targetEntity = ConfluenceUserImpl.class)
    @JoinColumn(foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private ConfluenceUser creator;
    @ManyToOne(targetEntity = ConfluenceUserImpl.class)
    @JoinColumn(foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    ConfluenceUser lastModifier;
    @ManyToOne
    private Page parent;
    @OneToMany(mappedBy = "parent")
    private List<Page> children = new ArrayList<>();
    @OneToMany(mappedBy = "owner")
    private List<ContentPermissionSet> permissionSets = new ArrayList<>();
    private String contentStatus = "current";
    @ManyToOne
    private Page originalVersionPage;
    int version;
    int originalVersion;

    public long getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString;
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public Page getParent() {
        return parent;
    }

    public List<Page> getChildren() {
        return children;
    }

    public void addChild(Page child) {
        child.parent = this;
        children.add(child);
    }

    public List<ContentPermissionSet> getPermissionSets() {
        return permissionSets;
    }

    public void setContentStatus(String contentStatus) {
        this.contentStatus = contentStatus;
    }

    public int getVersion() {
        return version;
    }

    public Page getOriginalVersionPage() {
        return originalVersionPage;
    }

    public void setOriginalVersionPage(Page originalVersionPage) {
        this.originalVersionPage = originalVersionPage;
    }
}
