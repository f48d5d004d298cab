// Stand-in for the wiki server's internal page manager: the page manager plus the removal of stale shared drafts.
package com.atlassian.confluence.dmz.pages;

import com.atlassian.confluence.dmz.relations.RelationManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class PageManagerInternal extends PageManager {
    @Autowired
    private RelationManager relationManager;

    /**
     * Removes, with their relations, the drafts whose page was saved after them, and says how many went. The
     * cleanup commits in a transaction of its own.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int removeStaleSharedDrafts() {
        List<Page> drafts = session().createQuery("from Page d where d.contentStatus = 'draft'"
                + " and d.originalVersionPage.version > d.originalVersion", Page.class).list();
        relationManager.removeAllRelations(drafts);
        drafts.forEach(session()::delete);
        return drafts.size();
    }
}
