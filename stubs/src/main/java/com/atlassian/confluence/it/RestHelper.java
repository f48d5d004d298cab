// Stand-in for the wiki server's REST test helper: Jersey requests authenticated by query parameters.
package com.atlassian.confluence.it;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;

public class RestHelper {
    private static final Client CLIENT = Client.create(new DefaultClientConfig(JacksonJsonProvider.class));

    /** A null user gives a request without credentials. */
    public static WebResource newResource(String url, User user) {
        WebResource resource = CLIENT.resource(url);
        return user == null ? resource : resource.queryParam("os_username", user.getUsername()).queryParam("os_password", user.getPassword());
    }

    public static <T> T doGet(WebResource resource, Class<T> type, String mediaType) {
        return resource.accept(mediaType).get(type);
    }

    public static void doDeleteJson(String url, User user) {
        newResource(url, user).accept("application/json").delete();
    }
}
