package it.com.tormevex.confluence.plugins.synchrony;

import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;

import java.util.UUID;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openqa.selenium.By;

@RunWith(ConfluenceStatelessTestRunner.class)
@Ignore("Ignored while attempting to release a fix for CONFSERVER-51998. Re-enable after CONFSERVER-51998 is completed")
public class FeatureToggleTest extends AbstractSynchronyMultiBrowserTest {

    @Fixture
    private static UserFixture pageAuthor = UserFixture.userFixture().build();

    @Fixture
    private static SpaceFixture space = SpaceFixture.spaceFixture().permission(pageAuthor, SpacePermission.REGULAR_PERMISSIONS).build();

    private CreatePage page;

    private static final String initialContent = "<h1>test h1</h1><p>test p</p>";

    @Before
    public void setup() {
        // Collaborative editing is turned off before the editor opens, so each test starts in the
        // legacy editor that the later toggle switches away from.
        disableCollaborativeEditing();
        page = productWithFirefox.loginAndCreatePage(pageAuthor.get(), space.get());
        // A random title keeps each test's new page distinct within the class's one space.
        page.setTitle(UUID.randomUUID().toString());
        page.getEditor().getContent().setContent(initialContent);
        // The listener must be bound before any heartBeatSync call. Without it getLastBeat stays 0
        // and heartBeatSync waits its full minute, then fails.
        listenToHeartBeat();
    }

    /**
     * toggling while the editor is open which will submit the editor. This simulates a user editing their page but the editor does not sync to
     * the server (or doesn't even get to open in the first place)
     */
    @Test
    public void testToggleOnWhileEditorOpenInLegacyWithNoDraftSave() {
        // simulate even longer term editor not synced scenario by setting page-editor-model isSubmitting(maybe save in progress)
        firefoxJsExecutor.executeScript("return Confluence.Editor.isSubmitting = true");

        enableCollaborativeEditing();
        // notification will only be shown to users who had the legacy editor opened when admin switches mode
        // edit again, save and message should be shown
        // if user ignores the message, the editor will keep showing till user copy-paste and save or click on 'x'
        page.getEditor().clickSave();

        sleep(1000); // wait a bit for page to reload

        PopupDialog popupDialog = productWithFirefox.getPageBinder().bind(PopupDialog.class);
        Assert.assertTrue("the dialog to tells the user to copy changes then refresh the editor wasn't shown", popupDialog.isCopyRefreshDialog());

        // if you close, you get the same message... on your next save
        popupDialog.close();

        // After closing the dialog, a second save must show the same copy-and-refresh message
        // again.
        page.getEditor().clickSave();
        sleep(1000); // wait a bit for page to reload

        popupDialog = productWithFirefox.getPageBinder().bind(PopupDialog.class);
        Assert.assertTrue("the dialog to tells the user to copy changes then refresh the editor wasn't shown", popupDialog.isCopyRefreshDialog());
    }

    /**
     * toggling while the editor is open which will submit the editor. This simulates a user editing their page but the editor does not sync to
     * the server (or doesn't even get to open in the first place), with a draft saved
     */
    @Test
    public void testToggleOnWhileEditorOpenInLegacyWithDraftSavedAndNoHeartBeat() {
        // save draft
        saveDraft();
        // Waits until the heartbeat response has reached the browser, so the server has the saved
        // draft before the toggle.
        heartBeatSync();
        sleep(1000);

        enableCollaborativeEditing();
        // notification will only be shown to users who had the legacy editor opened when admin switches mode
        // edit again, save and message should be shown
        // if user ignores the message, the editor will keep showing till user copy-paste and save or click on 'x'

        // save draft but no heartbeat - simulate the content in the editor is not up to date
        saveDraft();
        page.getEditor().clickSave();
        sleep(1000); // wait a bit for page to reload

        PopupDialog popupDialog = productWithFirefox.getPageBinder().bind(PopupDialog.class);
        Assert.assertTrue("the dialog to tell user to copy changes then refresh the editor wasn't shown", popupDialog.isCopyRefreshDialog());
    }


