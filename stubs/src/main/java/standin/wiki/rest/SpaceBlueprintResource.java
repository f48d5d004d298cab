// The stand-in wiki server's space-blueprint REST paths of the create dialog, and the module switch that
// enables (PUT) or disables (DELETE) a space blueprint; refusals answer an error body.
package standin.wiki.rest;

import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.plugins.createcontent.rest.SpaceBlueprintEntity;
import com.atlassian.confluence.plugins.createcontent.rest.entities.CreateDialogWebItemEntity;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import standin.wiki.NewSpace;
import standin.wiki.Wiki;

import static standin.wiki.Blueprints.DISABLED_SPACE_BLUEPRINTS;
import static standin.wiki.Blueprints.SPACE_BLUEPRINTS;

@Path("rest/create-dialog/1.0/space-blueprint")
@Produces(MediaType.APPLICATION_JSON)
public class SpaceBlueprintResource {
    static final ObjectMapper JSON = new ObjectMapper();

    @POST
    @Path("create-space")
    public Response createSpace(String body) throws IOException {
        Wiki wiki = Wiki.get();
        String user = wiki.requestUser();
        if (!wiki.hasGlobalPermission(user, "CREATE_SPACE")) {
            return refused(user);
        }
        JsonNode request = JSON.readTree(body);
        String blueprintId = request.path("spaceBlueprintId").asText();
        if (!SPACE_BLUEPRINTS.containsKey(UUID.fromString(blueprintId))) {
            return error(Status.NOT_FOUND, "No space blueprint " + blueprintId);
        }
        String key = request.path("spaceKey").asText();
        String keyError = NewSpace.keyError(key);
        return keyError != null ? error(Status.BAD_REQUEST, keyError) : space(NewSpace.create(user, key, request.path("name").asText(), false));
    }

    @POST
    @Path("create-personal-space")
    public Response createPersonalSpace() throws IOException {
        Wiki wiki = Wiki.get();
        String user = wiki.requestUser();
        if (user == null) {
            return refused(null);
        }
        String key = "~" + user;
        return wiki.spaces.containsKey(key) ? error(Status.BAD_REQUEST, NewSpace.KEY_TAKEN)
                : space(NewSpace.create(user, key, wiki.users.get(user).fullName, false));
    }

    @GET
    @Path("get/{id}")
    public Response get(@PathParam("id") UUID id) throws IOException {
        return answer(SPACE_BLUEPRINTS.get(id), id);
    }

    @GET
    @Path("byKey/{key}")
    public Response byKey(@PathParam("key") String key) throws IOException {
        return answer(SPACE_BLUEPRINTS.values().stream().filter(b -> key.equals(b.moduleCompleteKey)).findFirst().orElse(null), key);
    }

    @GET
    @Path("list")
    public Response list() throws IOException {
        return answer(SPACE_BLUEPRINTS.values(), null);
    }

    /** Replaces the stored blueprint of the same id. */
    @PUT
    @Path("save")
    public Response save(String body) throws IOException {
        SpaceBlueprint blueprint = JSON.readValue(body, SpaceBlueprint.class);
        String user = Wiki.get().requestUser();
        if (!admin(user)) {
            return refused(user);
        }
        return SPACE_BLUEPRINTS.replace(blueprint.id, blueprint) == null ? answer(null, blueprint.id) : answer(blueprint, null);
    }

    @POST
    @Path("create")
    public Response create(String body) throws IOException {
        SpaceBlueprintEntity entity = JSON.readValue(body, SpaceBlueprintEntity.class);
        String user = Wiki.get().requestUser();
        if (!admin(user)) {
            return refused(user);
        }
        SpaceBlueprint blueprint = new SpaceBlueprint();
        blueprint.id = UUID.randomUUID();
        blueprint.moduleCompleteKey = entity.moduleCompleteKey;
        blueprint.name = entity.name;
        SPACE_BLUEPRINTS.put(blueprint.id, blueprint);
        return answer(blueprint, null);
    }

    @DELETE
    @Path("deleteAll")
    public Response deleteAll() throws IOException {
        String user = Wiki.get().requestUser();
        if (!admin(user)) {
            return refused(user);
        }
        SPACE_BLUEPRINTS.clear();
        DISABLED_SPACE_BLUEPRINTS.clear();
        return Response.noContent().build();
    }

    /** The create-space dialog's items: one per enabled space blueprint. */
    @GET
    @Path("dialog/web-items")
    public Response webItems() throws IOException {
        return answer(SPACE_BLUEPRINTS.values().stream().filter(b -> !DISABLED_SPACE_BLUEPRINTS.contains(b.id)).map(b -> {
            CreateDialogWebItemEntity item = new CreateDialogWebItemEntity();
            item.itemModuleCompleteKey = b.moduleCompleteKey;
            item.name = b.name;
            return item;
        }).collect(Collectors.toList()), null);
    }

    @Path("rest/create-dialog/1.0/modules/space-blueprint/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public static class Modules {
        @PUT
        public Response enable(@PathParam("id") UUID id) throws IOException {
            return setDisabled(id, false);
        }

        @DELETE
        public Response disable(@PathParam("id") UUID id) throws IOException {
            return setDisabled(id, true);
        }

        private static Response setDisabled(UUID id, boolean disabled) throws IOException {
            String user = Wiki.get().requestUser();
            if (!admin(user)) {
                return refused(user);
            }
            if (!SPACE_BLUEPRINTS.containsKey(id)) {
                return answer(null, id);
            }
            if (disabled) {
                DISABLED_SPACE_BLUEPRINTS.add(id);
            } else {
                DISABLED_SPACE_BLUEPRINTS.remove(id);
            }
            return Response.noContent().build();
        }
    }

    private static boolean admin(String user) {
        return Wiki.get().hasGlobalPermission(user, "SYSTEM_ADMIN");
    }

    private static Response space(Wiki.Space space) throws IOException {
        return answer(Map.of("key", space.key, "name", space.name, "url", Wiki.get().baseUrl + "/display/" + space.key), null);
    }

    /** The value as JSON for a signed-in caller; 404 naming what was asked for when there is none. */
    private static Response answer(Object value, Object asked) throws IOException {
        String user = Wiki.get().requestUser();
        if (user == null) {
            return refused(null);
        }
        return value == null ? error(Status.NOT_FOUND, "No space blueprint " + asked) : Response.ok(JSON.writeValueAsString(value)).build();
    }

    /** 401 for an anonymous caller, 403 for any other. */
    static Response refused(String user) throws IOException {
        return user == null ? error(Status.UNAUTHORIZED, "Sign in first") : error(Status.FORBIDDEN, user + " may not do this");
    }

    static Response error(Status status, String message) throws IOException {
        return Response.status(status).entity(JSON.writeValueAsString(Map.of("errorCode", status.getStatusCode(), "errorMessage", message))).build();
    }
}
