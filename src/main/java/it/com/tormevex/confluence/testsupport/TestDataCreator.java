package it.com.tormevex.confluence.testsupport;

import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;

/**
 * Creates the spaces and page hierarchies that the bulk-action suites work on.
 */
public class TestDataCreator {
    private final SpaceManager spaceManager;
    private final PageManager pageManager;

    TestDataCreator(SpaceManager spaceManager, PageManager pageManager) {
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
    }

    /** A space made by the creator, its home page carrying the given title and body. */
    public Space createSpace(String key, String name, String homePageTitle, String homePageBody, ConfluenceUser creator) {
        Space space = spaceManager.createSpace(key, name, null, creator);
        Page homePage = space.getHomePage();
        homePage.setTitle(homePageTitle);
        homePage.setBodyAsString(homePageBody);
        pageManager.saveContentEntity(homePage, DefaultSaveContext.DEFAULT);
        return space;
    }

    /** Hangs width pages under the parent and childCount pages under each of them; the creators take turns. */
    public void pageHierarchyGenerator(Space space, Page parent, int width, int childCount, List<ConfluenceUser> creators) {
        for (int i = 0; i < width; i++) {
            Page page = createPage(space, parent, "Page " + i, creators.get(i % creators.size()));
            for (int j = 0; j < childCount; j++) {
                createPage(space, page, "Page " + i + "." + j, creators.get(j % creators.size()));
            }
        }
    }

    private Page createPage(Space space, Page parent, String title, ConfluenceUser creator) {
        Page page = new Page();
        page.setTitle(title);
        page.setSpace(space);
        page.setCreator(creator);
        parent.addChild(page);
        pageManager.saveContentEntity(page, DefaultSaveContext.DEFAULT);
        return page;
    }
}
