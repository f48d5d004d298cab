// Stand-in for the wiki server's space blueprint, as its REST resources send it.
package com.atlassian.confluence.plugins.createcontent.impl;

import java.util.UUID;

public class SpaceBlueprint {
    public UUID id;
    public String moduleCompleteKey;
    public String name;

    public UUID getId() {
        return id;
    }
}
