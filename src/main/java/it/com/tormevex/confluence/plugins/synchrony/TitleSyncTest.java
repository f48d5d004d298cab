/*
 * Browser-driven tests that check how a page title set in the Confluence editor survives saving,
 * an external REST update, drafts, blueprint creation and a switch of editing mode. Static
 * fixtures supply one user, a space where that user has regular permissions and one page in it;
 * setUp opens a REST content session as that user before each test. Each test drives page objects
 * in the same way: set a title, poll until the title field shows it, wait for the status
 * indicator, then save, cancel or reopen the editor and assert which title is shown.
 */
package it.com.tormevex.confluence.plugins.synchrony;

import com.atlassian.confluence.api.model.Expansions;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.PageFixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.test.stateless.rules.VisitNoopAndCancelAlertsRule;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.dialog.DecisionDialog;
import com.atlassian.confluence.webdriver.pageobjects.page.DashboardPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.EditContentPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.EditorPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.confluence.webdriver.pageobjects.page.user.DraftsPage;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;

import javax.inject.Inject;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.openqa.selenium.JavascriptExecutor;

import static com.atlassian.confluence.api.model.content.ContentType.PAGE;
import static com.atlassian.confluence.test.stateless.fixtures.PageFixture.pageFixture;
import static com.atlassian.confluence.test.stateless.fixtures.SpaceFixture.spaceFixture;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.junit.Assert.assertThat;

/**
 * Methods run in ascending name order, so testChangeTitleOnBluePrint runs first and
 * testChangeTitleOnUnpublishedDraftWithRecentlyWorkedOnDraftsFeature runs last. The page fixture
 * is static, so a later test may start from a title saved by an earlier one. Each test therefore
 * sets the title it later asserts instead of relying on the fixture's initial title.
 */
