// The stand-in wiki server's create-content admin REST paths: cleanup of templates left by removed spaces.
package standin.wiki.rest;

import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import standin.wiki.Blueprints;
import standin.wiki.Wiki;

@Path("rest/create-dialog/1.0/admin")
@Produces(MediaType.APPLICATION_JSON)
public class CreateDialogAdminResource {
    /** Removes templates whose space is gone; answers how many spaces they belonged to. */
    @DELETE
    @Path("cleanup")
    public Response cleanup() {
        return admin() ? Response.ok(String.valueOf(Blueprints.cleanup())).build() : Response.status(Response.Status.FORBIDDEN).build();
    }

    /** The stand-in keeps its tables in memory: there is nothing to refresh. */
    @POST
    @Path("refreshAoTables")
    public Response refreshAoTables() {
        return Response.status(admin() ? Response.Status.NO_CONTENT : Response.Status.FORBIDDEN).build();
    }

    private static boolean admin() {
        Wiki wiki = Wiki.get();
        return wiki.hasGlobalPermission(wiki.requestUser(), "CONFLUENCE_ADMIN");
    }
}
