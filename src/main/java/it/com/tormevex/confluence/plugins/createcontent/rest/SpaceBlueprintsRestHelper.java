/*
 * Test-side client for the create-dialog space-blueprint REST endpoints, used to create spaces and
 * to read, save, create, delete, enable and disable blueprints as a chosen user. Each call builds
 * its URL from the base URL plus a fixed path. Most calls sign in through
 * TemporaryRestHelper.newResource, which adds the user's credentials as query parameters, and then
 * exchange JSON through the single Jersey client built in the constructor. Enabling and disabling
 * first look up the blueprint by module key as the admin user to get its id, then send a PUT or
 * DELETE to the modules resource as the given user.
 */
package it.com.tormevex.confluence.plugins.createcontent.rest;

import com.atlassian.confluence.it.RestHelper;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.json.json.JsonObject;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.plugins.createcontent.rest.SpaceBlueprintEntity;
import com.atlassian.confluence.plugins.createcontent.rest.entities.BlueprintSpaceEntity;
import com.atlassian.confluence.plugins.createcontent.rest.entities.CreateDialogWebItemEntity;
import com.atlassian.json.jsonorg.JSONException;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import static it.com.tormevex.confluence.plugins.createcontent.rest.TemporaryRestHelper.newResource;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE;

public class SpaceBlueprintsRestHelper
{
    /**
     * Every space-blueprint endpoint below is this prefix plus a suffix such as "/list" or
     * "/create-space".
     */
    private static final String SPACE_BLUEPRINTS_REST_PATH = "/rest/create-dialog/1.0/space-blueprint";
    private static final String MODULES_REST_RESOURCE_URL = "/rest/create-dialog/1.0/modules/";

    private final String baseUrl;

    private final Client client;

    public SpaceBlueprintsRestHelper(String baseUrl)
    {
        this.baseUrl = baseUrl;
        // One client serves all calls on this helper; its Jackson provider leaves null map values
        // out of the JSON it writes.
        this.client = TemporaryRestHelper.getNiceJSONClient();
    }

    public BlueprintSpaceEntity createSpace(String spaceKey, String spaceName, String spaceDescription, UUID blueprintId, Map<String, Object> context, User creator) throws JSONException
    {
        JsonObject entity = new JsonObject();
        // blueprintId must not be null because toString is called on it, and the context map is
        // turned into a nested object of string values by buildContextJson.
        entity.setProperty("spaceKey", spaceKey)
                .setProperty("name", spaceName)
                .setProperty("description", spaceDescription)
                .setProperty("spaceBlueprintId", blueprintId.toString())
                .setProperty("context", buildContextJson(context));

        String createSpaceBlueprintEntityJson = entity.serialize();
        WebResource webResource = newResource(client, baseUrl + SPACE_BLUEPRINTS_REST_PATH + "/create-space", creator);
        // The JSON is posted as an already serialized string, and the JSON response is mapped to
        // BlueprintSpaceEntity.
        return webResource.type(APPLICATION_JSON_TYPE).accept(APPLICATION_JSON_TYPE).post(BlueprintSpaceEntity.class, createSpaceBlueprintEntityJson);
    }

    public BlueprintSpaceEntity createPersonalSpace(User creator)
    {
        JsonObject entity = new JsonObject();
        // The body is an empty JSON object, so the request carries nothing but the creator's
        // credentials in the query string.
        String createPersonalSpaceEntityJson = entity.serialize();
        WebResource webResource = newResource(client, baseUrl + SPACE_BLUEPRINTS_REST_PATH + "/create-personal-space", creator);
        return webResource.type(APPLICATION_JSON_TYPE).accept(APPLICATION_JSON_TYPE).post(BlueprintSpaceEntity.class, createPersonalSpaceEntityJson);
    }

    public SpaceBlueprint getSpaceBlueprint(UUID blueprintId, User user)
    {
        // The UUID goes into the path in its standard toString form.
        WebResource webResource = newResource(client, baseUrl + SPACE_BLUEPRINTS_REST_PATH + "/get/" + blueprintId, user);
        return RestHelper.doGet(webResource, SpaceBlueprint.class, "application/json");
    }

