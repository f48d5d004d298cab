/*
 * Runs browser-driven acceptance tests of the create dialog against Confluence. The tests create a
 * blank page from the dashboard and from a test page and its sidebar, create a blog post, and
 * start creation from the dialog's search. Fixtures supply one user who holds view, page-edit and
 * blog-edit permission in one space, and that space holds one page. The runner injects the product
 * and the page binder into static fields. Most tests log in through loginAndOpenCreateDialog,
 * choose a space and a content type, submit, and then check the new editor or the saved page.
 */
package it.com.tormevex.confluence.plugins.createcontent.cloud;

import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.ResetFixtures;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.PageFixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.header.Breadcrumbs;
import com.atlassian.confluence.webdriver.pageobjects.component.sidebar.ConfluenceSidebar;
import com.atlassian.confluence.webdriver.pageobjects.page.DashboardPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreateBlog;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.test.categories.OnDemandAcceptanceTest;
import com.atlassian.webdriver.testing.annotation.TestedProductClass;
import com.google.inject.Inject;

import org.hamcrest.CoreMatchers;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;

import static com.atlassian.confluence.test.api.model.person.UserWithDetails.ADMIN;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@TestedProductClass(ConfluenceTestedProduct.class)
@RunWith(ConfluenceStatelessTestRunner.class)
public class CreateContentCloudTests {
    /**
     * These full module keys are passed to selectContentType and hasTemplateItem to pick out
     * entries in the dialog.
     */
    private static final String BLANK_PAGE = "com.atlassian.confluence.plugins.confluence-create-content-plugin:create-blank-page";
    private static final String BLOG_POST =  "com.atlassian.confluence.plugins.confluence-create-content-plugin:create-blog-post";
    @Fixture
    static UserFixture user = UserFixture.userFixture().build();
    /**
     * The fixture user gets only view, page-edit and blog-edit rights here, which covers creating
     * both content types in this space.
     */
    @Fixture
    static SpaceFixture space = SpaceFixture.spaceFixture()
            .permission(user, SpacePermission.VIEW, SpacePermission.PAGE_EDIT, SpacePermission.BLOG_EDIT)
            .build();
    /**
     * Shared across tests. createBlankPageFromTestPage adds a child page under it, and that test
     * is marked to reset this fixture.
     */
    @Fixture
    static PageFixture page = PageFixture.pageFixture().author(user).space(space).title("Blueprint test page").build();

    @Inject
    static ConfluenceTestedProduct product;
    @Inject
    static PageBinder pageBinder;

    @Test
    @Category(OnDemandAcceptanceTest.class)
    public void createBlankPageFromDashboard() {

        final BlueprintDialog createDialog = loginAndOpenCreateDialog(user.get());
        // Opened from the dashboard, the dialog is expected to show no parent field, both before a
        // space is chosen and after the blank page type is selected.
        assertThat(createDialog.isParentVisible(), is(false));

        createDialog.openSpaceSelect().selectSpace(space.get());
        createDialog.selectContentType(BLANK_PAGE);
        assertThat(createDialog.isParentVisible(), CoreMatchers.is(false));
        CreatePage editor = createDialog.submitForCreatePageEditor();

        assertThat(editor.getTitle(), is(""));
        assertThat(editor.getEditor().getContent().getTimedHtml().byDefaultTimeout(), is(""));

        editor.setTitle("createBlankPageFromDashboard");

        ViewPage viewPage = editor.save();
        final Breadcrumbs breadcrumbs = viewPage.getBreadcrumbs();
        //Two breadcrumbs:  (1) Space, (2) Space home page
        assertEquals("Should be 2 breadcrumbs for Space and Space Home Page", 2, breadcrumbs.getBreadcrumbCount());
        // With no parent chosen, the new page is expected under the space home page, so the
        // parent-page-id metadata is compared with the home page id.
        assertEquals(space.get().getHomepageRef().get().getId().asLong(), viewPage.getMetadataLong("parent-page-id"));
    }

