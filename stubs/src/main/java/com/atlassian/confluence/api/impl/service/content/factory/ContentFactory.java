// Stand-in for the wiki server's content factory: the API content of a page, with its space when "space" or
// "container" (a page's container is its space) is expanded.
package com.atlassian.confluence.api.impl.service.content.factory;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.Expansions;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.pages.Page;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ContentFactory {
    public Content buildFrom(Page page, Expansions expansions) {
        Content.Builder content = Content.builder(ContentType.PAGE).id(ContentId.of(ContentType.PAGE, page.getId()))
                .title(page.getTitle()).version(new Version(page.getVersion()));
        if (Arrays.stream(expansions.toArray()).map(Expansion::getPropertyName)
                .anyMatch(name -> List.of("space", "container").contains(name))) {
            content.space(new com.atlassian.confluence.api.model.content.Space(page.getSpace().getKey(),
                    page.getSpace().getName(), null));
        }
        return content.build();
    }
}
