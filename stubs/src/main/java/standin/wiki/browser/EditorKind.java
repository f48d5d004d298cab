// The stand-in server's editor page: edits the page's shared draft, which every window on the page shares,
// with the editor metadata, the title field, the content frame, the page-layout toolbar, the status
// indicator and the avatars of the windows on the same draft.
package standin.wiki.browser;

import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import standin.wiki.Drafts;
import standin.wiki.Wiki;

final class EditorKind implements PageKind {
    static final String FRAME = "wysiwygTextarea_ifr";
    /** Avatars shown in the list; the others are behind the presence button. */
    private static final int SHOWN_AVATARS = 4;

    @Override
    public Document render(Tab tab) {
        Wiki wiki = Wiki.get();
        Wiki.Page page = Pages.pageOf(tab);
        tab.draft = Drafts.of(page);
        Document doc = Pages.doc("Edit - " + page.title);
        Pages.meta(doc, "page-id", page.id);
        Pages.meta(doc, "space-key", page.spaceKey);
        Pages.meta(doc, "shared-drafts", wiki.siteFeatures.contains("site-wide.shared-drafts"));
        Pages.meta(doc, "collaborative-content", wiki.siteFeatures.contains("site-wide.synchrony"));
        Pages.meta(doc, "synchrony-base-url", wiki.settings.get("synchrony.service.url"));
        Pages.meta(doc, "synchrony-app-id", wiki.settings.get("synchrony.app.id"));
        Element form = doc.body().appendElement("form").id("editpageform")
                .attr("action", "/pages/doeditpage.action?pageId=" + page.id).attr("method", "post");
        form.append("<div id='rte-toolbar'><button type='button' id='rte-button-redo'>Redo</button>"
                + "<button type='button' id='rte-button-pagelayout'>Page layout</button></div>"
                + "<div id='page-layout-2-toolbar' class='hidden'><button type='button' class='remove-section'>Remove section</button></div>"
                + "<input type='text' id='content-title' name='title'>"
                + "<iframe id='" + FRAME + "'></iframe>"
                + "<div id='draft-status' class='status-indicator hidden'>Saved</div>"
                + "<div id='avatar-list'></div>"
                + "<button type='button' id='presence-button' class='hidden' data-show='#more-avatars-dialog'></button>"
                + "<div id='more-avatars-dialog' class='hidden'></div>"
                + "<button type='submit' name='action' value='publish' id='rte-button-publish'>Publish</button>"
                + "<button type='submit' name='action' value='cancel' id='rte-button-cancel'>Close</button>");
        Document frame = Jsoup.parse("<body id='tinymce' class='wiki-content'></body>");
        frame.outputSettings().prettyPrint(false);
        tab.frames.put(FRAME, frame);
        return doc;
    }

    /** Shows the draft's title and content and the windows on the draft. */
    @Override
    public void sync(Tab tab) {
        Wiki.Page draft = tab.draft;
        Element title = tab.doc.getElementById("content-title");
        if (!title.val().equals(draft.title)) {
            title.val(draft.title);
        }
        Element body = tab.frames.get(FRAME).body();
        if (!body.html().equals(draft.body)) {
            body.html(draft.body);
        }
        // A layout section leaves only its cells editable.
        body.attr("contenteditable", String.valueOf(body.select(".innerCell").isEmpty()));
        Element list = tab.doc.getElementById("avatar-list").empty();
        Element more = tab.doc.getElementById("more-avatars-dialog").empty();
        for (Tab each : Browser.OPEN) {
            if (each.draft == draft) {
                (list.childrenSize() < SHOWN_AVATARS ? list : more).appendElement("span").addClass("avatar").text(String.valueOf(each.user()));
            }
        }
        Pages.hide(tab.doc.getElementById("presence-button"), more.childrenSize() == 0).text("+" + more.childrenSize());
    }

    /** Typing into the title or the content saves it to the draft (the status indicator shows it), and relates the user to it. */
    @Override
    public void input(Tab tab, Element element) {
        if (element.id().equals("content-title")) {
            tab.draft.title = element.val();
        } else {
            tab.draft.body = tab.frames.get(FRAME).body().html();
        }
        Wiki.get().relations.add(tab.user() + ":collaborator:" + tab.draft.id);
        Pages.hide(tab.doc.getElementById("draft-status"), false);
    }

    /** The layout button puts the content in a layout section; the toolbar's remove takes it out again. */
    @Override
    public void click(Tab tab, Element element) {
        Element body = tab.frames.get(FRAME).body();
        Element toolbar = tab.doc.getElementById("page-layout-2-toolbar");
        if (element.id().equals("rte-button-pagelayout") && body.select(".innerCell").isEmpty()) {
            Element cell = new Element("div").addClass("innerCell").attr("contenteditable", "true").html(body.html());
            body.empty().appendElement("div").addClass("contentLayout2").appendElement("div").addClass("columnLayout")
                    .appendElement("div").addClass("cell").appendChild(cell);
            toolbar.removeClass("hidden");
            input(tab, body);
        } else if (element.hasClass("remove-section")) {
            body.html(body.select(".innerCell").html());
            toolbar.addClass("hidden");
            input(tab, body);
        }
    }

    /** Publish makes the draft the page's next version; either button leaves for the page, or the dashboard for a page never published. */
    @Override
    public String submit(Tab tab, Map<String, String> form) {
        Wiki.Page page = Wiki.get().pages.get(tab.draft.id);
        if ("publish".equals(form.get("action"))) {
            Drafts.publish(tab.draft);
        }
        return "draft".equals(page.status) ? "/dashboard.action" : "/pages/viewpage.action?pageId=" + page.id;
    }
}
