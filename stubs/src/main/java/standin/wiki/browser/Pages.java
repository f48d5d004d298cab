// The stand-in server's pages for the stand-in browser: the kinds by path, the plain page shell with the
// site header, and the pages of no content, the dashboard, a page's view and the user's drafts.
package standin.wiki.browser;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import standin.wiki.Drafts;
import standin.wiki.Wiki;

public final class Pages {
    /** Page kinds by path. */
    static final Map<String, PageKind> KINDS = new HashMap<>();

    static {
        KINDS.put("/noop", tab -> Jsoup.parse(""));
        KINDS.put("/dashboard.action", tab -> page(tab, "Dashboard"));
        KINDS.put("/pages/viewpage.action", Pages::view);
        KINDS.put("/users/viewmydrafts.action", Pages::drafts);
        KINDS.put("/pages/editpage.action", new EditorKind());
        KINDS.put("/pages/doeditpage.action", KINDS.get("/pages/editpage.action"));
        KINDS.put("/pages/createpage.action", new CreateDialog.CreatePageKind());
        KINDS.put("/create-dialog.action", new CreateDialog());
        KINDS.put("/create-dialog/wizard.action", CreateDialog::wizard);
        KINDS.put(BlueprintWizard.PATH, new BlueprintWizard());
        KINDS.put(SpaceTemplates.PATH, new SpaceTemplates());
        KINDS.put(Spaces.CREATE, new Spaces());
        KINDS.put("/spacedirectory/view.action", Spaces::directory);
    }

    private Pages() {
    }

    static PageKind kind(String path) {
        return KINDS.getOrDefault(path, tab -> doc("Page not found"));
    }

    /** A page of the title with nothing in it yet. */
    public static Document doc(String title) {
        Document doc = Jsoup.parse("");
        doc.title(title);
        return doc;
    }

    /** A page of the site: the header with the create dialog, and an empty #main for the page's own content. */
    public static Document page(Tab tab, String title) {
        Document doc = doc(title);
        Element header = doc.body().appendElement("header").id("header");
        header.appendElement("a").id("create-page-button").attr("data-show", "#create-dialog").text("Create");
        Spaces.menu(header);
        CreateDialog.render(tab, header);
        doc.body().appendElement("div").id("main");
        return doc;
    }

    /** A page of the title holding only the dialog (#create-dialog). */
    static Element dialog(String title) {
        return doc(title).body().appendElement("div").id("create-dialog");
    }

    /** A button of the type ("button" or "submit") and class. */
    static Element button(Element parent, String type, String cls, String text) {
        return parent.appendElement("button").attr("type", type).addClass(cls).text(text);
    }

    public static void meta(Document doc, String key, Object value) {
        doc.head().appendElement("meta").attr("name", "ajs-" + key).attr("content", String.valueOf(value));
    }

    /** Hides or shows the element (the class "hidden"). */
    public static Element hide(Element element, boolean hidden) {
        return hidden ? element.addClass("hidden") : element.removeClass("hidden");
    }

    /** The value of the select's chosen option, else of its first, else "". */
    static String selected(Element select) {
        Element option = select.selectFirst("option[selected]");
        option = option != null ? option : select.selectFirst("option");
        return option == null ? "" : option.val();
    }

    public static Wiki.Page pageOf(Tab tab) {
        return Wiki.get().pages.get(Long.parseLong(tab.query.get("pageId")));
    }

    private static Document view(Tab tab) {
        Wiki.Page page = pageOf(tab);
        Document doc = page(tab, page.title);
        meta(doc, "page-id", page.id);
        meta(doc, "space-key", page.spaceKey);
        Element main = doc.getElementById("main");
        main.appendElement("h1").id("title-text").text(page.title);
        main.appendElement("a").id("editPageLink").attr("href", "/pages/editpage.action?pageId=" + page.id).text("Edit");
        main.appendElement("div").id("main-content").addClass("wiki-content").html(rendered(page.body));
        Spaces.decorate(doc, page);
        return doc;
    }

    /** The storage body as HTML: an attachment link becomes a link showing its file name. */
    static String rendered(String storage) {
        Element body = Jsoup.parseBodyFragment(storage).body();
        for (Element link : body.select("ac|link:has(ri|attachment)")) {
            String file = link.selectFirst("ri|attachment").attr("ri:filename");
            link.replaceWith(new Element("a").addClass("attachment-link").attr("href", "/download/attachments/" + file).text(file));
        }
        return body.html();
    }

    private static Document drafts(Tab tab) {
        Document doc = page(tab, "Drafts");
        Element list = doc.getElementById("main").appendElement("ul").id("my-drafts");
        for (Wiki.Page page : Wiki.get().pages.values()) {
            if ("draft".equals(page.status) && Objects.equals(page.author, tab.user()) && Drafts.changed(page)) {
                list.appendElement("li").addClass("draft").appendElement("a").addClass("resume-draft")
                        .attr("href", "/pages/editpage.action?pageId=" + page.id).text(page.title);
            }
        }
        return doc;
    }
}
