// The stand-in wiki server's create-content state and rules: space blueprints, templates edited for a space,
// and pages created from blueprints, whose first publication fires the blueprint page-create event.
package standin.wiki;

import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;

import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Blueprints {
    /** Space blueprints by id, and the ids of the disabled ones. */
    public static final Map<UUID, SpaceBlueprint> SPACE_BLUEPRINTS = new ConcurrentHashMap<>();
    public static final Set<UUID> DISABLED_SPACE_BLUEPRINTS = ConcurrentHashMap.newKeySet();
    /** Template bodies edited for a space: by space key, then by template complete key. */
    public static final Map<String, Map<String, String>> SPACE_TEMPLATES = new ConcurrentHashMap<>();

    /** Ids of pages created from a blueprint and not yet published. */
    private static final Set<Long> FROM_BLUEPRINT = ConcurrentHashMap.newKeySet();

    private Blueprints() {
    }

    /**
     * A new page of the user in the space from the blueprint, filled from its template and the wizard's
     * fields ("title" among them): a draft for the editor when the blueprint has a wizard, else published.
     */
    public static Wiki.Page create(String user, String spaceKey, String blueprintKey, Map<String, String> fields) {
        Plugins.Blueprint blueprint = Plugins.blueprint(blueprintKey);
        Map<String, String> values = new HashMap<>(fields);
        values.put("time", LocalTime.now().toString());
        Wiki.Page page = Drafts.create(user, spaceKey, values.getOrDefault("title", fill(blueprint.title(), values)));
        page.body = fill(template(spaceKey, blueprint.template()), values);
        FROM_BLUEPRINT.add(page.id);
        if (blueprint.wizard().isEmpty()) {
            Drafts.publish(page);
        }
        return page;
    }

    /** A new page was published: one from a blueprint fires the blueprint page-create event; watchers get mail. */
    public static void published(Wiki.Page page) {
        if (FROM_BLUEPRINT.remove(page.id)) {
            Events.PUBLISHER.publish(new BlueprintPageCreateEvent(page));
        }
        Watches.pageCreated(page);
    }

    /** The template's body for the space: as edited for the space, else the plugin's own. */
    public static String template(String spaceKey, String key) {
        return SPACE_TEMPLATES.getOrDefault(spaceKey, Map.of()).getOrDefault(key, Plugins.template(key));
    }

    /** The text with each {key} of the values filled in. */
    public static String fill(String text, Map<String, ?> values) {
        for (Map.Entry<String, ?> value : values.entrySet()) {
            text = text.replace("{" + value.getKey() + "}", String.valueOf(value.getValue()));
        }
        return text;
    }

    /** The server removed a space: the create-content plugin, while enabled, removes the space's templates too. */
    public static void spaceRemoved(String key) {
        if (Wiki.get().enabledPlugins.contains(Plugins.CREATE_CONTENT)) {
            SPACE_TEMPLATES.remove(key);
        }
    }

    /** Removes the templates of spaces that are gone; answers how many such spaces there were. */
    public static int cleanup() {
        int count = 0;
        for (String key : SPACE_TEMPLATES.keySet()) {
            if (!Wiki.get().spaces.containsKey(key)) {
                SPACE_TEMPLATES.remove(key);
                count++;
            }
        }
        return count;
    }
}
