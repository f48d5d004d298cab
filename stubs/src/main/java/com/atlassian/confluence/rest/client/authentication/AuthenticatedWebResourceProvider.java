// Stand-in for the wiki server's REST client provider: Jersey web resources at the stand-in server's base
// URL, carrying basic auth of the context it is given, or none.
package com.atlassian.confluence.rest.client.authentication;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

public class AuthenticatedWebResourceProvider {
    private final Client client;
    private final String baseUrl;
    private HTTPBasicAuthFilter auth;

    public AuthenticatedWebResourceProvider(Client client, String baseUrl) {
        this.client = client;
        this.baseUrl = baseUrl;
    }

    public void setAuthContext(String username, char[] password) {
        auth = new HTTPBasicAuthFilter(username, new String(password));
    }

    public void clearAuthContext() {
        auth = null;
    }

    public WebResource newRestWebResource() {
        WebResource resource = client.resource(baseUrl);
        if (auth != null) {
            resource.addFilter(auth);
        }
        return resource;
    }
}
