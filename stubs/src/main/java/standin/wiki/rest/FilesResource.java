// The stand-in wiki server's files REST paths: a page's file by attachment id, and comments on file versions.
package standin.wiki.rest;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

import standin.wiki.Files;
import standin.wiki.Wiki;

/** A file's id is its attachment's id. */
@Path("rest/files/1.0/files")
@Produces(MediaType.APPLICATION_JSON)
public class FilesResource {
    @GET
    @Path("content/{pageId}/byAttachmentId")
    public Response file(@PathParam("pageId") long pageId, @QueryParam("attachmentId") long attachmentId) {
        Wiki wiki = Wiki.get();
        Files.File file = Files.files.get(attachmentId);
        if (file == null || file.pageId != pageId || !wiki.hasSpacePermission(wiki.requestUser(), wiki.pages.get(pageId).spaceKey, "VIEW")) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok(new JSONObject().put("id", file.id).toString()).build();
    }

    /** Adds a comment (a reply when parentId is not 0) on the given version of the file. */
    @POST
    @Path("{fileId}/comments")
    public Response add(@PathParam("fileId") long fileId, @QueryParam("attachmentVersion") int version, String body) {
        JSONObject input = new JSONObject(body);
        try {
            Files.Comment comment = Files.comment(Wiki.get().requestUser(), Files.files.get(fileId), version,
                    input.optLong("parentId"), input.optString("commentBody"), input.optBoolean("resolved"));
            return json(comment);
        } catch (SecurityException e) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
    }

    /** Changes the comment's body (when given) and its resolved state. */
    @PUT
    @Path("{fileId}/comments/{commentId}")
    public Response update(@PathParam("commentId") long commentId, String body) {
        JSONObject input = new JSONObject(body);
        Files.Comment comment = Files.comments.get(commentId);
        Files.updateComment(Wiki.get().requestUser(), comment, input.optString("commentBody", null), input.optBoolean("resolved"));
        return json(comment);
    }

    @DELETE
    @Path("{fileId}/comments/{commentId}")
    public Response delete(@PathParam("commentId") long commentId) {
        Files.deleteComment(Wiki.get().requestUser(), Files.comments.get(commentId));
        return Response.noContent().build();
    }

    private static Response json(Files.Comment comment) {
        return Response.ok(new JSONObject().put("id", comment.id).put("parentId", comment.parentId)
                .put("commentBody", comment.body).put("resolved", comment.resolved).toString()).build();
    }
}
