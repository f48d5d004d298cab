// The stand-in wiki server's create dialog: its items per space, the blueprints disabled in a space and
// the stored record of the users who have opened the dialog.
package standin.wiki;

import com.atlassian.confluence.plugins.createcontent.impl.DefaultUserStorageService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CreateDialog {
    private static final String PLUGIN = "com.atlassian.confluence.plugins.confluence-create-content-plugin:";
    public static final String BLANK_PAGE = PLUGIN + "create-blank-page";
    public static final String BLOG_POST = PLUGIN + "create-blog-post";
    /** Where the users who have opened the dialog are recorded. */
    private static final String OPENED = DefaultUserStorageService.class.getName() + "/quick-create";

    /** An item: its web item's complete key, its name and its blueprint's complete key (null for none). */
    public record Item(String key, String name, String blueprint) {
    }

    /** The dialog items of each plugin, by plugin key; shown while the plugin is enabled. */
    public static final Map<String, List<Item>> pluginItems = new ConcurrentHashMap<>();
    /** Blueprints disabled in a space, as "spaceKey blueprintCompleteKey". */
    public static final Set<String> disabled = ConcurrentHashMap.newKeySet();

    private CreateDialog() {
    }

    /** The items offered in the space; a child page's dialog offers no blog post. */
    public static List<Item> items(String spaceKey, boolean child) {
        List<Item> items = new ArrayList<>(List.of(new Item(BLANK_PAGE, "Blank page", null)));
        if (!child) {
            items.add(new Item(BLOG_POST, "Blog post", null));
        }
        items.add(new Item("com.atlassian.confluence.plugins.confluence-business-blueprints:decisions-blueprint-item", "Decision", null));
        pluginItems.forEach((plugin, own) -> {
            if (Wiki.get().enabledPlugins.contains(plugin)) {
                own.stream().filter(i -> !disabled.contains(spaceKey + " " + i.blueprint())).forEach(items::add);
            }
        });
        return items;
    }

    /** Records that the user has opened the dialog. */
    public static synchronized void opened(String user) {
        Set<String> users = users();
        users.add(user);
        Wiki.get().bandana.put(OPENED, String.join(",", users));
    }

    /** Drops the user's entry from the record. */
    public static synchronized void forget(String user) {
        Set<String> users = users();
        users.remove(user);
        Wiki.get().bandana.put(OPENED, String.join(",", users));
    }

    private static Set<String> users() {
        Set<String> users = new LinkedHashSet<>(List.of(Wiki.get().bandana.getOrDefault(OPENED, "").split(",")));
        users.remove("");
        return users;
    }
}
