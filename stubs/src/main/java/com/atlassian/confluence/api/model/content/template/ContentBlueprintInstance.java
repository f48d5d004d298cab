// Stand-in for the wiki server's blueprint instance: content made from a blueprint spec.
package com.atlassian.confluence.api.model.content.template;

import com.atlassian.confluence.api.model.content.Content;

import org.codehaus.jackson.annotate.JsonProperty;

public class ContentBlueprintInstance {
    @JsonProperty
    private Content content;
    @JsonProperty
    private ContentBlueprintSpec contentBlueprintSpec;

    private ContentBlueprintInstance() {
    }

    public ContentBlueprintInstance(Content content, ContentBlueprintSpec contentBlueprintSpec) {
        this.content = content;
        this.contentBlueprintSpec = contentBlueprintSpec;
    }

    public Content getContent() {
        return content;
    }

    public ContentBlueprintSpec getContentBlueprintSpec() {
        return contentBlueprintSpec;
    }
}
