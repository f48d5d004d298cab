/*
 * Tests for the admin cleanup endpoint, which removes edited blueprint templates left behind by
 * deleted spaces. Each test edits the howdy template in its own space and deletes that space. It
 * then sends DELETE to /rest/create-dialog/1.0/admin/cleanup and checks the number of spaces
 * returned. If the create-content plugin is disabled during the deletion, the test expects 1. If
 * the plugin stays enabled, the deletion itself should clear the template, so the test expects 0.
 */
package it.com.tormevex.confluence.plugins.createcontent.webdriver;

import com.atlassian.confluence.test.plugin.Plugin;
import com.atlassian.confluence.test.plugin.SimplePlugin;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.util.test.annotations.ExportedTestClass;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentTemplateRef;

import it.com.tormevex.confluence.plugins.createcontent.pageobjects.BlueprintSpaceTemplatesPage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

/**
 * Tests cleanup of content blueprints belonging to removed spaces.
 */
@RunWith(ConfluenceStatelessTestRunner.class)
@ExportedTestClass
public class ExportedBlueprintTemplatesTest extends AbstractCreateContentTest
{
    /**
     * Key of the create-content plugin; the first test disables it around the space deletion.
     */
    private static final Plugin CREATE_CONTENT_PLUGIN = new SimplePlugin("com.atlassian.confluence.plugins.confluence-create-content-plugin");

    @Fixture
    private static UserFixture admin = userFixture().globalPermission(GlobalPermission.CONFLUENCE_ADMIN).build();

    /**
     * Each test uses its own space, so the count one test expects is not changed by the other
     * test's deletion.
     */
    @Fixture
    private static SpaceFixture space1 = SpaceFixture.spaceFixture().permission(admin, SpacePermission.ADMIN_PERMISSIONS).build();

    @Fixture
    private static SpaceFixture space2 = SpaceFixture.spaceFixture().permission(admin, SpacePermission.ADMIN_PERMISSIONS).build();

    @BeforeClass
    public static void initialise()
    {
        installHelloPlugin();
    }

    @Before
    public void setUp()
    {
        refreshAoTables();
    }

    @Test
    public void testContentBlueprintsForRemovedSpacesAreCleanedUp()
    {
        final BlueprintSpaceTemplatesPage templatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, space1.get());
        templatesPage.editAndSaveTemplateContent(ItContentTemplateRef.HOWDY_TEMPLATE, "Foo");
        // Deleting the space while the plugin is disabled leaves the edited template behind. The
        // plugin is enabled again before the cleanup call.
        restClient.getAdminSession().plugin().disablePlugin(CREATE_CONTENT_PLUGIN);
        deleteSpaceIfExists(space1.get().getKey());
        restClient.getAdminSession().plugin().enablePlugin(CREATE_CONTENT_PLUGIN);

        int totalSpaces = restClient.getAdminSession()
                .resource("/rest/create-dialog/1.0/admin/cleanup")
                .delete(Integer.class);

        // Exactly one space is left to clean up: space1.
        assertThat(totalSpaces, is(1));
    }

    @Test
    public void testContentBlueprintAreCleanedUpOnSpaceRemoval()
    {
        final BlueprintSpaceTemplatesPage templatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, space2.get());
        templatesPage.editAndSaveTemplateContent(ItContentTemplateRef.HOWDY_TEMPLATE, "Bar");
        // Deleted while the plugin is enabled, so the endpoint should find nothing left for
        // space2.
        deleteSpaceIfExists(space2.get().getKey());

        int totalSpaces = restClient.getAdminSession()
                .resource("/rest/create-dialog/1.0/admin/cleanup")
                .delete(Integer.class);

        assertThat(totalSpaces, is(0));
    }

}
