// A window of the stand-in browser: its address, the page the stand-in server rendered for it, and its frames.
package standin.wiki.browser;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.jsoup.nodes.Document;

import standin.wiki.Wiki;

public final class Tab {
    private static final AtomicLong HANDLES = new AtomicLong();

    public final Browser browser;
    final String handle = "window-" + HANDLES.incrementAndGet();
    public String url;
    public String path;
    public Map<String, String> query;
    public Document doc;
    /** The documents of the page's frames by frame id. */
    public final Map<String, Document> frames = new HashMap<>();
    public PageKind kind;
    /** The shared draft that the window's editor is on, or null. */
    public Wiki.Page draft;

    Tab(Browser browser) {
        this.browser = browser;
    }

    /** The signed-in user of the window's browser, or null. */
    public String user() {
        return browser.user;
    }

    void open(String address) {
        url = address.startsWith("/") ? Wiki.get().baseUrl + address : address;
        URI uri = URI.create(url);
        path = uri.getPath();
        query = params(uri.getRawQuery());
        frames.clear();
        draft = null;
        kind = Pages.kind(path);
        doc = kind.render(this);
        doc.outputSettings().prettyPrint(false);
    }

    static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return params;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
