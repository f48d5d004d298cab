// A kind of page that the stand-in server renders for the stand-in browser, and the answers it gives.
package standin.wiki.browser;

import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public interface PageKind {
    /** The page for the window's address (tab.path, tab.query). */
    Document render(Tab tab);

    /** Brings the page's live parts up to date with the server's state; runs before every look-up. */
    default void sync(Tab tab) {
    }

    /** Acts on a click of an element that is no link, toggle, choice or submit button. */
    default void click(Tab tab, Element element) {
    }

    /** Acts on a change of an element's value or content by typing or clearing. */
    default void input(Tab tab, Element element) {
    }

    /** Answers a form posted to the kind's path (fields and the action's query) with the address to go to next. */
    default String submit(Tab tab, Map<String, String> form) {
        throw new UnsupportedOperationException("No form handler at " + tab.path);
    }
}
