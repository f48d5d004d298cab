// The stand-in wiki server's collaborative-editing REST paths: the config status and edit tokens.
package standin.wiki.rest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

import standin.wiki.Wiki;

@Path("rest/synchrony/1.0")
@Produces(MediaType.APPLICATION_JSON)
public class SynchronyResource {
    @GET
    @Path("config/status")
    public Response status() {
        Wiki wiki = Wiki.get();
        if (!wiki.hasGlobalPermission(wiki.requestUser(), "SYSTEM_ADMIN")) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("synchronyEnabled", wiki.siteFeatures.contains("site-wide.synchrony"));
        status.put("sharedDraftsEnabled", wiki.siteFeatures.contains("site-wide.shared-drafts"));
        status.put("sharedDraftsExplicitlyDisabled", wiki.siteFeatures.contains("site-wide.shared-drafts.disable"));
        status.put("registrationComplete", wiki.settings.containsKey("synchrony.app.id"));
        status.put("appId", wiki.settings.get("synchrony.app.id"));
        status.put("serviceUrl", wiki.settings.get("synchrony.service.url"));
        return Response.ok(new JSONObject(status).toString()).build();
    }

    /** A token for editing the page, for a caller who may edit it; 401 for any other. */
    @GET
    @Path("token/{contentId}/generate")
    public Response token(@PathParam("contentId") long contentId) {
        Wiki wiki = Wiki.get();
        Wiki.Page page = wiki.pages.get(contentId);
        if (page == null || !wiki.canEdit(wiki.requestUser(), page.spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        return Response.ok(new JSONObject(Map.of("synchronyToken", UUID.randomUUID().toString())).toString()).build();
    }
}
