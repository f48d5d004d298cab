/*
 * Implements the blueprint client over Jersey. Both calls build a path under the shared
 * "cc/content" root, add any requested expansions, and POST the given object as the body. The
 * result comes back as a Promise of the reply type instead of being read synchronously.
 */
package it.com.tormevex.confluence.plugins.createcontent.rest.client;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.template.ContentBlueprintInstance;
import com.atlassian.confluence.api.service.content.ContentBlueprintService;
import com.atlassian.confluence.rest.client.AbstractRemoteService;
import com.atlassian.confluence.rest.client.authentication.AuthenticatedWebResourceProvider;
import com.atlassian.util.concurrent.Promise;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.sun.jersey.api.client.WebResource;

public class RemoteExperimentalContentBlueprintServiceImpl extends AbstractRemoteService<ContentBlueprintService> implements RemoteExperimentalContentBlueprintService
{
    public RemoteExperimentalContentBlueprintServiceImpl(AuthenticatedWebResourceProvider authenticatedWebResourceProvider, ListeningExecutorService executorService)
    {
        super(authenticatedWebResourceProvider, executorService);
    }

    @Override
    public Promise<ContentBlueprintInstance> createInstance(ContentBlueprintInstance contentBlueprintInstance, Expansion... expansions)
    {
        // Builds ".../cc/content/blueprint/{blueprintId}/instance". The instance must already
        // carry a spec with a blueprint id, because the URL is built from it before anything is
        // sent.
        WebResource resource = newContentWebResource()
                .path("blueprint")
                .path(contentBlueprintInstance.getContentBlueprintSpec().getBlueprintId().serialise())
                .path("instance");
        resource = addExpansions(resource, expansions);
        return postFuture(resource, ContentBlueprintInstance.class, contentBlueprintInstance);
    }

    /**
     * Shared root for both requests: "cc/content" under the base resource that the parent class
     * gives for the experimental REST API.
     */
    public WebResource newContentWebResource()
    {
        return newExperimentalRestWebResource().path("cc").path("content");
    }

    @Override
    public Promise<Content> publishInstance(Content draftContent, Expansion... expansions)
    {
        // Here the draft id, not a blueprint id, ends the path:
        // ".../cc/content/blueprint/instance/{draftId}". The whole draft is sent as the body.
        WebResource resource = newContentWebResource().path("blueprint").path("instance").path(draftContent.getId().serialise());
        return postFuture(addExpansions(resource, expansions), Content.class, draftContent);
    }
}
