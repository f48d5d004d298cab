// The stand-in browser's scripts: run in the JS engine over small globals backed by the window's page and
// the browser's state (window, localStorage, $ / AJS.$ over the page's elements, AJS.Meta.get, window.open).
package standin.wiki.browser;

import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Element;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public final class Script {
    private static final String GLOBALS = String.join("\n",
            "function Q(els) { this.els = els; this.length = els.size(); }",
            "Q.prototype.each = function (f) { for (var i = 0; i < this.length; i++) f(this.els.get(i)); return this; };",
            "Q.prototype.click = function () { return this.each(function (e) { e.click(); }); };",
            "Q.prototype.remove = function () { return this.each(function (e) { host.remove(e); }); };",
            "Q.prototype.get = function () { return this.els; };",
            "var $ = function (s) { return new Q(host.find(s)); };",
            "var AJS = { $: $, Meta: { get: function (k) { return host.meta(k); } } };",
            "var localStorage = { clear: function () { host.storage.clear(); } };",
            "var window = { location: { href: host.url() }, open: function (u) { host.open(u); } };");

    private final Browser browser;
    public final Map<String, String> storage;

    Script(Browser browser) {
        this.browser = browser;
        this.storage = browser.localStorage;
    }

    Object run(String script, Object... args) {
        Context cx = Context.enter();
        try {
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            Scriptable scope = cx.initStandardObjects();
            scope.put("host", scope, Context.javaToJS(this, scope));
            cx.evaluateString(scope, GLOBALS, "globals", 1, null);
            Object[] wrapped = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                wrapped[i] = Context.javaToJS(args[i], scope);
            }
            scope.put("args", scope, cx.newArray(scope, wrapped));
            return java(cx.evaluateString(scope, "(function () {" + script + "\n}).apply(null, args)", "script", 1, null));
        } finally {
            Context.exit();
        }
    }

    /** The script's value as a Java object: a wrapped Java object unwrapped, undefined as null. */
    private static Object java(Object value) {
        return value instanceof Wrapper ? ((Wrapper) value).unwrap() : value instanceof Undefined ? null : value;
    }

    public List<WebElement> find(String selector) {
        return browser.findElements(By.cssSelector(selector));
    }

    public void remove(Elem element) {
        element.element.remove();
    }

    public String meta(String key) {
        Element meta = browser.tab.doc.selectFirst("meta[name=ajs-" + key + "]");
        return meta == null ? null : meta.attr("content");
    }

    public String url() {
        return browser.tab.url;
    }

    /** Opens the address in a new window of the browser, which stays on its current window. */
    public void open(String url) {
        browser.open(url);
    }
}
