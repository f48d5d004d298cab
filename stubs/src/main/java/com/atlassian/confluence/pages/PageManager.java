// Stand-in for the wiki server's page manager: saves pages and drafts, finds pages and their descendants.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.ArrayList;
import java.util.List;

import standin.wiki.container.TransactionalBean;

public class PageManager extends TransactionalBean {
    /**
     * Raises the page's version; a draft keeps the version of the page it was made from. The acting user becomes
     * last modifier if the context says so.
     */
    public void saveContentEntity(Page page, SaveContext context) {
        page.version++;
        if (page.getOriginalVersionPage() != null) {
            page.originalVersion = page.getOriginalVersionPage().getVersion();
        }
        if (context.isUpdateLastModifier()) {
            page.lastModifier = AuthenticatedUserThreadLocal.get();
        }
        session().saveOrUpdate(page);
    }

    public Page getPage(long id) {
        return session().get(Page.class, id);
    }

    public List<Page> getDescendants(Page page) {
        List<Page> descendants = new ArrayList<>();
        for (Page child : page.getChildren()) {
            descendants.add(child);
            descendants.addAll(getDescendants(child));
        }
        return descendants;
    }
}
