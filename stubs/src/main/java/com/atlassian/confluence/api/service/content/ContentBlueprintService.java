// Stand-in for the wiki server's blueprint content service; its REST client names it as its type.
package com.atlassian.confluence.api.service.content;

public interface ContentBlueprintService {
}
