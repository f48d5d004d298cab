// Stand-in for the wiki server's base of asynchronous REST clients: builds web resources from the
// provider and runs requests on the executor, answering promises.
package com.atlassian.confluence.rest.client;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.rest.client.authentication.AuthenticatedWebResourceProvider;
import com.atlassian.util.concurrent.Promise;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.sun.jersey.api.client.WebResource;

import java.util.Arrays;
import java.util.stream.Collectors;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE;

public abstract class AbstractRemoteService<T> {
    private final AuthenticatedWebResourceProvider provider;
    private final ListeningExecutorService executor;

    protected AbstractRemoteService(AuthenticatedWebResourceProvider provider, ListeningExecutorService executor) {
        this.provider = provider;
        this.executor = executor;
    }

    protected WebResource newExperimentalRestWebResource() {
        return provider.newRestWebResource().path("rest/api/experimental");
    }

    /** Adds an expand parameter of the comma-joined names; no expansions leave the resource as it is. */
    protected WebResource addExpansions(WebResource resource, Expansion... expansions) {
        if (expansions.length == 0) {
            return resource;
        }
        return resource.queryParam("expand",
                Arrays.stream(expansions).map(Expansion::getPropertyName).collect(Collectors.joining(",")));
    }

    protected <R> Promise<R> postFuture(WebResource resource, Class<R> type, Object body) {
        return new Promise<>(executor.submit(
                () -> resource.type(APPLICATION_JSON_TYPE).accept(APPLICATION_JSON_TYPE).post(type, body)));
    }
}
