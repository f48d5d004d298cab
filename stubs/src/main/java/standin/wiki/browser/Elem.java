// Stand-in for an element of a page in the stand-in browser: a jsoup element, whose clicks, typing and
// submits act as the page's HTML says (links, toggles, choices, forms) or by the page kind's rules.
package standin.wiki.browser;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Element;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Keys;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.WebElement;

public final class Elem implements WebElement {
    private final Browser browser;
    private final Tab tab;
    public final Element element;

    Elem(Browser browser, Element element) {
        this.browser = browser;
        this.tab = browser.tab;
        this.element = element;
    }

    /**
     * A click: data-show / data-hide show or hide the elements their selector names; a radio, checkbox
     * or option is chosen; a link is followed; a submit button posts its form; anything else goes to
     * the page kind.
     */
    @Override
    public void click() {
        Element e = element;
        if (e.hasAttr("data-show") || e.hasAttr("data-hide")) {
            for (String attr : new String[] {"data-show", "data-hide"}) {
                if (e.hasAttr(attr)) {
                    e.ownerDocument().select(e.attr(attr)).forEach(shown -> Pages.hide(shown, attr.equals("data-hide")));
                }
            }
        } else if (e.is("input[type=radio]")) {
            e.ownerDocument().select("input[type=radio][name=" + e.attr("name") + "]").removeAttr("checked");
            e.attr("checked", true);
        } else if (e.is("input[type=checkbox]")) {
            e.attr("checked", !e.hasAttr("checked"));
        } else if (e.is("option")) {
            e.parent().select("option").removeAttr("selected");
            e.attr("selected", true);
        } else if (e.closest("a[href]") != null) {
            browser.go(e.closest("a[href]").attr("href"), true);
        } else if (e.is("button:not([type=button]), input[type=submit]") && e.closest("form") != null) {
            post(e.closest("form"), e);
        } else {
            CreateDialog.clicked(tab, e);
            tab.kind.click(tab, e);
        }
    }

    @Override
    public void submit() {
        throw new UnsupportedOperationException();
    }

    /** Posts the form's fields (and the button's name and value) to the page kind at its action's path. */
    private void post(Element form, Element button) {
        URI action = URI.create(form.attr("action"));
        Map<String, String> fields = new HashMap<>(Tab.params(action.getRawQuery()));
        for (Element field : form.select("input[name], textarea[name], select[name]")) {
            if (field.is("select")) {
                fields.put(field.attr("name"), Pages.selected(field));
            } else if (!field.is("[type=radio], [type=checkbox]") || field.hasAttr("checked")) {
                fields.put(field.attr("name"), field.val());
            }
        }
        if (button.hasAttr("name")) {
            fields.put(button.attr("name"), button.val());
        }
        String next = Pages.kind(action.getPath()).submit(tab, fields);
        browser.go(next, false);
    }

    /** Typing appends to a field's value, or to the last block of editable content. */
    @Override
    public void sendKeys(CharSequence... keys) {
        // Special keys are private-use characters; the stand-in types only the text, and backspace in a field.
        String text = String.join("", keys).replaceAll("[\uE000-\uF8FF]", "");
        if (element.is("input, textarea")) {
            String value = element.val();
            for (char c : String.join("", keys).toCharArray()) {
                value = c == Keys.BACK_SPACE.charAt(0) ? value.substring(0, Math.max(0, value.length() - 1)) : c < '\uE000' || c > '\uF8FF' ? value + c : value;
            }
            element.val(value);
        } else {
            Element last = element.children().last();
            (last != null ? last : element.appendElement("p")).appendText(text);
        }
        tab.kind.input(tab, element);
    }

    @Override
    public void clear() {
        if (element.is("input, textarea")) {
            element.val("");
        } else {
            element.empty();
        }
        tab.kind.input(tab, element);
    }

    /** For scripts: the page has no layout to scroll. */
    public void scrollIntoView(boolean alignToTop) {
    }

    @Override
    public String getTagName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAttribute(String name) {
        return switch (name) {
            case "value" -> element.val();
            case "innerHTML" -> element.html();
            default -> element.hasAttr(name) ? element.attr(name) : null;
        };
    }

    @Override
    public boolean isSelected() {
        return element.hasAttr("checked") || element.hasAttr("selected");
    }

    @Override
    public boolean isEnabled() {
        return !element.hasAttr("disabled");
    }

    @Override
    public String getText() {
        return element.text();
    }

    @Override
    public List<WebElement> findElements(By by) {
        return browser.find(element, by);
    }

    @Override
    public WebElement findElement(By by) {
        return Browser.first(findElements(by), by);
    }

    /** Shown unless it or an ancestor has the class "hidden", or it is a hidden input. */
    @Override
    public boolean isDisplayed() {
        for (Element e = element; e != null; e = e.parent()) {
            if (e.hasClass("hidden")) {
                return false;
            }
        }
        return !element.is("input[type=hidden]");
    }

    @Override
    public Point getLocation() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Dimension getSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Rectangle getRect() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCssValue(String propertyName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <X> X getScreenshotAs(OutputType<X> target) {
        throw new UnsupportedOperationException();
    }
}
