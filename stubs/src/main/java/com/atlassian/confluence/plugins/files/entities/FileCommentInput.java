// Stand-in for the wiki server's file comment input: parent (0 for a root comment), anchor, body, resolved flag.
package com.atlassian.confluence.plugins.files.entities;

import com.atlassian.confluence.plugins.files.api.CommentAnchor;

public class FileCommentInput {
    private final long parentId;
    private final CommentAnchor anchor;
    private final String commentBody;
    private final Boolean resolved;

    public FileCommentInput(long parentId, CommentAnchor anchor, String commentBody, Boolean resolved) {
        this.parentId = parentId;
        this.anchor = anchor;
        this.commentBody = commentBody;
        this.resolved = resolved;
    }

    public long getParentId() {
        return parentId;
    }

    public CommentAnchor getAnchor() {
        return anchor;
    }

    public String getCommentBody() {
        return commentBody;
    }

    public Boolean isResolved() {
        return resolved;
    }
}
