/*
 * Runs browser-level integration tests of real-time collaborative editing. Two users, each in
 * their own browser session (productWithChrome and productWithFirefox), open the same seeded page
 * in the editor before every test. Each test then checks that content, titles, layout, editor
 * metadata or changes made through REST reach the other editor. Static fixtures create the users,
 * a space granting both regular permissions, and the page. loginAndEdit fills chromeEditPage and
 * firefoxEditPage, which the tests share and may replace when they reopen an editor; every test
 * calls waitUntilBothEditorsAreReady first and then uses Poller waits, because updates arrive
 * asynchronously.
 */
package it.com.tormevex.confluence.plugins.synchrony;

import com.atlassian.confluence.api.model.Expansions;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.ResetFixtures;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.PageFixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.test.stateless.rules.VisitNoopAndCancelAlertsRule;
import com.atlassian.confluence.webdriver.pageobjects.component.editor.PageLayout2Toolbar;
import com.atlassian.confluence.webdriver.pageobjects.component.editor.SynchronyOverlay;
import com.atlassian.confluence.webdriver.pageobjects.page.content.EditorPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.elements.query.Poller;

import java.util.Arrays;

import org.hamcrest.Matcher;
import org.junit.Assert;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

import static java.lang.Thread.sleep;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.Matchers.equalToIgnoringCase;
import static org.hamcrest.Matchers.isEmptyOrNullString;
import static org.hamcrest.Matchers.notNullValue;
import static org.junit.Assert.assertThat;

