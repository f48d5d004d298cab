/*
 * Browser tests for the collaborator relation between a user and a page's draft. Fixtures give two
 * users regular permissions on one space and a page authored by one of them; "page" is reset
 * before each test. One test, marked @Ignore, has both users edit in separate browsers, saves each
 * draft by a preview round trip, and waits for both relations. It then discards from Firefox,
 * expects Chrome to be told of the revert, and expects both relations to go. The other test checks
 * that opening and cancelling the editor without typing never adds a relation. Relations are
 * polled through the admin REST session, and tests run in method-name order.
 */
package it.com.tormevex.confluence.plugins.synchrony;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.people.User;
import com.atlassian.confluence.api.model.relations.CollaboratorRelationDescriptor;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.ResetFixtures;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.PageFixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.component.dialog.DiscardUnpublishedChangesDialog;
import com.atlassian.confluence.webdriver.pageobjects.page.content.EditContentPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;

import org.junit.FixMethodOrder;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openqa.selenium.Keys;

import static com.atlassian.confluence.api.model.content.ContentRepresentation.STORAGE;
import static com.atlassian.confluence.api.model.content.ContentStatus.DRAFT;
import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.REGULAR_PERMISSIONS;
import static com.atlassian.confluence.test.stateless.fixtures.PageFixture.pageFixture;
import static com.atlassian.confluence.test.stateless.fixtures.SpaceFixture.spaceFixture;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static com.atlassian.pageobjects.elements.query.Conditions.forSupplier;
import static com.atlassian.pageobjects.elements.query.Poller.by;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntil;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilFalse;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.junit.runners.MethodSorters.NAME_ASCENDING;

@RunWith(ConfluenceStatelessTestRunner.class)
@FixMethodOrder(NAME_ASCENDING)
public class CollaboratorsTest extends AbstractSynchronyMultiBrowserTest
{

    @Fixture
    private static UserFixture chromeAuthor = userFixture().build();

    @Fixture
    private static UserFixture firefoxCollaborator = userFixture().build();


    @Fixture
    private static SpaceFixture space = spaceFixture()
            .permission(chromeAuthor, REGULAR_PERMISSIONS)
            .permission(firefoxCollaborator, REGULAR_PERMISSIONS)
            .build();

    @Fixture
    private static PageFixture page = pageFixture()
            .title("Test discard changes page")
            .space(space)
            .content("Published page content", STORAGE)
            .author(chromeAuthor)
            .build();


