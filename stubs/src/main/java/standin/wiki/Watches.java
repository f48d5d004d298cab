// The stand-in wiki server's page and space watches (relations of the server), and the notification it mails
// to a space's watchers when a page is created there.
package standin.wiki;

import java.util.Map;

public final class Watches {
    private Watches() {
    }

    /** The relation of a user who watches a page. */
    public static String pageWatch(String user, long pageId) {
        return user + ":watch:" + pageId;
    }

    /** The relation of a user who watches a space, or one kind of its content when the type is given. */
    public static String spaceWatch(String user, String spaceKey, String type) {
        return user + ":watch-space:" + spaceKey + (type == null ? "" : ":" + type);
    }

    /** Mails each user who watches the page's space (or its kind of content there), other than its author. */
    public static void pageCreated(Wiki.Page page) {
        Wiki wiki = Wiki.get();
        for (Wiki.User user : wiki.users.values()) {
            if (!user.name.equals(page.author) && (wiki.relations.contains(spaceWatch(user.name, page.spaceKey, null))
                    || wiki.relations.contains(spaceWatch(user.name, page.spaceKey, page.type)))) {
                wiki.mail(user.email, wiki.spaces.get(page.spaceKey).name + " > " + page.title,
                        "<p>" + page.author + " created " + page.title + "</p>" + page.body, Map.of());
            }
        }
    }
}
