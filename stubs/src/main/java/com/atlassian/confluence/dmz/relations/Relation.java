// Stand-in for the wiki server's stored relation: a named link from a user or content to a user or content.
package com.atlassian.confluence.dmz.relations;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Relation {
    @Id
    private String id;
    private String source;
    private String name;
    private String target;

    protected Relation() {
    }

    Relation(String source, String name, String target) {
        this.id = source + " " + name + " " + target;
        this.source = source;
        this.name = name;
        this.target = target;
    }

    String getId() {
        return id;
    }
}
