// Stand-in for the wiki server's pin anchor of a file comment: a point on a page of the file.
package com.atlassian.confluence.plugins.files.api;

public class CommentAnchorPin implements CommentAnchor {
    private final int page;
    private final double x;
    private final double y;

    public CommentAnchorPin(int page, double x, double y) {
        this.page = page;
        this.x = x;
        this.y = y;
    }

    public int getPage() {
        return page;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