    @Test
    @ResetFixtures("page")
    @Ignore("https://wiki.example/display/TESTS/Flakiest+tests+disabled")
    public void testCollaboratorsDiscardedWhenDiscardingUnpublishedChanges() throws InterruptedException
    {
        // A copy of the page with DRAFT status; it is the target whose collaborator relations are
        // queried, not something saved.
        final Content draftOfPage = Content.builder(page.get()).status(DRAFT).build();

        // Open up the page as two different collaborators in different browsers
        final EditContentPage chromeEditPage =
                productWithChrome.loginAndEdit(chromeAuthor.get(), page.get());
        final EditContentPage firefoxEditPage =
                productWithFirefox.loginAndEdit(firefoxCollaborator.get(), page.get());

        // Make some different edits and save them as unpublished changes
        chromeEditPage.getEditor().getContent().focus();
        // Keys.ENTER before and after the text puts it on its own line. The focus call returns the
        // content area that receives the typing.
        chromeEditPage.getEditor().getContent().focus().type(Keys.ENTER + "Add content to Chrome" + Keys.ENTER);
        // Each editor saves its draft before the relations are awaited; without this the waits
        // below could time out.
        forceBackgroundSaveDraft(chromeEditPage);

        firefoxEditPage.getEditor().getContent().focus();
        firefoxEditPage.getEditor().getContent().focus().type(Keys.ENTER + "Add content to Firefox" + Keys.ENTER);
        forceBackgroundSaveDraft(firefoxEditPage);

        // Allows up to 10 seconds, since the relation appears only after the draft save is
        // processed.
        longWaitUntil("Author should have a collaborator relation on the draft",
                collaboratorRelationIsPresent(chromeAuthor.get(), draftOfPage)
        );
        longWaitUntil("Page collaborator should have a collaborator relation on the draft",
                collaboratorRelationIsPresent(firefoxCollaborator.get(), draftOfPage)
        );

        // Discard the unpublished changes from Firefox
        final DiscardUnpublishedChangesDialog discardUnpublishedChangesDialog = firefoxEditPage.openDiscardDialog();

        // After we discard changes we'll be taken back to the view page
        discardUnpublishedChangesDialog.submitDiscardAndQuit(ViewPage.class);

        // Chrome should be told that the page was reverted
        Poller.waitUntilTrue(chromeEditPage.hasInfoFlagMessages());
        // Only the first info flag is checked for the revert wording.
        assertThat(chromeEditPage.getInfoFlagMessages().get(0), containsString("reverted to a previous version of this page"));
        chromeEditPage.dismissFlagMessages();
        // Flags are dismissed and confirmed gone before cancel, so the flag cannot get in the way
        // of leaving the editor.
        waitUntilFalse(chromeEditPage.hasInfoFlagMessages());
        chromeEditPage.cancel();


        // After the discard, neither user may keep a relation to the draft; this wait uses the
        // poller's default timeout, not the 10-second one.
        waitUntilFalse("Author should no longer be a collaborator relation on the draft",
                collaboratorRelationIsPresent(chromeAuthor.get(), draftOfPage)
        );
        waitUntilFalse("Page collaborator should no longer be a collaborator relation on the draft",
                collaboratorRelationIsPresent(firefoxCollaborator.get(), draftOfPage)
        );
    }

    /**
     * Requires an active editor and fails the assertion otherwise. It switches to preview and
     * waits for the editor to become inactive, then clicks edit and waits for it to be active
     * again. Callers use this round trip to get the draft saved without publishing.
     */
    private void forceBackgroundSaveDraft(final EditContentPage page) {
        assertThat("Editor is not active, cannot force background draft save", page.getEditor().isEditorCurrentlyActive().now(), is(TRUE));
        page.preview();
        waitUntil(page.getEditor().isEditorCurrentlyActive(), is(FALSE));
        page.getEditor().clickEdit();
        waitUntil(page.getEditor().isEditorCurrentlyActive(), is(TRUE));
    }

    @Test
    @ResetFixtures("page")
    public void testUserNotAddedAsCollaboratorIfNoEditsMade()
    {
        // Same draft-status target as in the other test, rebuilt from the freshly reset page.
        final Content draftOfPage = Content.builder(page.get()).status(DRAFT).build();

        final EditContentPage editContentPage =
                productWithFirefox.loginAndEdit(firefoxCollaborator.get(), page.get());

        // Checked once while the editor is open and again after cancel; merely opening or leaving
        // must not add the relation.
        waitUntilFalse("firefoxCollaborator user should not be a collaborator on the draft",
                collaboratorRelationIsPresent(firefoxCollaborator.get(), draftOfPage)
        );
        editContentPage.cancel();
        waitUntilFalse("firefoxCollaborator user should not be a collaborator on the draft",
                collaboratorRelationIsPresent(firefoxCollaborator.get(), draftOfPage)
        );

    }

    /**
     * Wraps a REST lookup in a TimedCondition, so each poll queries the admin session again rather
     * than reusing a cached answer.
     */
    private TimedCondition collaboratorRelationIsPresent(final User user, final Content content)
    {
        return forSupplier(() ->
                restClient.getAdminSession()
                        .relationService()
                        .isRelated(user, CollaboratorRelationDescriptor.COLLABORATOR, content)
        );
    }

    private static void longWaitUntil(String message, TimedQuery<Boolean> query)
    {
        // 10000 ms timeout, waiting for the query to return true.
        waitUntil(message, query, is(true), by(10000));
    }
}
