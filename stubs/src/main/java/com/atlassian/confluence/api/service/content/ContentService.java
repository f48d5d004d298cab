// Stand-in for the wiki server's content service: find content by id, space and title; update it.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;

public interface ContentService {
    ContentFinder find(Expansion... expansions);

    /** Stores the content as its next version (the content carries that version). */
    Content update(Content content);

    /** Criteria add up; fetchOrNull gives the first match or null. */
    interface ContentFinder {
        ContentFinder withId(ContentId id);

        ContentFinder withSpace(Space... spaces);

        ContentFinder withTitle(String title);

        Content fetchOrNull();
    }
}
