// Stand-in for the wiki server's content model (pages and their drafts), built with a builder.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class Content {
    @JsonProperty
    private ContentType type;
    @JsonProperty
    private ContentId id;
    @JsonProperty
    private ContentStatus status;
    @JsonProperty
    private String title;
    @JsonProperty
    private Space space;
    @JsonProperty
    private Version version;
    /**
     * Bodies are kept as plain strings per representation here, whereas the real model keeps a
     * ContentBody object for each representation.
     */
    @JsonProperty
    private Map<ContentRepresentation, String> body = new EnumMap<>(ContentRepresentation.class);
    /** From the root down to the parent. */
    @JsonProperty
    private List<Content> ancestors = new ArrayList<>();

    private Content() {
    }

    private Content(Content c) {
        type = c.type;
        id = c.id;
        status = c.status;
        title = c.title;
        space = c.space;
        version = c.version;
        body.putAll(c.body);
        ancestors.addAll(c.ancestors);
    }

    public static Builder builder(ContentType type) {
        Content c = new Content();
        c.type = type;
        c.status = ContentStatus.CURRENT;
        return new Builder(c);
    }

    public static Builder builder(Content content) {
        return new Builder(new Content(content));
    }

    public ContentId getId() {
        return id;
    }

    public ContentStatus getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public Space getSpace() {
        return space;
    }

    public Version getVersion() {
        return version;
    }

    public String getBody(ContentRepresentation representation) {
        return body.get(representation);
    }

    /** The id of the last ancestor, or null for a top-level page (or ancestors not expanded). */
    @JsonIgnore
    public ContentId getParentId() {
        return ancestors.isEmpty() ? null : ancestors.get(ancestors.size() - 1).id;
    }

    public static class Builder {
        private final Content content;

        private Builder(Content content) {
            this.content = content;
        }

        public Builder id(ContentId id) {
            content.id = id;
            return this;
        }

        public Builder status(ContentStatus status) {
            content.status = status;
            return this;
        }

        public Builder title(String title) {
            content.title = title;
            return this;
        }

        public Builder space(Space space) {
            content.space = space;
            return this;
        }

        public Builder version(Version version) {
            content.version = version;
            return this;
        }

        public Builder body(String value, ContentRepresentation representation) {
            content.body.put(representation, value);
            return this;
        }

        public Builder ancestors(List<Content> ancestors) {
            content.ancestors = new ArrayList<>(ancestors);
            return this;
        }

        public Content build() {
            return new Content(content);
        }
    }
}
