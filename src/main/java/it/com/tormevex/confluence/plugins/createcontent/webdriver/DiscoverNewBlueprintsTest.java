/*
 * Browser tests for the create dialog's banner that counts new blueprint items, and for the new
 * flags on each item. Before each test, the browser's local storage is cleared and a baseline is
 * taken. The baseline is the banner count the regular user sees, minus the two entries this class
 * expects from the hello plugin. Each test then checks counts against that baseline after one
 * action: filtering, using a blueprint, going back from its wizard, dismissing the banner,
 * disabling a blueprint in one space, or removing a user. The user and space fixtures are static
 * fields, and anonymous access is turned off after every test.
 */
package it.com.tormevex.confluence.plugins.createcontent.webdriver;

import com.atlassian.confluence.api.model.people.Anonymous;
import com.atlassian.confluence.plugins.createcontent.impl.DefaultUserStorageService;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.test.stateless.rules.FlushIndexQueueRule;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentBlueprint;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.pageobjects.elements.query.TimedQuery;

import it.com.tormevex.confluence.plugins.createcontent.pageobjects.BlueprintSpaceTemplatesPage;
import it.com.tormevex.confluence.plugins.createcontent.pageobjects.HelloBlueprintWizard;

import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.confluence.test.stateless.fixtures.SpaceFixture.spaceFixture;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

/**
 * Tests the "Discover New Blueprints" feature.
 */
@RunWith (ConfluenceStatelessTestRunner.class)
public class DiscoverNewBlueprintsTest extends AbstractCreateContentTest
{
    // Matches the whole banner link text, such as "3 new items" or "1 new item", and captures the
    // count in group 1. Because callers use matches(), any other text, such as "Show all", fails
    // to match.
    private static final Pattern NEW_ITEMS_REGEX = Pattern.compile("([0-9]+) new items?");

    // Gives removeUser a way to flush the index queue after a user is deleted.
    @Rule
    public FlushIndexQueueRule flushIndexRule = new FlushIndexQueueRule();

    @Fixture
    private static UserFixture user = userFixture().build();

    // A separate user that only the removal test logs in as and then deletes, so deleting it
    // leaves the user fixture intact for the other tests.
    @Fixture
    private static UserFixture userToRemove = userFixture().build();

    // Admin account used to disable a blueprint per space; it has admin rights on both spaces
    // below.
    @Fixture
    private static UserFixture admin = userFixture().globalPermission(GlobalPermission.CONFLUENCE_ADMIN).build();

    // Grants both regular users normal rights here, so either of them can open the create dialog
    // and create pages in this space.
    @Fixture
    private static SpaceFixture space = spaceFixture()
            .permission(user, SpacePermission.REGULAR_PERMISSIONS)
            .permission(userToRemove, SpacePermission.REGULAR_PERMISSIONS)
            .permission(admin, SpacePermission.ADMIN_PERMISSIONS)
            .build();

    // Second space, administered only by admin; disabling the hello blueprint here must not change
    // the counts shown for space.
    @Fixture
    private static SpaceFixture anotherSpace = spaceFixture().permission(admin, SpacePermission.ADMIN_PERMISSIONS).build();

    // Count of new items that are not from the add-on, recomputed before each test. Every expected
    // count is this value plus 2, or plus 1 once one add-on item is no longer new.
    private int numNewBPsBaseline;

    @BeforeClass
    public static void initialise()
    {
        installHelloPlugin();
    }

    @Before
    public void setUp() throws Exception
    {
        // Clear local storage for each test.
        product.getTester().getDriver().executeScript("localStorage && localStorage.clear();");
        // Runs after local storage is cleared, so every test reads its baseline from the same
        // browser state.
        setNumNewBpsBaseline();
    }

    @After
    public void disableAnonymousAccess()
    {
        // Runs after every test, even tests that never enabled anonymous access, so the anonymous
        // test's change cannot carry into later tests.
        rpcClient.getAdminSession().getSystemComponent().disableAnonymousAccess();
    }

