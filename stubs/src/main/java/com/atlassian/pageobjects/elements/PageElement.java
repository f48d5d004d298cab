// Stand-in for the page-objects library's page element: a locator over a browser, looked up afresh on every call.
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class PageElement {
    private final WebDriver driver;
    private final PageElement parent;
    private final By by;

    PageElement(WebDriver driver, PageElement parent, By by) {
        this.driver = driver;
        this.parent = parent;
        this.by = by;
    }

    /**
     * The element is looked up at once, and a missing one throws NoSuchElementException straight
     * away. The library's page elements wait for the element, up to a timeout, before acting on
     * it.
     */
    private WebElement element() {
        return parent == null ? driver.findElement(by) : parent.element().findElement(by);
    }

    private boolean present() {
        try {
            element();
            return true;
        } catch (NoSuchElementException e) {
            return false;
        }
    }

    public PageElement find(By locator) {
        return new PageElement(driver, this, locator);
    }

    public void click() {
        element().click();
    }

    public PageElement clear() {
        element().clear();
        return this;
    }

    public void type(CharSequence... keys) {
        element().sendKeys(keys);
    }

    public String getText() {
        return element().getText();
    }

    public String getValue() {
        return element().getAttribute("value");
    }

    public Timed timed() {
        return new Timed();
    }

    public Javascript javascript() {
        return new Javascript();
    }

    @Override
    public String toString() {
        return parent == null ? by.toString() : parent + " > " + by;
    }

    /** The element's state as queries that a poller re-evaluates. */
    public class Timed {
        public TimedCondition isPresent() {
            return PageElement.this::present;
        }

        public TimedCondition isVisible() {
            return () -> present() && element().isDisplayed();
        }

        public TimedCondition isEnabled() {
            return () -> present() && element().isEnabled();
        }

        public TimedQuery<String> getText() {
            return PageElement.this::getText;
        }
    }

    /** Runs scripts in the browser with the element as arguments[0]. */
    public class Javascript {
        public Object execute(String script, Object... args) {
            Object[] all = new Object[args.length + 1];
            all[0] = element();
            System.arraycopy(args, 0, all, 1, args.length);
            return ((JavascriptExecutor) driver).executeScript(script, all);
        }
    }
}
