// Stand-in for a web browser driven by the suites: windows over the pages that the stand-in server renders
// in-process, the signed-in user, alerts, localStorage, frames and scripts run in a JS engine.
package standin.wiki.browser;

import com.atlassian.webdriver.AtlassianWebDriver;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.select.Evaluator;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.WindowType;
import org.openqa.selenium.logging.Logs;

import standin.wiki.Wiki;

public class Browser implements AtlassianWebDriver {
    /** Every open window of every browser, for pages that show who else is on them. */
    static final List<Tab> OPEN = new CopyOnWriteArrayList<>();

    final Map<String, Tab> tabs = new LinkedHashMap<>();
    final Map<String, String> localStorage = new HashMap<>();
    String user;
    Tab tab;
    /** The document look-ups run in: the window's page or one of its frames. */
    Document context;
    /** Whether the leave-page alert is open. */
    boolean alert;

    public Browser() {
        tab = open("/noop");
        context = tab.doc;
    }

    /** Signs the browser in as the server's user when the password matches, else signs it out. */
    public void signIn(String name, String password) {
        user = Wiki.get().userFor(name, password);
    }

    Tab open(String url) {
        Tab t = new Tab(this);
        tabs.put(t.handle, t);
        OPEN.add(t);
        t.open(url);
        return t;
    }

    /**
     * Goes to the address in the current window. Leaving an editor of unpublished changes raises the
     * leave-page alert (the page is left, as when the alert is answered "leave"); an older alert goes.
     */
    void go(String url, boolean guarded) {
        alert = guarded && tab.draft != null && standin.wiki.Drafts.changed(tab.draft);
        tab.open(url);
        context = tab.doc;
    }

    List<WebElement> find(Element root, By by) {
        if (!(by instanceof By.Remotable)) {
            return by.findElements(root == context ? this : new Elem(this, root));
        }
        tab.kind.sync(tab);
        CreateDialog.refresh(tab);
        By.Remotable.Parameters p = ((By.Remotable) by).getRemoteParameters();
        String v = p.value().toString();
        Elements found = switch (p.using()) {
            case "id" -> root.select(new Evaluator.Id(v));
            case "class name" -> root.select(new Evaluator.Class(v));
            case "tag name" -> root.select(new Evaluator.Tag(v));
            case "link text" -> new Elements(root.select("a").stream().filter(e -> e.text().equals(v)).toList());
            default -> root.select(v);
        };
        List<WebElement> elements = new ArrayList<>();
        for (Element e : found) {
            elements.add(new Elem(this, e));
        }
        return elements;
    }

    static WebElement first(List<WebElement> elements, By by) {
        if (elements.isEmpty()) {
            throw new NoSuchElementException("No element " + by);
        }
        return elements.get(0);
    }

    @Override
    public void get(String url) {
        go(url, true);
    }

    @Override
    public String getCurrentUrl() {
        // Throws instead of giving the address, unlike Selenium, where getCurrentUrl returns the
        // URL of the current window's page.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<WebElement> findElements(By by) {
        return find(context, by);
    }

    @Override
    public WebElement findElement(By by) {
        return first(findElements(by), by);
    }

    @Override
    public String getPageSource() {
        tab.kind.sync(tab);
        return context.outerHtml();
    }

    @Override
    public void close() {
        // Only drops the window from the handles and the shared list; it stays the current window
        // for later calls, unlike Selenium, where commands after close fail until another window
        // is switched to.
        tabs.remove(tab.handle);
        OPEN.remove(tab);
    }

    @Override
    public void quit() {
        // Throws, unlike Selenium's quit, which closes every window and ends the session.
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> getWindowHandles() {
        return new LinkedHashSet<>(tabs.keySet());
    }

    @Override
    public String getWindowHandle() {
        return tab.handle;
    }

    @Override
    public Object executeScript(String script, Object... args) {
        return new Script(this).run(script, args);
    }

    @Override
    public Object executeAsyncScript(String script, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TargetLocator switchTo() {
        return new TargetLocator() {
            @Override
            public WebDriver frame(int index) {
                throw new UnsupportedOperationException();
            }

            @Override
            public WebDriver frame(String nameOrId) {
                context = tab.frames.get(nameOrId);
                // A frame name or id the window lacks resets look-ups to the top document before
                // throwing; Selenium leaves the current frame as it was when the switch fails.
                if (context == null) {
                    context = tab.doc;
                    throw new org.openqa.selenium.NoSuchFrameException(nameOrId);
                }
                return Browser.this;
            }

            @Override
            public WebDriver frame(WebElement frame) {
                throw new UnsupportedOperationException();
            }

            @Override
            public WebDriver parentFrame() {
                throw new UnsupportedOperationException();
            }

            @Override
            public WebDriver window(String handle) {
                // An unknown handle gives a null window here, so the next line throws
                // NullPointerException, where Selenium throws NoSuchWindowException.
                tab = tabs.get(handle);
                context = tab.doc;
                return Browser.this;
            }

            @Override
            public WebDriver newWindow(WindowType type) {
                throw new UnsupportedOperationException();
            }

            @Override
            public WebDriver defaultContent() {
                context = tab.doc;
                return Browser.this;
            }

            @Override
            public WebElement activeElement() {
                throw new UnsupportedOperationException();
            }

            @Override
            public Alert alert() {
                if (!alert) {
                    throw new NoAlertPresentException();
                }
                return new Alert() {
                    @Override
                    public void dismiss() {
                        alert = false;
                    }

                    @Override
                    public void accept() {
                        // Throws, so only dismiss closes the alert here, while Selenium's accept
                        // answers it.
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public String getText() {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void sendKeys(String keysToSend) {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    @Override
    public Navigation navigate() {
        return new Navigation() {
            @Override
            public void back() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void forward() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void to(String url) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void to(URL url) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void refresh() {
                go(tab.url, true);
            }
        };
    }

    @Override
    public Options manage() {
        return new Options() {
            @Override
            public void addCookie(Cookie cookie) {
                // Each cookie call throws in this stub, where Selenium reads and changes the
                // browser's cookies.
                throw new UnsupportedOperationException();
            }

            @Override
            public void deleteCookieNamed(String name) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void deleteCookie(Cookie cookie) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void deleteAllCookies() {
                throw new UnsupportedOperationException();
            }

            @Override
            public Set<Cookie> getCookies() {
                throw new UnsupportedOperationException();
            }

            @Override
            public Cookie getCookieNamed(String name) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Timeouts timeouts() {
                throw new UnsupportedOperationException();
            }

            @Override
            public Logs logs() {
                throw new UnsupportedOperationException();
            }

            @Override
            public Window window() {
                return new Window() {
                    @Override
                    public Dimension getSize() {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void setSize(Dimension targetSize) {
                        // The stand-in lays out no page.
                    }

                    @Override
                    public Point getPosition() {
                        throw new UnsupportedOperationException();
                    }

                    // Ignores the position, unlike Selenium, which moves the window.
                    @Override
                    public void setPosition(Point targetPosition) {
                    }

                    @Override
                    public void maximize() {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void minimize() {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void fullscreen() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }
}