    // Logs in as user, reads the banner count and subtracts 2. For example, a banner reading "5
    // new items" gives a baseline of 3. It fails if the text does not match or the result is
    // negative, then logs out so each test does its own login.
    private void setNumNewBpsBaseline()
    {
        final BlueprintDialog createDialog = loginAndOpenCreateDialog(user.get());
        // Waits for the banner first; reading the link text before it renders would fail the
        // pattern match.
        Poller.waitUntilTrue(createDialog.isNewBannerPresent());
        Matcher matcher = NEW_ITEMS_REGEX.matcher(createDialog.getDiscoverNewBanner().getLinkText());
        assertThat(matcher.matches(), is(true));
        numNewBPsBaseline = Integer.parseInt(matcher.group(1)) - 2; // 2 items added in hello blueprint

        // Sanity check
        assertThat(numNewBPsBaseline >= 0, is(true));

        product.logOut();
    }

    // Parses the count from a banner message and tests it with the given predicate. It fails first
    // if the message is not in the "N new item(s)" form, and the failure text includes the parsed
    // count.
    private void assertNewItems(final String message, final Predicate<Integer> checker)
    {
        final Matcher matcher = NEW_ITEMS_REGEX.matcher(message);
        assertThat(matcher.matches(), is(true));
        final Integer num = Integer.parseInt(matcher.group(1));
        assertThat(String.format("There were %s new items, not as expected", num), checker.test(num));
    }

    @Test
    public void discoverNewBannerAppearsIfNewItemsAreFound()
    {
        final BlueprintDialog createDialog = loginAndOpenCreateDialog(user.get());

        Poller.waitUntilTrue(createDialog.isNewBannerPresent());
        // Expects baseline + 2, because both add-on entries are still unused by this user at this
        // point.
        assertNewItems(
                createDialog.getDiscoverNewBanner().getLinkText(),
                num -> num ==  numNewBPsBaseline + 2); // 2 items from add-on

        // Ensure new flags are present on the new items.
        assertThat(createDialog.hasNewFlag(HELLO_BLUEPRINT_CREATE_DIALOG_ENTRY), is(true));
        assertThat(createDialog.hasNewFlag(HOWDY_BLUEPRINT_CREATE_DIALOG_ENTRY), is(true));
    }

    @Test
    public void discoverNewBannerIsNotShownForAnonymousUser()
    {
        // Enable anonymous access.
        rpcClient.getAdminSession().getSystemComponent().enableAnonymousAccess();
        // Anonymous principal given view and edit rights on space, so an unauthenticated visitor
        // can reach the create dialog there.
        final Anonymous anonymous = new Anonymous(null, null);
        restClient.getAdminSession().permissions()
                .addSpacePermissions(space.get(), anonymous, SpacePermission.PAGE_EDIT, SpacePermission.VIEW);

        // Opened without logging in, so the dialog is viewed anonymously; waitUntilFalse passes
        // only once the banner is absent.
        final BlueprintDialog createDialog = openCreateDialog();
        Poller.waitUntilFalse(createDialog.isNewBannerPresent());
    }

    @Test
    public void createDialogFilterItemsWhenClickingOnDiscoverNewBannerShowNewLink()
    {
        final BlueprintDialog createDialog = loginAndOpenCreateDialog(user.get());
        // Turns the new filter on straight away, without waiting for the banner's count text.
        createDialog.getDiscoverNewBanner().toggleNewFilter();

        // Banner should be present, and title is updated.
        Poller.waitUntilTrue(createDialog.isNewBannerPresent());
        // With the filter on, the link reads "Show all", which assertNewItems could not parse, so
        // it is compared directly.
        assertThat(createDialog.getDiscoverNewBanner().getLinkText(), is("Show all"));

        // Ensure new flags are present on the new items.
        assertThat(createDialog.hasNewFlag(HELLO_BLUEPRINT_CREATE_DIALOG_ENTRY), is(true));
        assertThat(createDialog.hasNewFlag(HOWDY_BLUEPRINT_CREATE_DIALOG_ENTRY), is(true));

        // New filter is on, so number of displayed items on dialog should be the same as new items.
        Poller.waitUntilTrue(createDialog.isNewBannerPresent());
        // With the filter on, every displayed item is a new one, so both the new count and the
        // total must equal baseline + 2. Timed queries let the dialog finish re-rendering after
        // the toggle.
        Poller.waitUntilEquals(numNewBPsBaseline + 2, getNumberOfNewItemsTimed(createDialog));

        Poller.waitUntilEquals(numNewBPsBaseline + 2, getNumberOfItemsTimed(createDialog));
    }

