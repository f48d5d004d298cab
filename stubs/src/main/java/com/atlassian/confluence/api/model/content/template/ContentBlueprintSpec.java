// Stand-in for the wiki server's blueprint spec: which blueprint, with what wizard context.
package com.atlassian.confluence.api.model.content.template;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class ContentBlueprintSpec {
    @JsonProperty
    private ContentBlueprintId blueprintId;
    @JsonProperty
    private Map<String, Object> context = new HashMap<>();

    private ContentBlueprintSpec() {
    }

    public ContentBlueprintSpec(ContentBlueprintId blueprintId, Map<String, Object> context) {
        this.blueprintId = blueprintId;
        this.context = new HashMap<>(context);
    }

    public ContentBlueprintId getBlueprintId() {
        return blueprintId;
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