    @Test
    @Category(OnDemandAcceptanceTest.class)
    public void createPageFromSearchResults() throws Exception {

        final BlueprintDialog createDialog = loginAndOpenCreateDialog(user.get());
        // The search text is entered only after the blueprint list has loaded.
        createDialog.waitForBlueprints();
        createDialog.openSpaceSelect().selectSpace(space.get());
        // Submitting a search for "blog" is expected to start creation directly, so the dialog
        // closing is the sign that creation was triggered.
        createDialog.addSearchText("blog");
        // Wait for the submit button to become enabled
        Poller.waitUntilTrue(createDialog.getSubmitButton().timed().isEnabled());
        createDialog.submitSearch();
        assertFalse("Create should have been triggered.", createDialog.isVisible());

        // submitSearch returns no editor, so the blog editor page object is bound from whatever
        // page the browser now shows.
        final CreateBlog editor = pageBinder.bind(CreateBlog.class);
        assertThat(editor.getTitle(), is(""));
        assertThat(editor.getEditor().getContent().getTimedHtml().byDefaultTimeout(), is(""));
    }

    @Test
    @Category(OnDemandAcceptanceTest.class)
    @ResetFixtures("page")
    public void createBlankPageFromTestPage() throws Exception {

        // The admin adds the Pages link to the sidebar of the test page's space. The test then
        // logs out and carries on as the fixture user, who holds only the fixture's space
        // permissions.
        product.loginAndView(ADMIN, page.get());
        ViewPage testPageView = pageBinder.bind(ViewPage.class);

        //Add Page link to sidebar nav
        ConfluenceSidebar sidebar = testPageView.getSidebar();
        sidebar.enterConfigureMode();
        Poller.waitUntilTrue(sidebar.isNavLinksSectionVisible());
        sidebar.clickPagesNavOption();
        sidebar.clickDone();

        product.logOut();

        product.loginAndView(user.get(), page.get());
        testPageView = pageBinder.bind(ViewPage.class);
        BlueprintDialog createDialog = testPageView.getHeader().openBlueprintDialog();
        createDialog.selectContentType(BLANK_PAGE);
        // Opened from the header while a page is being viewed, the dialog shows a parent field and
        // still offers the blog post item.
        assertThat(createDialog.isParentVisible(), is(true));
        assertThat(createDialog.hasTemplateItem(BLOG_POST), is(true));
        createDialog.clickCancel();

        //Create a child page from the sidebar

        createDialog = testPageView.getSidebar().clickCreateChildPage();
        // Opened through the sidebar's create-child action, the dialog fixes the parent to the
        // viewed page and leaves out the blog post item.
        assertThat(createDialog.isParentVisible(), is(true));
        assertThat(createDialog.getParentTitle(), is(page.get().getTitle()));
        assertThat(createDialog.hasTemplateItem(BLOG_POST), is(false));

        CreatePage editor = createDialog.submitForCreatePageEditor();

        editor.setTitle("createBlankPageFromTestPage");
        ViewPage viewPage = editor.save();
        // The saved page's parent-page-id must equal the fixture page's id, which shows it was
        // created as a child of that page.
        assertEquals(page.get().getId().asLong(), viewPage.getMetadataLong("parent-page-id"));
    }

    @Test
    @Category(OnDemandAcceptanceTest.class)
    public void createBlogPost() throws Exception {

        final BlueprintDialog createDialog = loginAndOpenCreateDialog(user.get());
        createDialog.openSpaceSelect().selectSpace(space.get());
        createDialog.selectContentType(BLOG_POST);
        assertThat(createDialog.isParentVisible(), CoreMatchers.is(false));
        // Unlike the blank page tests, this test never saves the blog post; it only checks that
        // the new editor is empty.
        CreateBlog editor = createDialog.submitForCreateBlogEditor();

        assertThat(editor.getTitle(), is(""));
        assertThat(editor.getEditor().getContent().getTimedHtml().byDefaultTimeout(), is(""));

    }

    /**
     * Logs in and lands on the dashboard, then opens the create dialog from the dashboard header.
     */
    private BlueprintDialog loginAndOpenCreateDialog(final UserWithDetails user) {
        final DashboardPage dashboardPage = product.login(user, DashboardPage.class);
        return dashboardPage.getHeader().openBlueprintDialog();
    }

}
