// Stand-in for the editor's content area.
package com.atlassian.confluence.webdriver.pageobjects.component.editor;

import com.atlassian.confluence.webdriver.pageobjects.PageObject;
import com.atlassian.confluence.webdriver.pageobjects.component.RenderedContent;
import com.atlassian.pageobjects.elements.query.TimedQuery;

import java.util.function.Supplier;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * setContent, placeCursorAtEnd and getRenderedContent always throw UnsupportedOperationException
 * in this stub, whereas the wiki server's editor content carries them out.
 */
public class EditorContent extends PageObject {
    /** The frame whose body is the editable content. */
    static final String FRAME = "wysiwygTextarea_ifr";

    private WebElement body() {
        return driver.findElement(By.tagName("body"));
    }

    private <T> T inFrame(Supplier<T> action) {
        driver.switchTo().frame(FRAME);
        try {
            return action.get();
        } finally {
            driver.switchTo().defaultContent();
        }
    }

    public EditorContent focus() {
        return inFrame(() -> {
            body().click();
            return this;
        });
    }

    public void type(String text) {
        inFrame(() -> {
            body().sendKeys(text);
            return null;
        });
    }

    public void clear() {
        inFrame(() -> {
            body().clear();
            return null;
        });
    }

    public void setContent(String html) {
        throw new UnsupportedOperationException();
    }

    public void placeCursorAtEnd(String selector) {
        throw new UnsupportedOperationException();
    }

    public TimedQuery<String> getTimedHtml() {
        return () -> inFrame(() -> body().getAttribute("innerHTML"));
    }

    public TimedQuery<String> getAttributeInSelection(By selector, String attribute) {
        return () -> inFrame(() -> driver.findElement(selector).getAttribute(attribute));
    }

    public RenderedContent getRenderedContent() {
        throw new UnsupportedOperationException();
    }
}
