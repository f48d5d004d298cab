// Stand-in for the wiki server's content id: a number, serialised as its decimal text.
package com.atlassian.confluence.api.model.content.id;

import com.atlassian.confluence.api.model.content.ContentType;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

public final class ContentId {
    private final long id;

    private ContentId(long id) {
        this.id = id;
    }

    /** The type does not take part in the id: ids are unique over all content. */
    public static ContentId of(ContentType type, long id) {
        return new ContentId(id);
    }

    @JsonCreator
    public static ContentId valueOf(String serialised) {
        return new ContentId(Long.parseLong(serialised));
    }

    public long asLong() {
        return id;
    }

    @JsonValue
    public String serialise() {
        return Long.toString(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentId && ((ContentId) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
