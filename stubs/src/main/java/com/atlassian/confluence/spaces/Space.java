// Stand-in for the wiki server's space: a key and name, a description and a home page.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

/**
 * A JPA entity whose description row owns the one-to-one link; saving the space cascades to that
 * description.
 */
@Entity
public class Space {
    @Id
    @GeneratedValue
    private long id;
    private String key;
    private String name;
    @OneToOne(mappedBy = "space", cascade = CascadeType.ALL)
    private SpaceDescription description;
    @ManyToOne
    private Page homePage;

    public Space() {
    }

    public Space(String key) {
        this.key = key;
    }

    public long getId() {
        return id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(SpaceDescription description) {
        this.description = description;
    }

    public Page getHomePage() {
        return homePage;
    }

    public void setHomePage(Page homePage) {
        this.homePage = homePage;
    }
}
