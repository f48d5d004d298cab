// The stand-in server's create dialog in the site header: a space, a content type (searchable; the items
// new to the user flagged, counted in a banner and filterable), the viewed page as parent, and the
// blueprint's own dialog (its wizard) for types that have one; and the new page it creates in the editor.
// The browser's localStorage keeps the items each user chose and whether the user dismissed the banner.
package standin.wiki.browser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import standin.wiki.Drafts;
import standin.wiki.Wiki;

final class CreateDialog implements PageKind {
    private static final String CHOSEN = "create-dialog.chosen.";
    private static final String DISMISSED = "create-dialog.dismissed.";

    /** The dialog, hidden; a page's create-child address ("createChild") shows it at once for a child of the page. */
    static void render(Tab tab, Element parent) {
        Wiki wiki = Wiki.get();
        Wiki.Page page = tab.path.equals("/pages/viewpage.action") ? Pages.pageOf(tab) : null;
        Element form = parent.appendElement("form").id("create-dialog").addClass("hidden")
                .attr("action", "/create-dialog.action").attr("method", "post");
        Element select = form.appendElement("select").attr("name", "spaceKey").addClass("space-select");
        for (Wiki.Space space : wiki.spaces.values()) {
            if (wiki.hasSpacePermission(tab.user(), space.key, "PAGE_EDIT")) {
                select.appendElement("option").val(space.key).text(space.name).attr("selected", page != null && page.spaceKey.equals(space.key));
            }
        }
        if (page != null) {
            Element parentPage = form.appendElement("div").addClass("parent-page").attr("data-space", page.spaceKey);
            parentPage.appendElement("input").attr("type", "hidden").attr("name", "parentPageId").val(String.valueOf(page.id));
            parentPage.appendElement("span").addClass("parent-title").text(page.title);
        }
        form.appendElement("input").attr("type", "text").attr("name", "search").addClass("search-text");
        Element banner = form.appendElement("div").addClass("discover-new-banner");
        banner.appendElement("a").addClass("show-new").attr("data-show", ".show-all").attr("data-hide", ".show-new");
        banner.appendElement("a").addClass("show-all hidden").attr("data-show", ".show-new").attr("data-hide", ".show-all").text("Show all");
        Pages.button(banner, "button", "dismiss", "Dismiss");
        form.appendElement("div").addClass("create-dialog-items");
        Pages.button(form, "submit", "create-dialog-create-button", "Create");
        Pages.button(form, "button", "create-dialog-cancel", "Close").attr("data-hide", "#create-dialog");
        if (tab.query.containsKey("createChild")) {
            Pages.hide(form, false).attr("data-child", "");
        }
        items(form);
    }

    /** The items of the selected space; a child's dialog offers no blog post and starts on a blank page. */
    private static void items(Element form) {
        String space = space(form);
        Element list = form.selectFirst(".create-dialog-items").empty();
        form.attr("data-space", space);
        for (standin.wiki.CreateDialog.Item item : standin.wiki.CreateDialog.items(space, form.hasAttr("data-child"))) {
            Element label = list.appendElement("label").addClass("create-dialog-item").attr("data-item-module-complete-key", item.key());
            label.appendElement("input").attr("type", "radio").attr("name", "itemKey").val(item.key());
            label.appendText(item.name());
            if (item.blueprint() != null) {
                label.appendElement("span").addClass("new-flag").text("New");
            }
        }
        if (form.hasAttr("data-child")) {
            list.selectFirst("input").attr("checked", true);
        }
    }

    /** The selected space's key, or "" when the user may create in no space. */
    private static String space(Element form) {
        return Pages.selected(form.selectFirst("select[name=spaceKey]"));
    }

