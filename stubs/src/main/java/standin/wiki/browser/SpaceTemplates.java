// The stand-in server's page of a space's templates: the blueprints of the enabled plugins, which can be
// disabled and enabled again for the space, and their templates, whose content can be edited for the space.
package standin.wiki.browser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import standin.wiki.Blueprints;
import standin.wiki.CreateDialog;
import standin.wiki.Plugins;
import standin.wiki.Wiki;

final class SpaceTemplates implements PageKind {
    static final String PATH = "/spaces/templates.action";

    /** The list; with "edit", the form of that template's content. */
    @Override
    public Document render(Tab tab) {
        String space = tab.query.get("key");
        Document doc = Pages.page(tab, "Templates");
        Element main = doc.getElementById("main");
        Plugins.INSTALLED.forEach((key, plugin) -> {
            if (Wiki.get().enabledPlugins.contains(key)) {
                for (String blueprint : plugin.blueprints.keySet()) {
                    Element row = main.appendElement("div").addClass("blueprint").attr("data-blueprint-key", blueprint).text(blueprint);
                    Pages.button(row, "button", "disable-blueprint", "Disable");
                    Pages.button(row, "button", "enable-blueprint", "Enable");
                }
                for (String template : plugin.templates.keySet()) {
                    main.appendElement("div").addClass("template").attr("data-template-key", template).text(template)
                            .appendElement("a").addClass("edit-template").attr("href", PATH + "?key=" + space + "&edit=" + template).text("Edit");
                }
            }
        });
        String edit = tab.query.get("edit");
        if (edit != null) {
            Element form = main.appendElement("form").id("template-form").attr("action", PATH + "?key=" + space + "&template=" + edit).attr("method", "post");
            form.appendElement("textarea").attr("name", "content").text(Blueprints.template(space, edit));
            Pages.button(form, "submit", "save-template", "Save");
        }
        return doc;
    }

    /** Each blueprint offers the button that changes its state in the space. */
    @Override
    public void sync(Tab tab) {
        for (Element row : tab.doc.select("[data-blueprint-key]")) {
            boolean disabled = CreateDialog.disabled.contains(tab.query.get("key") + " " + row.attr("data-blueprint-key"));
            Pages.hide(row.selectFirst(".disable-blueprint"), disabled);
            Pages.hide(row.selectFirst(".enable-blueprint"), !disabled);
        }
    }

    @Override
    public void click(Tab tab, Element element) {
        String entry = tab.query.get("key") + " " + element.parent().attr("data-blueprint-key");
        if (element.hasClass("disable-blueprint")) {
            CreateDialog.disabled.add(entry);
        } else if (element.hasClass("enable-blueprint")) {
            CreateDialog.disabled.remove(entry);
        }
    }

    /** Stores the template's content for the space and goes back to the list. */
    @Override
    public String submit(Tab tab, Map<String, String> form) {
        Blueprints.SPACE_TEMPLATES.computeIfAbsent(form.get("key"), k -> new ConcurrentHashMap<>()).put(form.get("template"), form.get("content"));
        return PATH + "?key=" + form.get("key");
    }
}
