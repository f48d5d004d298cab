// The stand-in wiki server's experimental blueprint-instance REST paths: a draft made from a content
// blueprint, and the publishing of a draft as the current version of its page.
package standin.wiki.rest;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.template.ContentBlueprintInstance;

import java.io.IOException;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import standin.wiki.Blueprints;
import standin.wiki.Drafts;
import standin.wiki.Models;
import standin.wiki.Plugins;
import standin.wiki.Wiki;

import static standin.wiki.rest.SpaceBlueprintResource.JSON;
import static standin.wiki.rest.SpaceBlueprintResource.error;
import static standin.wiki.rest.SpaceBlueprintResource.refused;

@Path("rest/api/experimental/cc/content/blueprint")
@Produces(MediaType.APPLICATION_JSON)
public class ExperimentalContentResource {
    /**
     * A new page's draft by a user who may add pages to the content's space: its title, and the body of the
     * template of the (enabled) blueprint, with each {key} of the spec's context filled in.
     */
    @POST
    @Path("{blueprintId}/instance")
    public Response create(@PathParam("blueprintId") String blueprintId, String body) throws IOException {
        Wiki wiki = Wiki.get();
        String user = wiki.requestUser();
        ContentBlueprintInstance instance = JSON.readValue(body, ContentBlueprintInstance.class);
        String spaceKey = instance.getContent().getSpace().getKey();
        if (!wiki.canEdit(user, spaceKey)) {
            return refused(user);
        }
        Plugins.Blueprint blueprint = Plugins.blueprint(blueprintId);
        if (blueprint == null) {
            return error(Status.NOT_FOUND, "No content blueprint " + blueprintId);
        }
        Wiki.Page draft = Drafts.create(user, spaceKey, instance.getContent().getTitle());
        draft.body = Blueprints.fill(Blueprints.template(spaceKey, blueprint.template()), instance.getContentBlueprintSpec().getContext());
        return Response.ok(JSON.writeValueAsString(new ContentBlueprintInstance(Models.content(draft), instance.getContentBlueprintSpec()))).build();
    }

    /** The draft, under the title it is sent with, becomes the current version of its page. */
    @POST
    @Path("instance/{draftId}")
    public Response publish(@PathParam("draftId") long draftId, String body) throws IOException {
        Wiki wiki = Wiki.get();
        String user = wiki.requestUser();
        Wiki.Page page = wiki.pages.get(draftId);
        if (page == null || !page.status.equals("draft")) {
            return error(Status.NOT_FOUND, "No draft " + draftId);
        }
        if (!wiki.canEdit(user, page.spaceKey)) {
            return refused(user);
        }
        page.title = JSON.readValue(body, Content.class).getTitle();
        Drafts.publish(page);
        return Response.ok(JSON.writeValueAsString(Models.content(page))).build();
    }
}
