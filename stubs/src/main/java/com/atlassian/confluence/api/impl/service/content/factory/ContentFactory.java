// Stand-in for the wiki server's content factory: the API content of a page (its callers read only the id).
package com.atlassian.confluence.api.impl.service.content.factory;

import com.atlassian.confluence.api.model.Expansions;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.pages.Page;

import org.springframework.stereotype.Component;

@Component
public class ContentFactory {
    public Content buildFrom(Page page, Expansions expansions) {
        return Content.builder(ContentType.PAGE).id(ContentId.of(ContentType.PAGE, page.getId())).build();
    }
}
