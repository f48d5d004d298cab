/*
 * Checks that a page created from the howdy blueprint by the regular user sends a notification to
 * admin, who watches the space. A mail facade is started once before the tests and stopped after
 * them. The test waits for one message and checks that its subject holds the space name and the
 * howdy page title prefix.
 */
package it.com.tormevex.confluence.plugins.createcontent.webdriver;

import com.atlassian.confluence.test.mail.MailFacade;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.confluence.test.stateless.fixtures.SpaceFixture.spaceFixture;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertThat;

@RunWith (ConfluenceStatelessTestRunner.class)
public class NotificationsTest extends AbstractCreateContentTest
{
    // Shared by all tests in the class; created and started in initialise, stopped in teardown.
    private static MailFacade mailFacade;

    @Fixture
    private static UserFixture admin = userFixture().globalPermission(GlobalPermission.CONFLUENCE_ADMIN).build();

    @Fixture
    private static UserFixture user = userFixture().build();

    @Fixture
    private static SpaceFixture space = spaceFixture()
            .permission(admin, SpacePermission.ADMIN_PERMISSIONS)
            .permission(user, SpacePermission.REGULAR_PERMISSIONS).build();

    @BeforeClass
    public static void initialise() throws Exception
    {
        installHelloPlugin();

        mailFacade = new MailFacade(rpcClient, restClient);
        mailFacade.start();
    }

    @AfterClass
    public static void teardown()
    {
        mailFacade.stop();
    }

    @Test
    public void pageCreateNotificationNotSentForIndexPage() throws Exception
    {
        // Makes admin a watcher of space, so a page that user creates there should send admin a
        // notification.
        rpcClient.getAdminSession().getFunctestComponent()
                .setWatchSpace(admin.get(), space.get(), null, true);

        // The expected page type is ViewPage, so choosing the howdy entry should land on the
        // created page with no wizard step.
        loginAndChooseBlueprint(user.get(), space.get(), ViewPage.class, HOWDY_BLUEPRINT_CREATE_DIALOG_ENTRY);

        mailFacade.flushMailQueue();
        final MimeMessage message = mailFacade.waitForMessage();

        // containsString is used because the subject only needs to contain this text; more of the
        // page title may follow the colon.
        final String howdySubject = space.get().getName() + " > Saying howdy from this moment in time:";
        assertThat("Should have received a notification for the Howdy page create", message.getSubject(),
                containsString(howdySubject));
    }
}
