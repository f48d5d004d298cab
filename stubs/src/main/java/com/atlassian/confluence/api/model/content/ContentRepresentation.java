// Stand-in for the wiki server's body representations.
package com.atlassian.confluence.api.model.content;

public enum ContentRepresentation {
    STORAGE
}
