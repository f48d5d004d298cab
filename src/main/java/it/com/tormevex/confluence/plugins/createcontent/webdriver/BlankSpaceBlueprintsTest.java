/*
 * Browser tests for the blank-space choice in the create-space dialog, run as a user who may
 * create spaces. Before each test, setUp frees the two space keys the tests create, then opens a
 * new dialog and picks a blank space, leaving the dialog and form fields ready. Successful tests
 * submit the form, check the resulting home page, then read space permissions through an admin RPC
 * session set up once per class. Failing-path tests type into the inputs directly through the
 * private field helpers and wait on the error elements and the submit button.
 */
package it.com.tormevex.confluence.plugins.createcontent.webdriver;

import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.rpc.api.permissions.PermissionsRpc;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.util.test.annotations.ExportedTestClass;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.CreateSpaceDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.form.AddSpaceForm;
import com.atlassian.confluence.webdriver.pageobjects.page.SpaceDirectoryPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;

import java.util.List;

import javax.inject.Inject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

import static com.atlassian.confluence.test.stateless.fixtures.SpaceFixture.spaceFixture;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilFalse;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilTrue;
import static com.atlassian.webdriver.utils.by.ByJquery.$;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@RunWith(ConfluenceStatelessTestRunner.class)
@ExportedTestClass
public class BlankSpaceBlueprintsTest extends AbstractCreateContentTest
{
    /**
     * The input name attributes, which getField, getFieldError and appendToField put into their
     * selectors.
     */
    private static final String SPACE_KEY_FIELD = "spaceKey";
    private static final String SPACE_NAME_FIELD = "name";
    /**
     * Matched against the permission strings that getPermissionsForUser returns.
     */
    private static final String VIEW_PERMISSION = "view";

    /**
     * Fixed keys for the spaces the create tests make. Since they never change, setUp has to
     * remove them before each test.
     */
    private static final String PUBLIC_SPACE_KEY = "MB";
    private static final String PRIVATE_SPACE_KEY = "PMB";

    private static final String PUBLIC_SPACE_NAME = "Monkey Brains";
    private static final String PRIVATE_SPACE_NAME = "Private Monkey Brains";
    /**
     * Expected home page title pattern: "Monkey Brains" gives "Monkey Brains Home".
     */
    private static final String SPACE_HOME_PAGE = "%s Home";

    @Inject
    private static ConfluenceTestedProduct product;

    @Inject
    private static ConfluenceRestClient restClient;

    @Inject
    private static ConfluenceRpcClient rpcClient;

    @Inject
    private static GlobalElementFinder finder;

    /**
     * The create-space global permission lets this user open the dialog and submit it.
     */
    @Fixture
    private static UserFixture user = userFixture().globalPermission(GlobalPermission.CREATE_SPACE).build();

    /**
     * Given no permissions, so whatever this user holds on a new space comes from the space's
     * public or private setting alone.
     */
    @Fixture
    private static UserFixture anotherUser = userFixture().build();

    /**
     * An existing space whose name and key the validation tests reuse to trigger the duplicate-key
     * error.
     */
    @Fixture
    private static SpaceFixture space = spaceFixture()
            .permission(user, SpacePermission.REGULAR_PERMISSIONS).build();

    /**
     * Static and set in initialise, so it is shared by every test and uses the admin session.
     */
    private static PermissionsRpc permissionsRpc;
    /**
     * Replaced by setUp before each test. canCreateASpaceFromSpaceDirectory swaps both for a
     * dialog opened from another page.
     */
    private AddSpaceForm form;
    private CreateSpaceDialog dialog;

    @BeforeClass
    public static void initialise()
    {
        permissionsRpc = rpcClient.getAdminSession().getPermissionsComponent();
    }

    @Before
    public void setUp()
    {
        // Removes leftovers from earlier tests, so submitting either key does not hit the
        // duplicate-key check.
        deleteSpaceIfExists(PUBLIC_SPACE_KEY);
        deleteSpaceIfExists(PRIVATE_SPACE_KEY);

        rpcClient.getAdminSession().getSystemComponent().flushIndexQueue();
        // The dialog is opened as the create-space user. Each test starts from the blank-space
        // form that clickBlankSpace returns.
        dialog = loginAndOpenCreateSpaceDialog(user.get());
        form = dialog.clickBlankSpace();
    }

