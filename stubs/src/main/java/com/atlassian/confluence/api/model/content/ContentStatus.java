// Stand-in for the wiki server's content statuses.
package com.atlassian.confluence.api.model.content;

public enum ContentStatus {
    CURRENT, DRAFT
}
