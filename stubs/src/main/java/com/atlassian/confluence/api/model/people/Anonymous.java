// Stand-in for the wiki server's anonymous person.
package com.atlassian.confluence.api.model.people;

public class Anonymous extends Person {
    /** The profile picture is not kept. */
    public Anonymous(Object profilePicture, String displayName) {
        super(displayName);
    }
}
