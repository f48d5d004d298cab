/*
 * Takes one space blueprint through its whole life with SpaceBlueprintsRestHelper, working as
 * admin on the server at base URL 1. The blueprint is created, disabled and enabled again, used to
 * create a space, renamed and saved, and looked up by id and by module key. The test also creates
 * a personal space for a new user and finally deletes every space blueprint. Each step relies on
 * the state left by the steps before it.
 */
package it.com.tormevex.confluence.plugins.createcontent.rest;

import com.atlassian.confluence.it.TestProperties;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.plugins.createcontent.rest.SpaceBlueprintEntity;
import com.atlassian.confluence.plugins.createcontent.rest.entities.BlueprintSpaceEntity;

import java.util.Map;

import org.junit.Test;

import standin.wiki.Wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SpaceBlueprintsRestHelperTests {
    @Test
    public void managesSpaceBlueprintsAndCreatesSpaces() throws Exception {
        SpaceBlueprintsRestHelper helper = new SpaceBlueprintsRestHelper(TestProperties.getBaseUrl(1));
        SpaceBlueprintEntity entity = new SpaceBlueprintEntity();
        entity.moduleCompleteKey = "example.plugin:team-space";
        entity.name = "Team space";
        SpaceBlueprint blueprint = helper.createSpaceBlueprint(entity, User.ADMIN);
        helper.disableSpaceBlueprint("example.plugin:team-space", User.ADMIN);
        // While the blueprint is disabled, no web item of the create dialog has its module key.
        // After it is enabled again, such an item must be present.
        assertFalse(helper.getWebItems(User.ADMIN).stream().anyMatch(i -> entity.moduleCompleteKey.equals(i.itemModuleCompleteKey)));
        helper.enableSpaceBlueprint("example.plugin:team-space", User.ADMIN);
        // The Integer 5 in the context goes out as the string "5".
        BlueprintSpaceEntity space = helper.createSpace("TEAM", "Team", "Our space", blueprint.getId(), Map.of("members", 5), User.ADMIN);

        // The check reads the server's own record of the space, using the key the helper returned.
        assertEquals("Team", Wiki.get().spaces.get(space.key).name);
        assertTrue(helper.getWebItems(User.ADMIN).stream().anyMatch(i -> entity.moduleCompleteKey.equals(i.itemModuleCompleteKey)));
        blueprint.name = "Team room";
        helper.saveSpaceBlueprint(blueprint, User.ADMIN);
        // Reading the blueprint back by id gives the new name, which shows that the save reached
        // the server.
        assertEquals("Team room", helper.getSpaceBlueprint(blueprint.getId(), User.ADMIN).name);
        assertEquals(blueprint.getId(), helper.getSpaceBlueprintByModuleCompleteKey(entity.moduleCompleteKey, User.ADMIN).getId());
        Wiki.get().addUser("blueprinter", "blueprinter-pw");
        // The personal space's key is "~" followed by the username.
        assertEquals("~blueprinter", helper.createPersonalSpace(new User("blueprinter", "blueprinter-pw", "B", "b@example.com")).key);
        helper.deleteAllSpaceBlueprints(User.ADMIN);
        assertTrue(helper.getSpaceBlueprints(User.ADMIN).isEmpty());
    }
}
