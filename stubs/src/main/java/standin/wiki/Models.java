// The stand-in wiki server's answers as API model objects, built from its state.
package standin.wiki;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.content.id.ContentId;

import java.util.List;

public final class Models {
    private Models() {
    }

    public static Space space(Wiki.Space space) {
        Wiki.Page home = Wiki.get().pages.get(space.homePageId);
        return new Space(space.key, space.name, home == null ? null : ref(home));
    }

    /** The page's id and title only. */
    private static Content ref(Wiki.Page page) {
        return Content.builder(ContentType.PAGE).id(ContentId.of(ContentType.PAGE, page.id)).title(page.title).build();
    }

    /** The page with its space, version, storage body and ancestors (root first). */
    public static Content content(Wiki.Page page) {
        Wiki wiki = Wiki.get();
        List<Content> ancestors = wiki.ancestors(page).stream().map(Models::ref).toList();
        ContentType type = ContentType.valueOf(page.type.toUpperCase());
        // The version holds only its number, with no author or date, and no history, links or
        // other expansions are set, unlike content returned by the real server.
        return Content.builder(type)
                .id(ContentId.of(type, page.id))
                .status(ContentStatus.valueOf(page.status.toUpperCase()))
                .title(page.title)
                .space(space(wiki.spaces.get(page.spaceKey)))
                .version(new Version(page.version))
                .body(page.body, ContentRepresentation.STORAGE)
                .ancestors(ancestors)
                .build();
    }
}
