// The stand-in server's space pages: the header's spaces menu, the space directory, the create-space
// dialog with its blank-space form, and a page view's breadcrumbs, parent metadata and space sidebar.
package standin.wiki.browser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import standin.wiki.NewSpace;
import standin.wiki.Wiki;

final class Spaces implements PageKind {
    static final String CREATE = "/spaces/createspace.action";

    static void menu(Element header) {
        header.appendElement("a").id("space-menu-link").attr("data-show", "#space-menu").text("Spaces");
        header.appendElement("div").id("space-menu").addClass("hidden")
                .appendElement("a").addClass("create-space").attr("href", CREATE).text("Create space");
    }

    static Document directory(Tab tab) {
        Document doc = Pages.page(tab, "Space directory");
        doc.getElementById("main").appendElement("a").id("addSpaceLink").attr("href", CREATE).text("Create space");
        return doc;
    }

    /** Breadcrumbs of the space and the page's ancestors (root first), the parent's id and the space's sidebar. */
    static void decorate(Document doc, Wiki.Page page) {
        Wiki wiki = Wiki.get();
        Wiki.Space space = wiki.spaces.get(page.spaceKey);
        Element crumbs = doc.getElementById("main").prependElement("ol").id("breadcrumbs");
        crumbs.appendElement("li").text(space.name);
        for (Wiki.Page p : wiki.ancestors(page)) {
            crumbs.appendElement("li").appendElement("a").attr("href", "/pages/viewpage.action?pageId=" + p.id).text(p.title);
        }
        if (page.parentId != null) {
            Pages.meta(doc, "parent-page-id", page.parentId);
        }
        doc.body().append("<div id='sidebar'><a class='configure-sidebar' data-show='.sidebar-nav-config'>Configure sidebar</a>"
                + "<div class='sidebar-nav-config hidden'><a class='nav-pages-option'>Pages</a>"
                + "<button type='button' class='sidebar-done' data-hide='.sidebar-nav-config'>Done</button></div>"
                + "<a class='create-child-page' href='/pages/viewpage.action?pageId=" + page.id + "&createChild'>Create child page</a></div>");
    }

    /** The dialog's blank-space form; after a refused submit, the form again with the values posted. */
    @Override
    public Document render(Tab tab) {
        boolean again = tab.query.containsKey("name");
        Element dialog = Pages.dialog("Create space");
        Pages.hide(Pages.button(dialog, "button", "blank-space", "Blank space")
                .attr("data-show", "#create-space-form").attr("data-hide", ".blank-space"), again);
        Element form = Pages.hide(dialog.appendElement("form").id("create-space-form").attr("action", CREATE).attr("method", "post"), !again);
        for (String field : new String[] {"name", "spaceKey"}) {
            String value = tab.query.getOrDefault(field, "");
            form.appendElement("input").attr("type", "text").attr("name", field).val(value).attr("data-value", value);
        }
        form.appendElement("div").addClass("error hidden");
        form.appendElement("input").attr("type", "checkbox").attr("name", "private").val("true").attr("checked", tab.query.containsKey("private"));
        Pages.button(form, "submit", "create-dialog-create-button", "Create").attr("disabled", true);
        if (again) {
            validate(form);
        }
        return dialog.ownerDocument();
    }

    /** A changed name suggests the key; a changed name or key is validated. */
    @Override
    public void input(Tab tab, Element field) {
        if (field.val().equals(field.attr("data-value"))) {
            return;
        }
        field.attr("data-value", field.val());
        Element form = field.closest("form");
        if (field.attr("name").equals("name")) {
            String key = NewSpace.suggestKey(field.val());
            form.selectFirst("input[name=spaceKey]").val(key).attr("data-value", key);
        }
        validate(form);
    }

    private static void validate(Element form) {
        String error = NewSpace.keyError(form.selectFirst("input[name=spaceKey]").val());
        Pages.hide(form.selectFirst("div.error").text(error == null ? "" : error), error == null);
        form.selectFirst(".create-dialog-create-button").attr("disabled", error != null || form.selectFirst("input[name=name]").val().isBlank());
    }

    /** Creates the space and shows its home page; a bad key or no name shows the form again. */
    @Override
    public String submit(Tab tab, Map<String, String> form) {
        String name = form.get("name");
        String key = form.get("spaceKey");
        if (NewSpace.keyError(key) != null || name.isBlank()) {
            return CREATE + "?name=" + encode(name) + "&spaceKey=" + encode(key) + (form.containsKey("private") ? "&private" : "");
        }
        return "/pages/viewpage.action?pageId=" + NewSpace.create(tab.user(), key, name, form.containsKey("private")).homePageId;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
