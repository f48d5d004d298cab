/*
 * Installs the hello-blueprint plugin and creates the space DOC. It then uses the REST client
 * service to create a draft instance of the blueprint with the context name=Ann, and publishes
 * that draft. The test checks that the draft and the published page share one id, that the status
 * goes from DRAFT to CURRENT, and that the title and the body rendered from the context are kept.
 * The plugin is uninstalled before the assertions run, so a failed assertion still leaves it
 * removed.
 */
package it.com.tormevex.confluence.plugins.createcontent.rest.client;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.template.ContentBlueprintId;
import com.atlassian.confluence.api.model.content.template.ContentBlueprintInstance;
import com.atlassian.confluence.api.model.content.template.ContentBlueprintSpec;
import com.atlassian.confluence.it.TestProperties;
import com.atlassian.confluence.rest.client.authentication.AuthenticatedWebResourceProvider;
import com.google.common.util.concurrent.MoreExecutors;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.junit.Test;

import standin.wiki.NewSpace;
import standin.wiki.Plugins;

import static org.junit.Assert.assertEquals;

public class RemoteExperimentalContentBlueprintServiceTests {
    @Test
    public void createsAndPublishesAnInstance() throws Exception {
        // install returns the plugin's key, which becomes the prefix of the blueprint id
        // "<key>:hello-blueprint".
        String plugin = Plugins.install("plugins/hello-blueprint.xml", List.of());
        NewSpace.create("admin", "DOC", "Docs", false);

        AuthenticatedWebResourceProvider provider = new AuthenticatedWebResourceProvider(
                Client.create(new DefaultClientConfig(JacksonJsonProvider.class)), TestProperties.getBaseUrl(1));
        // The provider sends the admin's credentials with each request.
        provider.setAuthContext("admin", "admin".toCharArray());
        // Guava's direct executor service runs each task on the calling thread, so the futures are
        // already complete when get() is called.
        RemoteExperimentalContentBlueprintService service =
                new RemoteExperimentalContentBlueprintServiceImpl(provider, MoreExecutors.newDirectExecutorService());
        Content page = Content.builder(ContentType.PAGE).title("Minutes").space(new Space("DOC", "Docs", null)).build();
        ContentBlueprintInstance draft = service.createInstance(new ContentBlueprintInstance(page,
                new ContentBlueprintSpec(new ContentBlueprintId(plugin + ":hello-blueprint"), Map.of("name", "Ann")))).get();
        // Publishing takes the draft's content, and the result keeps the draft's id.
        Content published = service.publishInstance(draft.getContent()).get();
        Plugins.uninstall(plugin);

        assertEquals(ContentStatus.DRAFT, draft.getContent().getStatus());
        assertEquals(draft.getContent().getId(), published.getId());
        assertEquals(ContentStatus.CURRENT, published.getStatus());
        assertEquals("Minutes", published.getTitle());
        // In storage format the body is the template with "name" filled in as "Ann".
        assertEquals("<p>Hello, Ann.</p>", published.getBody(ContentRepresentation.STORAGE));
    }
}