    @Test
    public void createBlankSpace()
    {
        // The name goes in together with the key the form is expected to offer, and the call waits
        // for validation to finish before submit is attempted.
        form.appendToNameAndWaitForValidation(PUBLIC_SPACE_NAME, PUBLIC_SPACE_KEY);
        final ViewPage homePage = dialog.waitForSubmitEnabledAndSubmit(ViewPage.class);

        // Permissions are read only after submit has returned the new home page, since the space
        // must exist by then.
        List<String> spacePermissionsForCreator = permissionsRpc.getPermissionsForUser(PUBLIC_SPACE_KEY, user.get().getUsername());
        List<String> spacePermissionsForOtherUsers = permissionsRpc.getPermissionsForUser(PUBLIC_SPACE_KEY, anotherUser.get().getUsername());

        assertThat(homePage.getMetadata("space-key"), is(PUBLIC_SPACE_KEY));
        assertThat(homePage.getTitle(), is(String.format(SPACE_HOME_PAGE, PUBLIC_SPACE_NAME)));
        assertThat(spacePermissionsForCreator, hasItem(VIEW_PERMISSION));
        // A public space grants view to a user who was given nothing directly.
        assertThat(spacePermissionsForOtherUsers, hasItem(VIEW_PERMISSION));
    }

    @Test
    public void createPrivateBlankSpace() throws Exception
    {
        form.appendToNameAndWaitForValidation(PRIVATE_SPACE_NAME, PRIVATE_SPACE_KEY);
        // Marking the space private must leave anotherUser with no permissions at all, which the
        // empty() check below confirms.
        form.setPermissionPrivate(true);

        final ViewPage homePage = dialog.waitForSubmitEnabledAndSubmit(ViewPage.class);

        List<String> spacePermissionsForCreator = permissionsRpc.getPermissionsForUser(PRIVATE_SPACE_KEY, user.get().getUsername());
        List<String> spacePermissionsForOtherUsers = permissionsRpc.getPermissionsForUser(PRIVATE_SPACE_KEY, anotherUser.get().getUsername());

        assertThat(homePage.getMetadata("space-key"), is(PRIVATE_SPACE_KEY));
        assertThat(homePage.getTitle(), is(String.format(SPACE_HOME_PAGE, PRIVATE_SPACE_NAME)));
        assertThat(spacePermissionsForCreator, hasItem(VIEW_PERMISSION));
        assertThat(spacePermissionsForOtherUsers, empty());
    }

    @Test
    public void canCreateASpaceFromSpaceDirectory() throws Exception
    {
        // Moving to the Space Directory leaves the dialog from setUp behind. The dialog and form
        // fields are then replaced, so that createBlankSpace drives the dialog opened here.
        SpaceDirectoryPage spaceDirectoryPage = product.visit(SpaceDirectoryPage.class);
        dialog = spaceDirectoryPage.clickAddSpaceFromBlueprint();
        form = dialog.clickBlankSpace();
        // Reuses the public-space test body, so this path must give the same key, title and
        // permissions.
        createBlankSpace();
    }

    @Test
    public void fieldsPersistWhenErrorOccurs() throws Exception
    {
        // Reusing the fixture space's name and key makes submit fail with a duplicate-key error.
        setField(SPACE_NAME_FIELD, space.get().getName());
        setField(SPACE_KEY_FIELD, space.get().getKey());
        form.setPermissionPrivate(true);

        dialog.submitExpectSpaceKeyError();

        // After the failed submit, the name, key and private flag must still hold what was
        // entered.
        assertThat(getField(SPACE_NAME_FIELD).getValue(), is(space.get().getName()));
        assertThat(getField(SPACE_KEY_FIELD).getValue(), is(space.get().getKey()));
        assertTrue(form.isPermissionPrivate());
    }

