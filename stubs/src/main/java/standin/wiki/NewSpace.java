// The stand-in wiki server's blank-space rules: the key suggested for a name, key validation, creation.
package standin.wiki;

import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;

public final class NewSpace {
    public static final String KEY_TAKEN = "A space with this space key already exists.";

    private NewSpace() {
    }

    /** The initials of a name of several words, else the word; upper case letters and digits only. */
    public static String suggestKey(String name) {
        String[] words = name.trim().split("\\s+");
        StringBuilder key = new StringBuilder();
        for (String word : words) {
            key.append(words.length > 1 ? word.substring(0, 1) : word);
        }
        return key.toString().replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }

    /** Why the key can't be used, or null when it can. */
    public static String keyError(String key) {
        if (!key.matches("[A-Za-z0-9]+")) {
            return "Space keys may only consist of ASCII letters or numbers (A-Z, a-z, 0-9)";
        }
        return Wiki.get().spaces.containsKey(key) ? KEY_TAKEN : null;
    }

    /** A space whose creator holds every permission; a public one lets every other user view it. */
    public static Wiki.Space create(String creator, String key, String name, boolean isPrivate) {
        Wiki wiki = Wiki.get();
        Wiki.Space space = wiki.addSpace(key, name);
        wiki.pages.get(space.homePageId).author = creator;
        for (SpacePermission permission : SpacePermission.values()) {
            wiki.grant(space, creator, permission.name());
        }
        if (!isPrivate) {
            wiki.users.keySet().stream().filter(u -> !u.equals(creator)).forEach(u -> wiki.grant(space, u, "VIEW"));
        }
        return space;
    }
}
