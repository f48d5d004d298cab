// Stand-in for the wiki server's anchor of a file comment.
package com.atlassian.confluence.plugins.files.api;

public interface CommentAnchor {
}