    public SpaceBlueprint getSpaceBlueprintByModuleCompleteKey(String key, User user)
    {
        // The module complete key is added to the path as given, with no encoding applied here.
        WebResource webResource = newResource(client, baseUrl + SPACE_BLUEPRINTS_REST_PATH + "/byKey/" + key, user);
        return RestHelper.doGet(webResource, SpaceBlueprint.class, "application/json");
    }

    public List<SpaceBlueprint> getSpaceBlueprints(User user)
    {
        WebResource webResource = newResource(client, baseUrl + SPACE_BLUEPRINTS_REST_PATH + "/list", user);
        // The anonymous GenericType subclass keeps the List element type, so Jersey can read the
        // JSON array as SpaceBlueprint objects.
        return webResource.type(APPLICATION_JSON_TYPE).accept(APPLICATION_JSON_TYPE).get(new GenericType<List<SpaceBlueprint>>(){});
    }

    public SpaceBlueprint saveSpaceBlueprint(SpaceBlueprint blueprint, User user)
    {
        WebResource webResource = newResource(client, baseUrl + SPACE_BLUEPRINTS_REST_PATH + "/save", user);
        // PUT sends the blueprint object, which the client's Jackson provider serializes to JSON.
        return webResource.type(APPLICATION_JSON_TYPE).accept(APPLICATION_JSON_TYPE).put(SpaceBlueprint.class, blueprint);
    }

    public SpaceBlueprint createSpaceBlueprint(SpaceBlueprintEntity blueprint, User user)
    {
        WebResource webResource = newResource(client, baseUrl + SPACE_BLUEPRINTS_REST_PATH + "/create", user);
        return webResource.type(APPLICATION_JSON_TYPE).accept(APPLICATION_JSON_TYPE).post(SpaceBlueprint.class, blueprint);
    }

    public void deleteAllSpaceBlueprints(User user) throws JSONException
    {
        // This call goes through RestHelper's own delete, not through this helper's Jersey client.
        RestHelper.doDeleteJson(baseUrl + SPACE_BLUEPRINTS_REST_PATH + "/deleteAll", user);
    }

    public List<CreateDialogWebItemEntity> getWebItems(User user)
    {
        WebResource webResource = newResource(client, baseUrl + SPACE_BLUEPRINTS_REST_PATH + "/dialog/web-items", user);
        return webResource.type(APPLICATION_JSON_TYPE).accept(APPLICATION_JSON_TYPE).get(new GenericType<List<CreateDialogWebItemEntity>>(){});
    }

    public void enableSpaceBlueprint(String moduleCompletekey, User user)
    {
        // The id lookup always runs as User.ADMIN, while the enable request below runs as the
        // given user.
        SpaceBlueprint blueprint = getSpaceBlueprintByModuleCompleteKey(moduleCompletekey, User.ADMIN);
        String url = baseUrl + MODULES_REST_RESOURCE_URL + "space-blueprint/" + blueprint.getId();
        // The resource comes from RestHelper.newResource, not from this helper's client.
        WebResource webResource = RestHelper.newResource(url, user);

        // PUT with no response type and no body, so the response is ignored and returns null; a
        // server error is rethrown with its error code and message.
        TemporaryRestHelper.doPut(webResource, null, null);
    }

    public void disableSpaceBlueprint(String moduleCompletekey, User user)
    {
        SpaceBlueprint blueprint = getSpaceBlueprintByModuleCompleteKey(moduleCompletekey, User.ADMIN);
        String url = baseUrl + MODULES_REST_RESOURCE_URL + "space-blueprint/" + blueprint.getId();
        WebResource webResource = RestHelper.newResource(url, user);

        // Same URL as enableSpaceBlueprint, but DELETE turns the module off.
        TemporaryRestHelper.doDelete(webResource, null, null);
    }

    private JsonObject buildContextJson(Map<String, Object> context)
    {
        JsonObject contextJson = new JsonObject();

        // Each value is stored through toString, so a null value throws NullPointerException; for
        // example {"count": 3} becomes {"count": "3"}.
        for (String key : context.keySet())
        {
            contextJson.setProperty(key, context.get(key).toString());
        }

        return contextJson;
    }

}
