// Stand-in for the wiki server's space manager: saves spaces, creates them with a description and a home page,
// and removes them with their pages and permissions.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;

import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import standin.wiki.container.TransactionalBean;

/**
 * Creates and removes spaces through the session; the page manager saves the new home page.
 */
@Component
public class SpaceManager extends TransactionalBean {
    @Autowired
    private PageManager pageManager;

    public void saveSpace(Space space) {
        session().saveOrUpdate(space);
    }

    public Space createSpace(String key, String name, String description, ConfluenceUser creator) {
        Space space = new Space(key);
        space.setName(name);
        SpaceDescription spaceDescription = new SpaceDescription(space);
        spaceDescription.setBodyAsString(description);
        space.setDescription(spaceDescription);
        saveSpace(space);
        Page homePage = new Page();
        homePage.setTitle(name + " Home");
        homePage.setSpace(space);
        homePage.setCreator(creator);
        pageManager.saveContentEntity(homePage, DefaultSaveContext.DEFAULT);
        space.setHomePage(homePage);
        return space;
    }

    public void removeSpace(Space space) {
        Session session = session();
        // Loaded and deleted one by one so Hibernate also removes their element collection rows.
        session.createQuery("from ContentPermissionSet s where s.owner.space = :space", ContentPermissionSet.class)
                .setParameter("space", space).list().forEach(session::delete);
        // Links into pages are cleared first so that references among the rows do not block the
        // bulk deletes below.
        session.createQuery("update Space set homePage = null where id = :id").setParameter("id", space.getId())
                .executeUpdate();
        session.createQuery("update Page set parent = null, originalVersionPage = null where space = :space")
                .setParameter("space", space).executeUpdate();
        for (String entity : List.of("Page", "SpacePermission", "SpaceDescription")) {
            session.createQuery("delete from " + entity + " where space = :space").setParameter("space", space)
                    .executeUpdate();
        }
        session.createQuery("delete from Space where id = :id").setParameter("id", space.getId()).executeUpdate();
    }
}