    /**
     * Toggle while editor is open in legacy, with draft saved, heartBeat to ensure both draft and editor content is same, migration dialog should be
     * generated and user could copy over with latest saved on server version
     */
    @Test
    public void testToggleOnWhileEditorOpenInLegacyWithDraftSaveAndNoContentChanged() {
        // save draft
        saveDraft();
        heartBeatSync();

        enableCollaborativeEditing();

        // heartbeat to make sure both draft and editor content matches
        saveDraft();
        heartBeatSync();

        page.getEditor().clickSave();
        sleep(1000); // wait a bit for page to reload

        PopupDialog popupDialog = productWithFirefox.getPageBinder().bind(PopupDialog.class);
        Assert.assertTrue("the dialog containing the migrate link wasn't shown", popupDialog.isMigrateDialog());

        popupDialog.followMigrateNowLink();
        sleep(1000);

        CreatePage migratedPage = productWithFirefox.getPageBinder().bind(CreatePage.class);
        // Migration must carry over exactly the content set in setup, since nothing was changed
        // after the toggle.
        Assert.assertThat(migratedPage.getEditor().getContent().getTimedHtml().now(), Matchers.is(initialContent));
    }


    /**
     * Toggle while editor is open in legacy, with draft saved, then the editor content is changed after collaborative editing is enabled.
     * copy-paste required
     */
    @Test
    public void testToggleOnWhileEditorOpenInLegacyWithDraftSaveAndContentChanged() {
        // save draft
        saveDraft();
        heartBeatSync();

        enableCollaborativeEditing();

        // This content differs from initialContent, which is why this case expects the
        // copy-and-refresh dialog rather than migration.
        String pageContent = "<h1>test h1</h1><p>test p</p><p>appended after CE enabled</p>";
        page.getEditor().getContent().setContent(pageContent);

        saveDraft();
        heartBeatSync();
        page.getEditor().clickSave();

        sleep(1000); // wait a bit for page to reload

        PopupDialog popupDialog = productWithFirefox.getPageBinder().bind(PopupDialog.class);
        Assert.assertTrue("the dialog to tells user to copy changes then refresh the editor wasn't shown", popupDialog.isCopyRefreshDialog());
    }

    private void listenToHeartBeat(){
        // Each heartbeat overwrites Confluence.testdata with the browser's current time in
        // milliseconds, so only the latest beat is kept.
        firefoxJsExecutor.executeScript("require('ajs').bind('rte.heartbeat', function() {Confluence.testdata = {lastBeat:new Date().getTime()}});");
    }

    private Long getLastBeat(){
        // The script yields null until the first heartbeat fires. Null counts as 0, so any
        // recorded beat is newer.
        Long lastBeat = (Long) firefoxJsExecutor.executeScript("return Confluence.testdata && Confluence.testdata.lastBeat");
        if(lastBeat == null){
            lastBeat = 0L;
        }
        return lastBeat;
    }

    private void saveDraft(){
        firefoxJsExecutor.executeScript("return require('confluence-editor/page-editor-drafts').save();");
    }

    private void heartBeatSync(){
        // The previous beat is read before triggering, so only a beat caused by this call ends the
        // wait.
        Long lastBeat = getLastBeat();
        firefoxJsExecutor.executeScript("return require('confluence-editor/editor/page-editor').heartbeat();");
        // The browser is polled once a second up to 60 times, roughly a minute in total.
        int retry = 60;
        while (retry > 0) {
            retry--;
            if(getLastBeat() > lastBeat) {
                return;
            }
            sleep(1000);
        }

        if(retry == 0){
            Assert.fail("no response from heartbeat call");
        }
    }

    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            // do nothing
        }
    }

    /**
     * Binds to the element with class aui-message-error. Both checks match fixed message text, so
     * any wording change in the product makes them return false.
     */
    public static class PopupDialog {
        @ElementBy(className = "aui-message-error")
        private PageElement dialog;

        @ElementBy(className = "icon-close")
        private PageElement closeButton;

        void close(){
            closeButton.click();
        }

        void followMigrateNowLink(){
            // Clicks the first link inside the dialog, which the migrate case expects to be the
            // migrate link.
            dialog.find(By.tagName("a")).click();
        }

        boolean isMigrateDialog(){
            return dialog.find(By.className("legacy-draft-deprecated")).getText().contains("Collaborative editing is here! So that you can keep working on this page, we need to migrate the content to a new draft for you.");
        }

        boolean isCopyRefreshDialog(){
            return dialog.find(By.className("legacy-draft-deprecated")).getText().contains("Collaborative editing is here! That means we need a little help from you to restart your editing session. All you need to do is copy the content, edit this page again, then paste it in and save.");
        }
    }

}
