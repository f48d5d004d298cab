// Stand-in for the wiki server's content types.
package com.atlassian.confluence.api.model.content;

public enum ContentType {
    PAGE
}
