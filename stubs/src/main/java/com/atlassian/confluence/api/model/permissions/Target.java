// Stand-in for the wiki server's operation target: the content an operation is checked on, given as built content
// or as its id.
package com.atlassian.confluence.api.model.permissions;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;

public record Target(ContentId contentId, TargetType type) {
    /** Content here is always a page. */
    public static Target forModelObject(Content content) {
        return new Target(content.getId(), TargetType.PAGE);
    }

    public static Target forContentId(ContentId contentId, TargetType type) {
        return new Target(contentId, type);
    }
}