    @Test
    public void createDialogShowsAllItemsWhenClickingOnDiscoverNewBannerShowAllLink()
    {
        final BlueprintDialog createDialog = loginAndOpenCreateDialog(user.get());
        // Total taken before any filtering; it is compared at the end to show that the second
        // toggle brings back the full list.
        final int allItemsNo = createDialog.getNumItems();

        // Show new items only.
        Poller.waitUntilTrue(createDialog.isNewBannerPresent());
        createDialog.getDiscoverNewBanner().toggleNewFilter();

        // Show all items.
        assertThat(createDialog.getDiscoverNewBanner().getLinkText(), is("Show all"));
        // The second toggle turns the filter off again, so the link should go back to the count
        // form.
        createDialog.getDiscoverNewBanner().toggleNewFilter();

        // Ensure the link text has been changed back.
        Poller.waitUntilTrue(createDialog.isNewBannerPresent());
        assertNewItems(
                createDialog.getDiscoverNewBanner().getLinkText(),
                num -> num ==  numNewBPsBaseline + 2); // 2 items from add-on

        assertThat(createDialog.hasNewFlag(HELLO_BLUEPRINT_CREATE_DIALOG_ENTRY), is(true));
        assertThat(createDialog.hasNewFlag(HOWDY_BLUEPRINT_CREATE_DIALOG_ENTRY), is(true));
        assertThat(createDialog.getNumItems(), is(allItemsNo));
    }

    @Test
    public void newItemAlreadyUsedDoesNotAppearAsNew()
    {
        final HelloBlueprintWizard helloBlueprintWizard = loginAndChooseBlueprint(
                user.get(),
                space.get(),
                HelloBlueprintWizard.class,
                HELLO_BLUEPRINT_CREATE_DIALOG_ENTRY);

        // Saving a page from the hello blueprint marks that entry as used. A random title keeps
        // the page name unique within the shared space.
        helloBlueprintWizard.fillDefaultsAndSave(UUID.randomUUID().toString());
        // Reopened in the same logged-in session, with no new login.
        final BlueprintDialog createDialog = openCreateDialog();

        // One fewer new item: the hello entry loses its flag, and the howdy entry keeps it.
        assertNewItems(
                createDialog.getDiscoverNewBanner().getLinkText(),
                num -> num ==  numNewBPsBaseline + 1); // 1 item after using a bp item
        assertThat(createDialog.hasNewFlag(HELLO_BLUEPRINT_CREATE_DIALOG_ENTRY), is(false));
        assertThat(createDialog.hasNewFlag(HOWDY_BLUEPRINT_CREATE_DIALOG_ENTRY), is(true));
    }

    @Test
    public void discoverNewBannerDoesNotAppearAgainOnceDismissedButNewFlagIsShown()
    {
        BlueprintDialog createDialog = loginAndOpenCreateDialog(user.get());

        Poller.waitUntilTrue(createDialog.isNewBannerPresent());
        // Dismiss, then cancel to close the dialog. Reopening must not show the banner, while the
        // per-item flags still appear.
        createDialog.getDiscoverNewBanner().dismiss();
        createDialog.cancel();

        createDialog = openCreateDialog();
        Poller.waitUntilFalse(createDialog.isNewBannerPresent());

        // Ensure new flags are present
        assertThat(createDialog.hasNewFlag(HELLO_BLUEPRINT_CREATE_DIALOG_ENTRY), is(true));
        assertThat(createDialog.hasNewFlag(HOWDY_BLUEPRINT_CREATE_DIALOG_ENTRY), is(true));
    }

    @Test
    public void discoverNewBannerDoesNotAppearIfNewBlueprintIsDisabledInSpace()
    {
        // The admin disables the hello blueprint only in anotherSpace, then opens the create
        // dialog as admin, using the baseline taken for user.
        final BlueprintSpaceTemplatesPage templatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, anotherSpace.get());
        templatesPage.disable(ItContentBlueprint.HELLO_BLUEPRINT);
        BlueprintDialog createDialog = openCreateDialog();

