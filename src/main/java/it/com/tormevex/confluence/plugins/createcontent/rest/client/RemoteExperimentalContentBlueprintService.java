/*
 * Declares an asynchronous client for experimental blueprint REST calls: one call creates a
 * blueprint instance, and the other publishes a draft, each returning a Promise of the server's
 * reply.
 */
package it.com.tormevex.confluence.plugins.createcontent.rest.client;

import com.atlassian.annotations.ExperimentalApi;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.template.ContentBlueprintInstance;
import com.atlassian.util.concurrent.Promise;

@ExperimentalApi
public interface RemoteExperimentalContentBlueprintService
{
    /**
     * The draft's id selects which blueprint instance is published, and the expansions shape the
     * returned Content.
     */
    Promise<Content> publishInstance(Content draftContent, Expansion... expansions);

    Promise<ContentBlueprintInstance> createInstance(ContentBlueprintInstance contentBlueprintInstance, Expansion... expansions);
}
