/*
 * Checks that leaving the editor without making any edits raises no browser alert warning about
 * lost changes. Fixtures build a user, a space granting that user regular permissions, and a
 * titled page by that user. The one test opens the page in the editor, navigates to the home
 * dashboard, dismisses onboarding by script, then asks for an alert.
 */
package it.com.tormevex.confluence.plugins.synchrony;

import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.PageFixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.page.DashboardPage;

import javax.inject.Inject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoAlertPresentException;

@RunWith(ConfluenceStatelessTestRunner.class)
public class LeaveEditorDialogTest extends AbstractSynchronyTest {
    @Inject
    private static ConfluenceTestedProduct product;

    /**
     * Runs script in the same browser; used here to click the skip-onboarding control.
     */
    @Inject
    private static JavascriptExecutor executor;

    @Fixture
    private static UserFixture user = UserFixture.userFixture().build();

    @Fixture
    private static SpaceFixture space = SpaceFixture.spaceFixture()
            .permission(user, SpacePermission.REGULAR_PERMISSIONS)
            .build();

    @Fixture
    private static PageFixture page = PageFixture.pageFixture()
            .author(user)
            .space(space)
            .title("A GREAT PAGE TITLE")
            .build();

    /**
     * Passes only when getAlert throws this exception; if an alert is present the call returns
     * normally and the test fails.
     */
    @Test(expected = NoAlertPresentException.class)
    public void testDialogNotShownWhenNoChangesMade() {
        // Open the editor and do *not* make any changes, then go to the dashboard
        product.loginAndEdit(user.get(), page.get());
        // Navigating away from the editor is the step that would trigger an unsaved-changes
        // prompt.
        DashboardPage dashboardPage = product.gotoHomePage();

        // close the onboarding dialog
        executor.executeScript("$('.skip-onboarding').click();");

        // verify no alert present indicating that editing changes would be lost by going back to the dashboard
        dashboardPage.getAlert();
    }
}
