/*
 * Checks that saving a page created from a blueprint fires BlueprintPageCreateEvent. Once per
 * class, the hello blueprint plugin and a small helper plugin are installed. The helper plugin's
 * REST resource, given an event class name, offers "listen" and "verify" actions. The test must
 * arm the listener first, then create and save the page as an ordinary user, then ask the resource
 * whether the event was seen. All calls to the helper go through a REST session logged in as the
 * admin fixture.
 */
package it.com.tormevex.confluence.plugins.createcontent.webdriver;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.test.plugin.DefaultPluginHelper;
import com.atlassian.confluence.test.plugin.PluginHelper;
import com.atlassian.confluence.test.plugin.UploadablePlugin;
import com.atlassian.confluence.test.plugin.UploadablePluginBuilder;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import it.com.tormevex.confluence.plugins.createcontent.EventTestResource;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.confluence.test.stateless.fixtures.SpaceFixture.spaceFixture;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@RunWith(ConfluenceStatelessTestRunner.class)
public class BlueprintEventTest extends AbstractCreateContentTest
{
    private static final String EVENT_TEST_PLUGIN_NAME = "Event Test Plugin";
    /**
     * Base path of the helper resource. getResource adds the event class name and the action, e.g.
     * "/rest/event-test/1.0/" + class name + "/listen".
     */
    private static final String EVENT_TEST_REST_PATH = "/rest/event-test/1.0/";
    private static final String EVENT_TEST_PLUGIN_KEY = "event.test.plugin.key";
    /**
     * The name the plugin descriptor is stored under inside the uploaded plugin. Its contents come
     * from the classpath resource set in initialise.
     */
    private static final String PLUGIN_DESCRIPTOR_FILENAME = "atlassian-plugin.xml";

    /**
     * Creates and saves the blueprint page. Space permissions are all it needs.
     */
    @Fixture
    private static UserFixture user = userFixture().build();

    /**
     * Used only for the REST session that arms and queries the helper resource.
     */
    @Fixture
    private static UserFixture admin = userFixture().globalPermission(GlobalPermission.CONFLUENCE_ADMIN).build();

    @Fixture
    private static SpaceFixture space = spaceFixture()
            .permission(user, SpacePermission.REGULAR_PERMISSIONS)
            .permission(admin, SpacePermission.ADMIN_PERMISSIONS)
            .build();

    @BeforeClass
    public static void initialise() throws IOException
    {
        // The hello blueprint is needed by loginAndSelectHelloBlueprint in the test.
        installHelloPlugin();
        // Packs the descriptor and EventTestResource into an uploadable plugin with the key and
        // name above, then installs it through both clients.
        final UploadablePlugin plugin = new UploadablePluginBuilder(EVENT_TEST_PLUGIN_KEY, EVENT_TEST_PLUGIN_NAME)
                .addClasspathResource(PLUGIN_DESCRIPTOR_FILENAME, "event-test-plugin/event-test-atlassian-plugin.xml")
                .addJavaClass(EventTestResource.class).buildUploadablePlugin();
        PluginHelper pluginHelper = new DefaultPluginHelper(rpcClient, restClient);
        pluginHelper.installPlugin(plugin);
    }

    @Test
    public void shouldFireCreatePageEvent()
    {
        // Must come before the page is saved, or an event fired earlier would not be recorded.
        startListen(BlueprintPageCreateEvent.class);
        loginAndSelectHelloBlueprint(user.get(), space.get(), "Fire event").save();
        // eventFired turns the verify status into a boolean, so a status other than 200 fails this
        // line.
        assertTrue(eventFired(BlueprintPageCreateEvent.class));
    }

    private void startListen(Class<? extends ConfluenceEvent> eventClass)
    {
        // Requires 200, so a helper that cannot start listening fails here and not later as a
        // missed event.
        final ClientResponse response = getResource(eventClass, "listen").post(ClientResponse.class);
        assertThat(response.getStatus(), is(200));
    }

    private boolean eventFired(Class<? extends ConfluenceEvent> eventClass)
    {
        // Only the status is read. 200 means the event was recorded, and any other code gives
        // false.
        final ClientResponse response = getResource(eventClass, "verify").get(ClientResponse.class);
        return response.getStatus() == 200;
    }

    private WebResource.Builder getResource(Class<? extends ConfluenceEvent> eventClass, String method)
    {
        // Each call opens a new admin session and sends JSON, building the path from the event
        // class's full name and the action.
        return restClient.createSession(admin.get()).resource(EVENT_TEST_REST_PATH + eventClass.getName() + "/" + method).type(MediaType.APPLICATION_JSON_TYPE);
    }

}
