// Stand-in for the wiki server's blueprint id, serialised as its plain text.
package com.atlassian.confluence.api.model.content.template;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

public final class ContentBlueprintId {
    private final String id;

    @JsonCreator
    public ContentBlueprintId(String id) {
        this.id = id;
    }

    @JsonValue
    public String serialise() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentBlueprintId && ((ContentBlueprintId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
