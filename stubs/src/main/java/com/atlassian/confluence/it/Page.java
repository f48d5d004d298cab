// Stand-in for the wiki server's test page model: a titled page in a space, with the id the server gives it.
package com.atlassian.confluence.it;

import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.id.ContentId;

public class Page {
    private final Space space;
    private final String title;
    private long id;

    public Page(Space space, String title) {
        this.space = space;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ContentId getContentId() {
        return ContentId.of(ContentType.PAGE, id);
    }

    public Space getSpace() {
        return space;
    }

    public String getTitle() {
        return title;
    }
}
