// The stand-in wiki server's shared drafts: one draft per page, which every editor of the page edits.
package standin.wiki;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class Drafts {
    /** Drafts of published pages by page id; a draft has its page's id. A page never published is its own draft. */
    private static final Map<Long, Wiki.Page> DRAFTS = new ConcurrentHashMap<>();

    private Drafts() {
    }

    public static Wiki.Page of(Wiki.Page page) {
        return "draft".equals(page.status) ? page : DRAFTS.computeIfAbsent(page.id, id -> {
            Wiki.Page draft = new Wiki.Page(id);
            draft.spaceKey = page.spaceKey;
            draft.status = "draft";
            draft.author = page.author;
            draft.title = page.title;
            draft.body = page.body;
            return draft;
        });
    }

    /** A new page of the user in the space, not yet published. */
    public static Wiki.Page create(String user, String spaceKey, String title) {
        Wiki wiki = Wiki.get();
        Wiki.Page page = wiki.addPage(spaceKey, title, "");
        page.status = "draft";
        page.author = user;
        page.parentId = wiki.spaces.get(spaceKey).homePageId;
        return page;
    }

    /** Whether the draft holds changes its page has not published. */
    public static boolean changed(Wiki.Page draft) {
        Wiki.Page page = Wiki.get().pages.get(draft.id);
        return page == draft ? !draft.title.isEmpty() || !draft.body.isEmpty()
                : !Objects.equals(draft.title, page.title) || !Objects.equals(draft.body, page.body);
    }

    /** Publishes the draft as the page's next version (or first, for a new page). */
    public static void publish(Wiki.Page draft) {
        Wiki.Page page = Wiki.get().pages.get(draft.id);
        if (page == draft) {
            page.status = "current";
            Blueprints.published(page);
        } else {
            page.title = draft.title;
            page.body = draft.body;
            page.version++;
        }
    }

    /** The page changed outside an editor: its draft takes the new title and body. */
    public static void update(Wiki.Page page) {
        Wiki.Page draft = DRAFTS.get(page.id);
        if (draft != null) {
            draft.title = page.title;
            draft.body = page.body;
        }
    }
}
