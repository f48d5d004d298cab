// Stand-in for the wiki server's space description: a body that belongs to one space.
package com.atlassian.confluence.spaces;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToOne;

@Entity
public class SpaceDescription {
    @Id
    @GeneratedValue
    private long id;
    @OneToOne
    private Space space;
    @Lob
    private String bodyAsString;

    protected SpaceDescription() {
    }

    public SpaceDescription(Space space) {
        this.space = space;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString;
    }
}