@RunWith(ConfluenceStatelessTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleSyncTest extends AbstractSynchronyTest {

    /**
     * Four distinct titles let each assertion tell which title survived. TITLE_ONE and TITLE_TWO
     * are used on the fixture page, while TITLE_THREE and TITLE_FOUR are used on newly created
     * content.
     */
    private static final String TITLE_ONE = "The Contrabulous Fabtraption of Professor Horatio Hufnagel";
    private static final String TITLE_TWO = "Good-Time Slim, Uncle Doobie, and the Great 'Frisco Freak-Out'";
    private static final String TITLE_THREE = "Lead Paint: Delicious But Deadly";
    private static final String TITLE_FOUR = "Two Minus Three Equals Negative Fun";

    /**
     * Static injected fields are shared by every test in the class.
     */
    @Inject
    private static ConfluenceTestedProduct product;
    @Inject
    private static JavascriptExecutor executor;
    @Fixture
    private static UserFixture user = userFixture().build();
    @Fixture
    private static SpaceFixture space = spaceFixture().permission(user, SpacePermission.REGULAR_PERMISSIONS).build();
    @Fixture
    private static PageFixture page = pageFixture().author(user).space(space).title("page").build();

    @Rule
    public VisitNoopAndCancelAlertsRule visitNoopAndCancelAlertsRule = new VisitNoopAndCancelAlertsRule();

    /**
     * Reassigned before each test, and used only by testChangeTitleOnExternalChange to read and
     * update the page outside the browser.
     */
    private ContentService contentService;

    @Before
    public void setUp() throws Exception {
        // The session acts as the fixture user, so the REST update is made by the same user who
        // edits in the browser.
        contentService = restClient.createSession(user.get()).contentService();
    }

    @Test
    public void testChangeTitleOnExternalChange() {
        EditContentPage editContentPage = product.loginAndEdit(user.get(), page.get());
        editContentPage.setTitle(TITLE_ONE);

        // setTitle is followed by a poll until the field shows TITLE_ONE, so the save only happens
        // once the typed title is in place.
        Poller.waitUntil(editContentPage.getTimedTitle(), is(TITLE_ONE));

        editContentPage.waitForStatusIndicator();
        ViewPage viewPage = editContentPage.save();
        assertThat(viewPage.getTitle(), is(TITLE_ONE));

        // The version is expanded because the update below has to carry the next version number,
        // which is built from the current one.
        final Content result = contentService.find(Expansions.of("version").toArray())
                .withId(page.get().getId())
                .fetchOrNull();
        assertThat(result, notNullValue());
        // The next builder advances the current version, for example from 2 to 3. Only the id,
        // version and title are set, so the update's one change is the title.
        final Content nextVersion = Content.builder(PAGE)
                .id(ContentId.of(PAGE, viewPage.getPageId()))
                .version(result.getVersion().nextBuilder().build())
                .title(TITLE_TWO)
                .build();
        contentService.update(nextVersion);

        // The editor is reopened after the REST update, and its title must converge to TITLE_TWO
        // rather than the TITLE_ONE saved from the browser.
        editContentPage = viewPage.edit();
        Poller.waitUntil(editContentPage.getTimedTitle(), is(TITLE_TWO));
    }

    @Test
    public void testChangeTitleOnPublish() {
        EditContentPage editContentPage = product.loginAndEdit(user.get(), page.get());
        editContentPage.setTitle(TITLE_ONE);

        Poller.waitUntil(editContentPage.getTimedTitle(), is(TITLE_ONE));

        editContentPage.waitForStatusIndicator();
        ViewPage viewPage = editContentPage.save();
        assertThat(viewPage.getTitle(), is(TITLE_ONE));

        // After a save, reopening the editor must show the published title; it is read once here
        // instead of being polled.
        editContentPage = viewPage.edit();
        assertThat(editContentPage.getTitle(), is(TITLE_ONE));
    }

    /**
     * Saves TITLE_ONE, then renames the page to TITLE_TWO, types body text and cancels. The
     * published view must keep TITLE_ONE, while reopening the editor must restore the draft title
     * TITLE_TWO.
     */
    @Ignore("https://wiki.example/wiki/display/CONFSERVER/2018/06/15/Flakiest+tests+disabled")
    @Test
    public void testChangeTitleOnDraft() {
        EditContentPage editContentPage = product.loginAndEdit(user.get(), page.get());
        editContentPage.setTitle(TITLE_ONE);

        Poller.waitUntil(editContentPage.getTimedTitle(), is(TITLE_ONE));

        editContentPage.waitForStatusIndicator();
        ViewPage viewPage = editContentPage.save();
        assertThat(viewPage.getTitle(), is(TITLE_ONE));

        editContentPage = viewPage.edit();
        editContentPage.setTitle(TITLE_TWO);

        Poller.waitUntil(editContentPage.getTimedTitle(), is(TITLE_TWO));

        editContentPage.waitForStatusIndicator();

        // make meaningful changes
        editContentPage.getEditor().getContent().focus();
        editContentPage.getEditor().getContent().type("abc");

        editContentPage.cancel();

        // The view is loaded again by page id instead of reusing the old page object, so the title
        // comes from a fresh load after cancel.
        viewPage = product.viewPage(String.valueOf(viewPage.getPageId()));
        assertThat(viewPage.getTitle(), is(TITLE_ONE));

        editContentPage = viewPage.edit();
        assertThat(editContentPage.getTitle(), is(TITLE_TWO));
    }

    @Test
    public void testChangeTitleOnUnpublishedDraftWithRecentlyWorkedOnDraftsFeature() {
        // A new page is created in the fixture space and never published, so later steps can reach
        // it only through the drafts list.
        product.gotoHomePage();
        CreatePage createPage = product.loginAndCreatePage(user.get(), space.get());
        createPage.setTitle(TITLE_THREE);

        Poller.waitUntil(createPage.getTimedTitle(), is(TITLE_THREE));

        createPage.waitForStatusIndicator();

        createPage.getEditor().getContent().focus();
        createPage.getEditor().getContent().type("abc");

        // Cancel lands on the dashboard, and the unpublished draft is then looked up by its title
        // on the drafts page.
        createPage.cancel(DashboardPage.class);

        DraftsPage draftsPage = product.visit(DraftsPage.class);
        EditorPage editorPage = draftsPage.resumeDraftForContent(TITLE_THREE);
        assertThat(editorPage.getTitle(), is(TITLE_THREE));
        editorPage.setTitle(TITLE_FOUR);

        Poller.waitUntil(editorPage.getTimedTitle(), is(TITLE_FOUR));

        editorPage.waitForStatusIndicator();

        // Make meaningful changes
        editorPage.getEditor().getContent().focus();
        editorPage.getEditor().getContent().type("123");

        // The test waits on the status indicator again after typing, and only then cancels.
        editorPage.waitForStatusIndicator();
        editorPage.cancel(DashboardPage.class);

        draftsPage = product.visit(DraftsPage.class);
        // Resuming by TITLE_FOUR finds the draft only if the drafts list shows the renamed title.
        editorPage = draftsPage.resumeDraftForContent(TITLE_FOUR);
        assertThat(editorPage.getTitle(), is(TITLE_FOUR));
    }

    @Test
    public void testChangeTitleOnBluePrint() {
        DashboardPage dashboardPage = product.login(user.get(), DashboardPage.class);
        // Remove any onboarding dialogs that might be present
        executor.executeScript("AJS.$('.skip-onboarding').click();");
        executor.executeScript("AJS.$('.aui-blanket').remove();");
        Poller.waitUntilTrue("onbloarding dialog or aui-blanket is not removed properly",
                Conditions.forSupplier(() -> (Boolean) executor.executeScript(
                        "return AJS.$('.skip-onboarding').length === 0 && AJS.$('.aui-blanket').length === 0;")));

        BlueprintDialog blueprintDialog = dashboardPage.getHeader().openBlueprintDialog();
        blueprintDialog.openSpaceSelect().pickSpace(space.get());
        // The decisions blueprint is picked by its item key. Submitting opens the decision dialog,
        // and the title entered there becomes the new page's initial title.
        blueprintDialog.selectContentType("com.atlassian.confluence.plugins.confluence-business-blueprints:decisions-blueprint-item");
        DecisionDialog decisionDialog = blueprintDialog.submit(DecisionDialog.class);
        decisionDialog.waitUntilVisible();
        decisionDialog.setPageTitle(TITLE_THREE);
        CreatePage createPage = decisionDialog.submit();
        // The blueprint title must reach the editor before it is replaced by TITLE_FOUR and saved
        // together with body text.
        assertThat(createPage.getTitle(), is(TITLE_THREE));
        createPage.setTitle(TITLE_FOUR);

        Poller.waitUntil(createPage.getTimedTitle(), is(TITLE_FOUR));

        createPage.waitForStatusIndicator();

        createPage.getEditor().getContent().focus();
        createPage.getEditor().getContent().type("asd");

        ViewPage viewPage = createPage.save();
        assertThat(viewPage.getTitle(), is(TITLE_FOUR));
    }

    /**
     * Saves TITLE_ONE, switches to limited mode, renames the page to TITLE_TWO and cancels, then
     * switches back to collaborative editing. The view must keep TITLE_ONE, while the editor must
     * show TITLE_TWO.
     */
    @Ignore("CONFDEV-44603")
    @Test
    public void testChangeTitleOnReconciliation() {
        EditContentPage editContentPage = product.loginAndEdit(user.get(), page.get());
        editContentPage.setTitle(TITLE_ONE);

        Poller.waitUntil(editContentPage.getTimedTitle(), is(TITLE_ONE));

        editContentPage.waitForStatusIndicator();
        ViewPage viewPage = editContentPage.save();
        assertThat(viewPage.getTitle(), is(TITLE_ONE));

        enableLimitedMode();

        // The page is reloaded by the fixture's numeric id after the mode switch.
        viewPage = product.viewPage(String.valueOf(page.get().getId().asLong()));
        editContentPage = viewPage.edit();
        editContentPage.setTitle(TITLE_TWO);

        Poller.waitUntil(editContentPage.getTimedTitle(), is(TITLE_TWO));

        editContentPage.waitForStatusIndicator();

        editContentPage.getEditor().getContent().focus();
        editContentPage.getEditor().getContent().type("pickle matrix");

        viewPage = editContentPage.cancel();
        assertThat(viewPage.getTitle(), is(TITLE_ONE));

        enableCollaborativeEditing();

        // The page is reloaded again after collaborative editing is re-enabled, so the editor
        // title is read from the new mode.
        viewPage = product.viewPage(String.valueOf(page.get().getId().asLong()));
        editContentPage = viewPage.edit();
        assertThat(editContentPage.getTitle(), is(TITLE_TWO));
    }

}