    @Test
    public void testSpaceKeyValidation()
    {
        // Validation runs as the user types, so a key that already exists shows an error before
        // submit.
        setField(SPACE_KEY_FIELD, space.get().getKey());

        PageElement spaceKeyError = getFieldError(SPACE_KEY_FIELD);

        waitUntilTrue(spaceKeyError.timed().isVisible());
        assertThat(spaceKeyError.getText(), containsString("A space with this space key already exists."));

        // While the key error shows, submit has to stay disabled.
        waitUntilFalse(dialog.isSubmitButtonEnabled());

        // Now, quote typing the rest of the key. The error message should now disappear
        appendToField(SPACE_KEY_FIELD, "a");

        // One added letter makes the key differ from the fixture's, so the error has to go away.
        waitUntilFalse(spaceKeyError.timed().isVisible());
    }

    @Test
    public void testInvalidCharacterInSpaceKeyValidationChangeError()
    {
        // Angle brackets are not ASCII letters or digits, so this key fails the character rule.
        setField(SPACE_KEY_FIELD, "<badkey>");
        final PageElement spaceKeyError = getFieldError(SPACE_KEY_FIELD);

        waitUntilTrue(spaceKeyError.timed().isVisible());
        assertThat(spaceKeyError.getText(), containsString("Space keys may only consist of ASCII letters or numbers (A-Z, a-z, 0-9)"));

        // Fix the key
        setField(SPACE_KEY_FIELD, "a");
        // "a" passes the character rule and matches no existing space, so both errors are expected
        // to clear.
        waitUntilFalse(spaceKeyError.timed().isVisible());
    }

    @Test
    public void validationNotTriggeredWhenKeyPressDoesNotChangeField() throws Exception
    {
        // Typed into the key field, SHIFT alone changes no text, so neither field's validation
        // should fire.
        setField(SPACE_KEY_FIELD, Keys.SHIFT);

        final PageElement spaceNameError = getFieldError(SPACE_NAME_FIELD);
        final PageElement spaceKeyError = getFieldError(SPACE_KEY_FIELD);

        waitUntilFalse("Pressing keys that don't change a field should not trigger validation", spaceNameError.timed().isVisible());
        waitUntilFalse("Pressing keys that don't change a field should not trigger validation", spaceKeyError.timed().isVisible());
    }

    @Test
    public void formCannotBeSubmittedWhenGoingFromValidToInvalidState() throws Exception
    {
        // Sets the name field three times: the fixture's name, then its key plus "X", then a
        // backspace that trims the "X". A key "ABC" would go "ABCX", then "ABC". The last edit
        // must leave submit disabled.
        setField(SPACE_NAME_FIELD, space.get().getName());
        setField(SPACE_NAME_FIELD, space.get().getKey() + "X");
        appendToField(SPACE_NAME_FIELD, Keys.BACK_SPACE);  // Change back to an invalid key

        waitUntilFalse(dialog.isSubmitButtonEnabled());
    }

    private PageElement getFieldError(String fieldName)
    {
        // Finds the error div that follows the named input as a sibling, e.g.
        // "input[name=spaceKey] ~ div.error". Unlike getField, this selector is not limited to
        // #create-dialog.
        return finder.find($("input[name=" + fieldName + "] ~ div.error"));
    }

    /**
     * Clears first, so the value typed in replaces any text. CharSequence allows Selenium Keys as
     * well as strings.
     */
    private void setField(String fieldName, CharSequence value)
    {
        final PageElement field = getField(fieldName);
        field.clear();
        field.type(value);
    }

    private PageElement getField(String fieldName)
    {
        // Limited to #create-dialog, so only the dialog's inputs match.
        return finder.find(By.cssSelector(String.format("#create-dialog input[name=%s]", fieldName)));
    }

    /**
     * Types without clearing, so the value is added after what the field already holds.
     */
    private void appendToField(String fieldName, CharSequence value)
    {
        final PageElement field = finder.find(By.cssSelector(String.format("#create-dialog input[name=%s]", fieldName)));
        field.type(value);
    }
}