        // The hello blueprint is disabled in another space, so there should be 1 + <baseline> new items there.
        createDialog.openSpaceSelect().selectSpace(anotherSpace.get());
        Poller.waitUntilTrue(createDialog.isNewBannerPresent());
        // In anotherSpace only the howdy entry remains new, giving baseline + 1. Switching back to
        // space, where both entries are enabled, gives baseline + 2.
        Poller.waitUntilEquals(numNewBPsBaseline + 1, getNumberOfNewItemsTimed(createDialog));

        // Since the modules for the space fixture are still enabled, there are 2 + <baseline> new items
        createDialog.openSpaceSelect().selectSpace(space.get());
        Poller.waitUntilTrue(createDialog.isNewBannerPresent());
        Poller.waitUntilEquals(numNewBPsBaseline + 2, getNumberOfNewItemsTimed(createDialog));
    }

    @Test
    public void blueprintItemIsNotNewIfSelectedThenUsingBackButton()
    {
        final HelloBlueprintWizard helloBlueprintWizard = loginAndChooseBlueprint(
                user.get(),
                space.get(),
                HelloBlueprintWizard.class,
                HELLO_BLUEPRINT_CREATE_DIALOG_ENTRY);
        // Choosing the hello entry and then going back counts as using it. So the count is
        // baseline + 1 both before and after the new filter is turned on.
        final BlueprintDialog blueprintDialog = helloBlueprintWizard.back();

        assertThat(blueprintDialog.hasNewFlag(HELLO_BLUEPRINT_CREATE_DIALOG_ENTRY), is(false));
        assertThat(blueprintDialog.hasNewFlag(HOWDY_BLUEPRINT_CREATE_DIALOG_ENTRY), is(true));
        Poller.waitUntilEquals(numNewBPsBaseline + 1, getNumberOfNewItemsTimed(blueprintDialog));
        blueprintDialog.getDiscoverNewBanner().toggleNewFilter();
        Poller.waitUntilEquals(numNewBPsBaseline + 1, getNumberOfNewItemsTimed(blueprintDialog));
    }

    @Test
    public void testBlueprintDiscoveryRecordsAreClearedWhenUserRemoved()
    {
        // Reads the stored discovery list from bandana, keyed by the storage service class name
        // and "quick-create". Before this user ever opens the dialog, it must not contain the
        // username.
        String discoveryList = restClient.getAdminSession()
                .bandana()
                .get(DefaultUserStorageService.class.getName(), "quick-create");

        assertThat(discoveryList, not(containsString(userToRemove.get().getUsername())));

        final BlueprintDialog createDialog = loginAndOpenCreateDialog(userToRemove.get());

        // Opening the dialog and seeing the banner records this user, so the list read next must
        // contain the name.
        Poller.waitUntilTrue(createDialog.isNewBannerPresent());

        discoveryList = restClient.getAdminSession()
                .bandana()
                .get(DefaultUserStorageService.class.getName(), "quick-create");

        assertThat(discoveryList, containsString(userToRemove.get().getUsername()));

        // After removal the name must be gone, which checks that deleting a user clears its
        // discovery record.
        removeUser(userToRemove.get());

        discoveryList = restClient.getAdminSession()
                .bandana()
                .get(DefaultUserStorageService.class.getName(), "quick-create");

        assertThat(discoveryList, not(containsString(userToRemove.get().getUsername())));
    }

    // Removes the user by username through the admin RPC session, then flushes the index queue
    // before the test reads the stored list again.
    private void removeUser(final UserWithDetails userToRemove)
    {
        rpcClient.getAdminSession().getUserComponent().removeUser(userToRemove.getUsername());
        flushIndexRule.flushIndexQueue();
    }

    private TimedQuery<Integer> getNumberOfItemsTimed(final BlueprintDialog dialog)
    {
        // Wraps getNumItems as a timed query with a fixed timeout of 5000 for any timeout type.
        // Poller re-reads it until it equals the expected value or the timeout ends.
        return Queries.forSupplier(timeoutType -> 5000L, dialog::getNumItems);
    }

    private TimedQuery<Integer> getNumberOfNewItemsTimed(final BlueprintDialog dialog)
    {
        // Same as getNumberOfItemsTimed, but polls the count of items flagged as new.
        return Queries.forSupplier(timeoutType -> 5000L, dialog::getNumNewItems);
    }
}
