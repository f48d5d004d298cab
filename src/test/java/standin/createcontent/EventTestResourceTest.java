/*
 * Installs a plugin built around EventTestResource once for the class, then calls its REST paths
 * as admin. POST to listen registers an event class name, and GET on verify answers 204 until an
 * event of that class is published and 200 after it. POST to clear makes verify answer 204 again.
 */
package standin.createcontent;

import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.test.plugin.DefaultPluginHelper;
import com.atlassian.confluence.test.plugin.UploadablePluginBuilder;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.confluence.plugins.createcontent.EventTestResource;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.wiki.Events;

import static org.junit.Assert.assertEquals;

/** The event-test plugin's resource through its REST paths, once the uploaded plugin is installed. */
public class EventTestResourceTest {
    /**
     * The event's fully qualified class name is the path segment that identifies it.
     */
    private static final String EVENT = BlueprintPageCreateEvent.class.getName();
    private static final ConfluenceRestClient REST = new ConfluenceRestClient();

    @BeforeClass
    public static void install() {
        // Builds the uploadable plugin from the classpath descriptor and the resource class, and
        // installs it before any test runs.
        new DefaultPluginHelper(new ConfluenceRpcClient(), REST).installPlugin(new UploadablePluginBuilder("event.test.plugin.key", "Event Test Plugin")
                .addClasspathResource("atlassian-plugin.xml", "event-test-plugin/event-test-atlassian-plugin.xml")
                .addJavaClass(EventTestResource.class).buildUploadablePlugin());
    }

    private static int call(String path, boolean post) {
        var resource = REST.getAdminSession().resource("/rest/event-test/1.0/" + path);
        // Sends a POST or a GET with no body and returns only the status code.
        return (post ? resource.post(ClientResponse.class) : resource.get(ClientResponse.class)).getStatus();
    }

    @Test
    public void verifyIsNoContentForANameNeverRegistered() {
        // A name that was never listened for also answers 204, not an error status.
        assertEquals(204, call("never.registered.Event/verify", false));
    }

    @Test
    public void verifyIsNoContentUntilFiredThenOk() {
        // Listen must come first. The 204 before any publish shows that nothing has been recorded
        // yet.
        assertEquals(200, call(EVENT + "/listen", true));
        assertEquals(204, call(EVENT + "/verify", false));
        // Publishes the event directly through Events.PUBLISHER instead of creating a page from a
        // blueprint.
        Events.PUBLISHER.publish(new BlueprintPageCreateEvent(this));
        assertEquals(200, call(EVENT + "/verify", false));
    }

    @Test
    public void clearForgetsAll() {
        call(EVENT + "/listen", true);
        Events.PUBLISHER.publish(new BlueprintPageCreateEvent(this));
        // After clear, verify answers 204 again, even though the event was published after listen.
        assertEquals(200, call("clear", true));
        assertEquals(204, call(EVENT + "/verify", false));
    }
}