@RunWith(ConfluenceStatelessTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SynchronyIntegrationTest extends AbstractSynchronyMultiBrowserTest {

    /**
     * Seeded body text of the page fixture. Tests check for it with containsString, because the
     * editor HTML wraps it in markup.
     */
    private static final String TEST_PAGE_CONTENT = "Test content";
    /**
     * Seeded title. The title-sync test expects both editors to show it exactly before it changes
     * anything.
     */
    private static final String TEST_PAGE_TITLE = "A SUPER PAGE TITLE";

    /**
     * Author of the page; it is also the account used for the REST sessions that make external
     * changes.
     */
    @Fixture
    private static UserFixture chromeUser = UserFixture.userFixture().build();

    @Fixture
    private static UserFixture firefoxUser = UserFixture.userFixture().build();

    /**
     * Both users get regular permissions here so that each can open the page in the editor and
     * join the same session.
     */
    @Fixture
    private static SpaceFixture space = SpaceFixture.spaceFixture()
            .permission(chromeUser, SpacePermission.REGULAR_PERMISSIONS)
            .permission(firefoxUser, SpacePermission.REGULAR_PERMISSIONS)
            .build();

    @Fixture
    private static PageFixture page = PageFixture.pageFixture()
            .author(chromeUser)
            .space(space)
            .title(TEST_PAGE_TITLE)
            .content(TEST_PAGE_CONTENT)
            .build();

    /**
     * Replaced by tests that leave and re-enter the editor, so later waits act on the new editor
     * rather than the closed one.
     */
    private EditorPage chromeEditPage;
    private EditorPage firefoxEditPage;

    /**
     * The rule is given both inherited products so that it acts on each browser session, not only
     * one.
     */
    @Rule
    public VisitNoopAndCancelAlertsRule visitNoopAndCancelAlertsRule =
            new VisitNoopAndCancelAlertsRule(
                    Arrays.asList(productWithChrome, productWithFirefox)
            );

    @Before
    public void loginAndEdit() throws Exception {
        // Opens the chromeUser editor first and the firefoxUser editor second. Readiness is not
        // awaited here; each test does that through waitUntilBothEditorsAreReady.
        chromeEditPage = productWithChrome.loginAndEdit(chromeUser.get(), page.get());
        firefoxEditPage = productWithFirefox.loginAndEdit(firefoxUser.get(), page.get());
    }

    @Test
    @ResetFixtures("page")
    public void testCollaborativeMetaDataSet() throws Exception {
        waitUntilBothEditorsAreReady();

        // Each key must be non-empty in both editors; checkMetaSet fails on the first one that is
        // missing in either browser.
        checkMetaSet("shared-drafts");
        checkMetaSet("collaborative-content");
        checkMetaSet("synchrony-base-url");
        checkMetaSet("synchrony-app-id");
    }

    private void checkMetaSet(String key) {
        // isEmptyOrNullString covers both an absent meta value and an empty one.
        Assert.assertThat(chromeEditPage.getMetadata(key), not(isEmptyOrNullString()));
        Assert.assertThat(firefoxEditPage.getMetadata(key), not(isEmptyOrNullString()));
    }

    @Test
    @ResetFixtures("page")
    public void testCollaborativeDarkFeatureEnabled() {
        waitUntilBothEditorsAreReady();

        // Requires the literal string "true" in both browsers; a value such as "TRUE" would fail
        // because is() uses equals.
        assertThat(chromeEditPage.getMetadata("collaborative-content"), is("true"));
        assertThat(firefoxEditPage.getMetadata("collaborative-content"), is("true"));
    }

    @Test
    @ResetFixtures("page")
    public void testMoreAvatarIDialogWhenMultiUsersConnected() {
        // Remembered so the finally block can close every window this test opens and return the
        // driver to the original one.
        final String chromeWindowHandle = productWithChrome.getTester().getDriver().getWindowHandle();
        try{
            // The readiness wait sits inside the try block, so the cleanup also runs when it
            // fails.
            waitUntilBothEditorsAreReady();

            // Each window.open loads the current editor URL again. This adds five more editor
            // windows for chromeUser, so the firefox overlay has enough participants to show its
            // presence button.
            for(int i = 0; i < 5 ; i++){
                ((JavascriptExecutor)productWithChrome.getTester().getDriver()).executeScript("window.open(window.location.href);");
            }
            // The overlay is bound in the firefox session, so the avatars it shows come from the
            // other browser's windows.
            SynchronyOverlay overlay = productWithFirefox.getPageBinder().bind(SynchronyOverlay.class);
            overlay.waitUntilAvatarListVisible(10000);
            overlay.waitUntilPresenceButtonVisible(60000);
            try {
                // Short pause before the click. An interrupt is only printed and the test goes on
                // to the click.
                sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            overlay.clickPresenceButton();
            // Passes once the dialog listing the extra avatars appears after the presence button
            // is clicked.
            overlay.waitUntilMoreAvatarDialogVisible();

        }finally {
            // Closes every window except the original one, then switches back to it. Otherwise the
            // driver would point at a closed window and the next test or rule would fail in this
            // session.
            WebDriver driver = productWithChrome.getTester().getDriver();
            driver.getWindowHandles().stream().
                    filter(handle -> !chromeWindowHandle.equals(handle))
                    .forEach(handle -> {
                        driver.switchTo().window(handle);
                        driver.close();
                    });
            driver.switchTo().window(chromeWindowHandle);
        }
    }
    @Test
    @ResetFixtures("page")
    public void testCollaborativeEditingTheSameDocumentSynchronisesContentAcrossMultipleBrowsers() {
        waitUntilBothEditorsAreReady();

        // Both editors must show the seeded text before the clear, so that losing it later proves
        // a sync rather than a slow load.
        Poller.waitUntil("Initial content is wrong for editor 1", chromeEditPage.getEditor().getContent().getTimedHtml(), containsString(TEST_PAGE_CONTENT));
        Poller.waitUntil("Initial content is wrong for editor 2", firefoxEditPage.getEditor().getContent().getTimedHtml(), containsString(TEST_PAGE_CONTENT));

        chromeEditPage.getEditor().getContent().clear();

        // Waiting for the clear to arrive in the firefox editor before it types means the final
        // check sees the text typed into an already-empty shared document.
        Poller.waitUntil("Editor 2 content hasn't received updates from editor 1 changes", firefoxEditPage.getEditor().getContent().getTimedHtml(), not(containsString(TEST_PAGE_CONTENT)));

        String input = "Batman's secret identity is Bruce Wayne, an American billionaire, playboy, philanthropist, and owner of Wayne Enterprises. After witnessing the murder of his parents as a child, he swore revenge on criminals, an oath tempered by a sense of justice. Wayne trains himself both physically and intellectually and crafts a bat-inspired persona to fight crime.";
        firefoxEditPage.getEditor().getContent().type(input);

        // The full typed paragraph must appear in the chrome editor; a partial or interleaved sync
        // fails containsString.
        Poller.waitUntil("Editor 1 content hasn't received updates from editor 2 changes", chromeEditPage.getEditor().getContent().getTimedHtml(), containsString(input));
    }

    @Test
    @ResetFixtures("page")
    public void testCollaborativeEditingTheSameDocumentSynchronisesPageTitlesAcrossMultipleBrowsers() {
        waitUntilBothEditorsAreReady();

        // Checks the starting title first, so the later wait can only pass because of the change
        // made in the chrome editor.
        Poller.waitUntil("Initial page title is wrong for editor 1", chromeEditPage.getTimedTitle(), is(TEST_PAGE_TITLE));
        Poller.waitUntil("Initial page title is wrong for editor 2", firefoxEditPage.getTimedTitle(), is(TEST_PAGE_TITLE));

        final String title = "this is a new page title pls sync me";
        chromeEditPage.setTitle(title);

        Poller.waitUntil("Editor 2 hasn't received title sync from editor 1", firefoxEditPage.getTimedTitle(), is(title));
    }

    @Test
    @ResetFixtures("page")
    public void testEditorLoadsLatestDraftContentFromSynchrony() {
        waitUntilBothEditorsAreReady();

        Poller.waitUntil("Initial content is wrong for editor 1", chromeEditPage.getEditor().getContent().getTimedHtml(), containsString(TEST_PAGE_CONTENT));
        Poller.waitUntil("Initial content is wrong for editor 2", firefoxEditPage.getEditor().getContent().getTimedHtml(), containsString(TEST_PAGE_CONTENT));

        // Starts with the seeded text, so the wait at the firefox editor cannot pass on the old
        // content alone; it needs the appended words.
        final String extraContent = TEST_PAGE_CONTENT + " some extra stuff";

        // Focuses before clearing and typing so the keystrokes go into the editor body.
        chromeEditPage.getEditor().getContent().focus();
        chromeEditPage.getEditor().getContent().clear();
        chromeEditPage.getEditor().getContent().type(extraContent);

        Poller.waitUntil("Initial content is wrong for editor 2", firefoxEditPage.getEditor().getContent().getTimedHtml(), containsString(extraContent));

        // The chrome editor leaves the session without saving, so the page itself still holds the
        // seeded content.
        chromeEditPage.cancel();
        ViewPage chromeViewPage = productWithChrome.viewPage(page.get());

        //check to make sure content is reloading from synchrony, NOT directly from confluence
        final String newContent = "Squirrel Girl (Doreen Green) is a fictional superheroine appearing in American comic books published by Marvel Comics. Her first appearance was in Marvel Super-Heroes vol. 2, #8, a.k.a. Marvel Super-Heroes Winter Special (cover-dated Jan. 1992), in a story plotted and drawn by Steve Ditko and scripted by character conceptualizer Will Murray. Her ability to communicate with squirrels is surprisingly effective and has allowed her to defeat major supervillains.";
        firefoxEditPage.getEditor().getContent().focus();
        firefoxEditPage.getEditor().getContent().clear();
        // This text exists only in the shared draft, never in a saved version, because the chrome
        // editor is closed and nothing is saved.
        firefoxEditPage.getEditor().getContent().type(newContent);

        // Reopening the editor from the view page replaces the field, so the final wait reads the
        // new editor.
        chromeEditPage = chromeViewPage.edit();

        Poller.waitUntil("Draft content has not been loaded from synchrony correctly", chromeEditPage.getEditor().getContent().getTimedHtml(), containsString(newContent));
    }

    @Test
    @ResetFixtures("page")
    public void testExternalChangeFromViewPageIsSynchronised() {
        waitUntilBothEditorsAreReady();

        Poller.waitUntil("Initial content is wrong for editor 1", chromeEditPage.getEditor().getContent().getTimedHtml(), containsString(TEST_PAGE_CONTENT));
        Poller.waitUntil("Initial content is wrong for editor 2", firefoxEditPage.getEditor().getContent().getTimedHtml(), containsString(TEST_PAGE_CONTENT));

        //save via chrome edit page
        chromeEditPage.save();

        String newTitle = "A NEW PAGE TITLE";
        String newContent = "The Supreme Prosecutors' Office of the Republic of Korea (SPO) is a governmental prosecutor organization in South Korea and is run under the Ministry of Justice. As a national representative of prosecutors, the Office works with the Supreme Court of South Korea and below. It is sometimes paired as the equivalent to the Federal Bureau of Investigation of the United States of America.";

        // Fetches the page with its version expanded because the update needs the next version.
        // fetchOrNull yields null for a missing page, which the assertion turns into a clear
        // failure.
        Content content = restClient.createSession(chromeUser.get()).contentService().find(Expansions.of("version").toArray()).withId(page.get().getId()).fetchOrNull();
        assertThat(content, notNullValue());

        // Builds the successor of the fetched version for the update, for example version 2
        // becomes 3.
        Version version = content.getVersion().nextBuilder().build();

        // Copies the fetched content and replaces its storage-format body, title and version. The
        // body is wrapped in a paragraph, and the editors' HTML is later matched on the bare text.
        Content editedContent = Content.builder(content)
                .body("<p>" + newContent + "</p>", ContentRepresentation.STORAGE)
                .title(newTitle)
                .version(version)
                .build();

        restClient.createSession(chromeUser.get()).contentService().update(editedContent);

        // The firefox editor stayed open throughout, so the new text must be pushed to it live.
        Poller.waitUntil("External change content hasn't made it to editor2", firefoxEditPage.getEditor().getContent().getTimedHtml(), containsString(newContent));

        Poller.waitUntil("Editor 2 hasn't received title sync from external change", firefoxEditPage.getTimedTitle(), is(newTitle));

        // Leaves and re-enters the editor through the view page; the reopened editor must also
        // start from the externally changed content and title.
        ViewPage firefoxViewPage = productWithFirefox.viewPage(page.get().getId());
        firefoxEditPage = firefoxViewPage.edit();

        Poller.waitUntil("External change content hasn't made it to editor1", firefoxEditPage.getEditor().getContent().getTimedHtml(), containsString(newContent));

        Poller.waitUntil("Editor 1 hasn't received title sync from external change", firefoxEditPage.getTimedTitle(), is(newTitle));
    }

    @Test
    @ResetFixtures("page")
    public void testExternalChangeFromViewPageIsSynchronisedWithSlowEdit() {
        waitUntilBothEditorsAreReady();

        Poller.waitUntil("Initial content is wrong for editor 1", chromeEditPage.getEditor().getContent().getTimedHtml(), containsString(TEST_PAGE_CONTENT));
        Poller.waitUntil("Initial content is wrong for editor 2", firefoxEditPage.getEditor().getContent().getTimedHtml(), containsString(TEST_PAGE_CONTENT));

        //save via chrome edit page
        chromeEditPage.save();

        String newTitle = "A NEW PAGE TITLE";
        String newContent = "The Supreme Prosecutors' Office of the Republic of Korea (SPO) is a governmental prosecutor organization in South Korea and is run under the Ministry of Justice. As a national representative of prosecutors, the Office works with the Supreme Court of South Korea and below. It is sometimes paired as the equivalent to the Federal Bureau of Investigation of the United States of America.";

        Content content = restClient.createSession(chromeUser.get()).contentService().find(Expansions.of("version").toArray()).withId(page.get().getId()).fetchOrNull();
        assertThat(content, notNullValue());

        Version version = content.getVersion().nextBuilder().build();

        Content editedContent = Content.builder(content)
                .body("<p>" + newContent + "</p>", ContentRepresentation.STORAGE)
                .title(newTitle)
                .version(version)
                .build();

        restClient.createSession(chromeUser.get()).contentService().update(editedContent);

        Poller.waitUntil("External change content hasn't made it to editor2", firefoxEditPage.getEditor().getContent().getTimedHtml(), containsString(newContent));

        Poller.waitUntil("Editor 2 hasn't received title sync from external change", firefoxEditPage.getTimedTitle(), is(newTitle));

        // Unlike the previous test, this signs chromeUser into the firefox session and opens the
        // editor directly on the updated content, without visiting the view page first.
        firefoxEditPage = productWithFirefox.loginAndEdit(chromeUser.get(), editedContent);

        Poller.waitUntil("External change content hasn't made it to editor1", firefoxEditPage.getEditor().getContent().getTimedHtml(), containsString(newContent));

        Poller.waitUntil("Editor 1 hasn't received title sync from external change", firefoxEditPage.getTimedTitle(), is(newTitle));
    }

    @Test
    @ResetFixtures("page")
    public void testExternalChangeFromViewPageIsSynchronisedWithQuickEditPageOpenPriorToExternalChange() {
        waitUntilBothEditorsAreReady();

        Poller.waitUntil("Initial content is wrong for editor 1", chromeEditPage.getEditor().getContent().getTimedHtml(), containsString(TEST_PAGE_CONTENT));
        Poller.waitUntil("Initial content is wrong for editor 2", firefoxEditPage.getEditor().getContent().getTimedHtml(), containsString(TEST_PAGE_CONTENT));

        //save via chrome edit page
        ViewPage chromeViewPage = chromeEditPage.save();

        String newTitle = "A NEW PAGE TITLE";
        String newContent = "The Supreme Prosecutors' Office of the Republic of Korea (SPO) is a governmental prosecutor organization in South Korea and is run under the Ministry of Justice. As a national representative of prosecutors, the Office works with the Supreme Court of South Korea and below. It is sometimes paired as the equivalent to the Federal Bureau of Investigation of the United States of America.";

        Content content = restClient.createSession(chromeUser.get()).contentService().find(Expansions.of("version").toArray()).withId(page.get().getId()).fetchOrNull();
        assertThat(content, notNullValue());

        Version version = content.getVersion().nextBuilder().build();

        Content editedContent = Content.builder(content)
                .body("<p>" + newContent + "</p>", ContentRepresentation.STORAGE)
                .title(newTitle)
                .version(version)
                .build();

        restClient.createSession(chromeUser.get()).contentService().update(editedContent);

        Poller.waitUntil("External change content hasn't made it to editor2", firefoxEditPage.getEditor().getContent().getTimedHtml(), containsString(newContent));

        Poller.waitUntil("Editor 2 hasn't received title sync from external change", firefoxEditPage.getTimedTitle(), is(newTitle));

        // Enters the editor from the view page that was loaded before the REST update. The edit
        // must still show the new content and title, not the state that page was opened with.
        chromeEditPage = chromeViewPage.edit();

        Poller.waitUntil("External change content hasn't made it to editor1", chromeEditPage.getEditor().getContent().getTimedHtml(), containsString(newContent));

        Poller.waitUntil("Editor 1 hasn't received title sync from external change", chromeEditPage.getTimedTitle(), is(newTitle));
    }

    @Test
    @ResetFixtures("page")
    public void testCollaborativeEditingTheSameDocumentSynchronisesPageLayoutAcrossMultipleBrowsers() {
        waitUntilBothEditorsAreReady();

        // Before any layout change, the whole editor body of the firefox editor must be editable.
        assertElementAttributeValueMatches(firefoxEditPage, "body", "contenteditable", equalToIgnoringCase("true"));

        chromeEditPage.clickRedoButton();
        // Opening the layout menu in the chrome editor adds a layout section. After that, the body
        // of both editors must become non-editable while the inner cell stays editable.
        PageLayout2Toolbar pageLayout2Toolbar = chromeEditPage.getEditor().showPageLayout2Menu();
        pageLayout2Toolbar.waitUntilVisibleAndNotAnimated();

        assertElementAttributeValueMatches(chromeEditPage, "body", "contenteditable", equalToIgnoringCase("false"));
        assertElementAttributeValueMatches(firefoxEditPage, "body", "contenteditable", equalToIgnoringCase("false"));

        assertElementAttributeValueMatches(firefoxEditPage, ".innerCell", "contenteditable", equalToIgnoringCase("true"));

        // Removing the section must make the body editable again in both browsers, which checks
        // that the removal syncs too.
        pageLayout2Toolbar.removeSection();

        assertElementAttributeValueMatches(chromeEditPage, "body", "contenteditable", equalToIgnoringCase("true"));
        assertElementAttributeValueMatches(firefoxEditPage, "body", "contenteditable", equalToIgnoringCase("true"));
    }

    private void assertElementAttributeValueMatches(EditorPage editorPage, String selector, String attributeName, Matcher<String> attributeValueMatcher)
    {
        // Polls the attribute read from the element matched by the CSS selector until the matcher
        // accepts it. The failure message embeds the matcher's description.
        Poller.waitUntil(String.format("value of attribute %s for selector %s should match %s", attributeName, selector, attributeValueMatcher),
                editorPage.getEditor().getContent().getAttributeInSelection(By.cssSelector(selector), attributeName),
                attributeValueMatcher
        );
    }

    /**
     * Called at the start of every test. It dismisses notifications in both editors, then waits
     * for each editor to be active and for its blanket to be hidden, chrome before firefox, so
     * later waits and typing act on an editor ready for input.
     */
    private void waitUntilBothEditorsAreReady() {
        chromeEditPage.dismissEditorNotifications();
        firefoxEditPage.dismissEditorNotifications();
        Poller.waitUntilTrue("Edit page is ready", chromeEditPage.getEditor().isEditorCurrentlyActive());
        Poller.waitUntilTrue("Edit page is ready 2", firefoxEditPage.getEditor().isEditorCurrentlyActive());
        Poller.waitUntilFalse(chromeEditPage.getEditor().isBlanketVisible());
        Poller.waitUntilFalse(firefoxEditPage.getEditor().isBlanketVisible());
    }

}