    /**
     * Brings an open dialog up to date: the items of the selected space, the flags of the items new to the
     * user (the plugins' items the user has not chosen), the banner counting them, the filter and search;
     * and records that the user opened the dialog.
     */
    static void refresh(Tab tab) {
        Element form = tab.doc.selectFirst("form#create-dialog");
        if (form == null || form.hasClass("hidden")) {
            return;
        }
        String user = tab.user() != null && Wiki.get().users.containsKey(tab.user()) ? tab.user() : null;
        if (user != null) {
            standin.wiki.CreateDialog.opened(user);
        }
        String space = space(form);
        if (!space.equals(form.attr("data-space"))) {
            items(form);
        }
        String search = form.selectFirst(".search-text").val().toLowerCase();
        boolean filtered = !form.selectFirst(".show-all").hasClass("hidden");
        int fresh = 0;
        List<Element> matches = new ArrayList<>();
        for (Element item : form.select(".create-dialog-item")) {
            Element flag = item.selectFirst(".new-flag");
            boolean isNew = flag != null && user != null && !tab.browser.localStorage.containsKey(CHOSEN + user + " " + item.attr("data-item-module-complete-key"));
            fresh += isNew ? 1 : 0;
            if (flag != null) {
                Pages.hide(flag, !isNew);
            }
            boolean match = item.ownText().toLowerCase().contains(search);
            Pages.hide(item, !match || filtered && !isNew);
            if (match) {
                matches.add(item);
            }
        }
        if (!search.isEmpty() && matches.size() == 1) {
            matches.get(0).selectFirst("input").attr("checked", true);
        }
        form.selectFirst(".show-new").text(fresh + " new item" + (fresh == 1 ? "" : "s"));
        Pages.hide(form.selectFirst(".discover-new-banner"), user == null || fresh == 0 || tab.browser.localStorage.containsKey(DISMISSED + user));
        Element parentPage = form.selectFirst(".parent-page");
        if (parentPage != null) {
            Pages.hide(parentPage, !space.equals(parentPage.attr("data-space")));
        }
        form.selectFirst(".create-dialog-create-button").attr("disabled", form.selectFirst("input[name=itemKey][checked]") == null);
    }

    /** Dismissing the banner is kept for the user. */
    static void clicked(Tab tab, Element element) {
        if (element.hasClass("dismiss") && element.closest("form#create-dialog") != null) {
            tab.browser.localStorage.put(DISMISSED + tab.user(), "true");
        }
    }

    @Override
    public Document render(Tab tab) {
        throw new UnsupportedOperationException("The create dialog takes posts only");
    }

    /**
     * Keeps the chosen item for the user. A blank page opens the editor on a new page (under the parent in
     * its space), a blog post on a new blog post; any other type goes on to its own dialog.
     */
    @Override
    public String submit(Tab tab, Map<String, String> form) {
        String item = form.get("itemKey");
        tab.browser.localStorage.put(CHOSEN + tab.user() + " " + item, "true");
        String blueprint = BlueprintWizard.next(tab, form);
        if (blueprint != null) {
            return blueprint;
        }
        String space = "spaceKey=" + form.get("spaceKey");
        String parent = form.get("parentPageId");
        if (item.equals(standin.wiki.CreateDialog.BLANK_PAGE)) {
            boolean inSpace = parent != null && Wiki.get().pages.get(Long.valueOf(parent)).spaceKey.equals(form.get("spaceKey"));
            return "/pages/createpage.action?" + space + (inSpace ? "&parentPageId=" + parent : "");
        }
        return item.equals(standin.wiki.CreateDialog.BLOG_POST) ? "/pages/createpage.action?" + space + "&type=blogpost"
                : "/create-dialog/wizard.action?" + space + "&itemKey=" + item;
    }

    /** The blueprint's own dialog: the new page's title, submitted to create the page. */
    static Document wizard(Tab tab) {
        Element dialog = Pages.dialog("Create").attr("data-item-module-complete-key", tab.query.get("itemKey"));
        Element form = dialog.appendElement("form").addClass("wizard")
                .attr("action", "/pages/createpage.action?spaceKey=" + tab.query.get("spaceKey")).attr("method", "post");
        form.appendElement("input").attr("type", "text").attr("name", "title");
        Pages.button(form, "submit", "create-dialog-create-button", "Create");
        return dialog.ownerDocument();
    }

    /** A new page of the signed-in user in the space, opened in the editor. */
    static final class CreatePageKind implements PageKind {
        @Override
        public Document render(Tab tab) {
            Map<String, String> form = new HashMap<>(tab.query);
            form.put("title", "");
            tab.open(submit(tab, form));
            return tab.doc;
        }

        /** A new draft page (under the given parent, else the home page) or blog post ("type"). */
        @Override
        public String submit(Tab tab, Map<String, String> form) {
            Wiki.Page page = Drafts.create(tab.user(), form.get("spaceKey"), form.get("title"));
            if (form.containsKey("parentPageId")) {
                page.parentId = Long.valueOf(form.get("parentPageId"));
            }
            if ("blogpost".equals(form.get("type"))) {
                page.type = "blogpost";
                page.parentId = null;
            }
            return "/pages/editpage.action?pageId=" + page.id;
        }
    }
}
