/*
 * Static Jersey helpers for integration tests. getNiceJSONClient builds the JSON client that
 * callers pass to newResource, which points a resource at a URL and adds credentials. doPut and
 * doDelete send requests and turn a server error into an exception that carries the server's error
 * code and message.
 */
package it.com.tormevex.confluence.plugins.createcontent.rest;

import com.atlassian.confluence.it.TestProperties;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.plugins.createcontent.exceptions.ResourceErrorBean;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import javax.ws.rs.core.MultivaluedMap;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.SerializationConfig;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE;

public final class TemporaryRestHelper
{
    public static Client getNiceJSONClient()
    {
        ClientConfig cfg = new DefaultClientConfig();
        JacksonJsonProvider provider = new JacksonJaxbJsonProvider();
        // With this setting off, map entries whose value is null are left out of the serialized
        // JSON.
        provider.configure(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);
        cfg.getSingletons().add(provider);
        return Client.create(cfg);
    }

    /**
     * Creates a jersey resource for generating REST requests
     *
     * @param client A jersey client instance
     * @param url    the address of the REST resource; if null, the prototype REST root of the test instance is used
     * @param user   A user object whose credentials will be used in REST authentication
     * @return a jersey resource object on which requests could be made
     */
    public static WebResource newResource(Client client, String url, User user)
    {
        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        // A null user adds no credentials, so the request is sent unauthenticated.
        if (user != null)
        {
            queryParams.add("os_username", user.getUsername());
            queryParams.add("os_password", user.getPassword());
        }

        WebResource webResource;
        // A null url falls back to the prototype REST root of the first test instance.
        if (url == null)
            webResource = client.resource(TestProperties.getBaseUrl(1) + "/rest/prototype/1/");
        else
            webResource = client.resource(url);

        // queryParams returns a new resource that adds the credentials to every request built from
        // it.
        return webResource.queryParams(queryParams);
    }

    public static <T> T doPut(WebResource webResource, Class<T> clazz, Object entity)
    {
        try
        {
            WebResource.Builder builder = webResource.type(APPLICATION_JSON_TYPE);

            // Given a class, the JSON response is read into it; with a null class the response is
            // dropped and null is returned.
            if (clazz != null)
            {
                return builder.accept(APPLICATION_JSON_TYPE).put(clazz, entity);
            }
            else
            {
                builder.put(entity);
                return null;
            }
        }
        catch (UniformInterfaceException ex)
        {
            // The error body is read as a ResourceErrorBean, and the rethrown exception keeps the
            // original response, with a message such as "Error code: <code>" followed by a blank
            // line and the server's message.
            ResourceErrorBean error = ex.getResponse().getEntity(ResourceErrorBean.class);
            throw new UniformInterfaceException("Error code: " + error.getErrorCode() + "\n\n" + error.getErrorMessage(), ex.getResponse());
        }
    }

    public static <T> T doDelete(WebResource webResource, Class<T> clazz, Object entity)
    {
        try
        {
            WebResource.Builder builder = webResource.type(APPLICATION_JSON_TYPE);

            if (clazz != null)
            {
                // Unlike a plain DELETE, this one can carry a request body, which is sent as JSON.
                return builder.accept(APPLICATION_JSON_TYPE).delete(clazz, entity);
            }
            else
            {
                builder.delete(entity);
                return null;
            }
        }
        catch (UniformInterfaceException ex)
        {
            // Errors are converted the same way as in doPut.
            ResourceErrorBean error = ex.getResponse().getEntity(ResourceErrorBean.class);
            throw new UniformInterfaceException("Error code: " + error.getErrorCode() + "\n\n" + error.getErrorMessage(), ex.getResponse());
        }
    }
}
