// The stand-in server's way from the create dialog to a plugin blueprint's page: the blueprint's wizard,
// which asks for its fields and then opens the editor on the new page, or the page created at once.
package standin.wiki.browser;

import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import standin.wiki.Blueprints;
import standin.wiki.Plugins;

final class BlueprintWizard implements PageKind {
    static final String PATH = "/create-dialog/blueprint-wizard.action";

    /** Where the create dialog goes for an item of a plugin's blueprint; null for any other item. */
    static String next(Tab tab, Map<String, String> form) {
        String blueprint = blueprintOf(form.get("itemKey"));
        if (blueprint == null || Plugins.blueprint(blueprint) == null) {
            return null;
        }
        return Plugins.blueprint(blueprint).wizard().isEmpty()
                ? "/pages/viewpage.action?pageId=" + Blueprints.create(tab.user(), form.get("spaceKey"), blueprint, Map.of()).id
                : PATH + "?spaceKey=" + form.get("spaceKey") + "&itemKey=" + form.get("itemKey");
    }

    private static String blueprintOf(String itemKey) {
        return standin.wiki.CreateDialog.pluginItems.values().stream().flatMap(List::stream)
                .filter(item -> item.key().equals(itemKey)).map(standin.wiki.CreateDialog.Item::blueprint).findFirst().orElse(null);
    }

    /** A first page (back to the dialog, or next), then a form of the blueprint's fields; "back" shows the dialog again. */
    @Override
    public Document render(Tab tab) {
        String space = tab.query.get("spaceKey");
        String item = tab.query.get("itemKey");
        if (tab.query.containsKey("back")) {
            Document doc = Pages.page(tab, "Dashboard");
            Element dialog = Pages.hide(doc.getElementById("create-dialog"), false);
            dialog.select("option[value='" + space + "']").attr("selected", "");
            return doc;
        }
        Element dialog = Pages.dialog("Create").attr("data-item-module-complete-key", item);
        Element intro = dialog.appendElement("div").addClass("wizard-intro");
        intro.appendElement("a").addClass("wizard-back").attr("href", PATH + "?back&spaceKey=" + space + "&itemKey=" + item).text("Back");
        Pages.button(intro, "button", "wizard-next", "Next").attr("data-show", "#wizard-fields").attr("data-hide", ".wizard-intro");
        Element form = dialog.appendElement("form").id("wizard-fields").addClass("hidden")
                .attr("action", PATH + "?spaceKey=" + space + "&itemKey=" + item).attr("method", "post");
        Plugins.blueprint(blueprintOf(item)).wizard().forEach((field, value) -> form.appendElement("input").attr("type", "text").attr("name", field).val(value));
        Pages.button(form, "submit", "wizard-submit", "Create");
        return dialog.ownerDocument();
    }

    /** Creates the page from the blueprint and the fields, and opens the editor on it. */
    @Override
    public String submit(Tab tab, Map<String, String> form) {
        return "/pages/editpage.action?pageId=" + Blueprints.create(tab.user(), form.get("spaceKey"), blueprintOf(form.get("itemKey")), form).id;
    }
}
