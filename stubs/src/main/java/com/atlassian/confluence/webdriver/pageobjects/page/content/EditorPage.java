// Stand-in for the wiki server's editor page: the title field, the editor and its buttons.
package com.atlassian.confluence.webdriver.pageobjects.page.content;

import com.atlassian.confluence.webdriver.pageobjects.component.editor.Editor;
import com.atlassian.confluence.webdriver.pageobjects.page.ConfluenceAbstractPage;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedQuery;

import org.openqa.selenium.By;

public class EditorPage extends ConfluenceAbstractPage {
    public String getTitle() {
        return getTimedTitle().now();
    }

    public TimedQuery<String> getTimedTitle() {
        return () -> finder.find(By.id("content-title")).getValue();
    }

    public void setTitle(String title) {
        finder.find(By.id("content-title")).clear().type(title);
    }

    public Editor getEditor() {
        return pageBinder.bind(Editor.class);
    }

    public void waitForStatusIndicator() {
        Poller.waitUntilTrue(finder.find(By.id("draft-status")).timed().isVisible());
    }

    /** The stand-in editor shows no notifications. */
    public void dismissEditorNotifications() {
    }

    public void clickRedoButton() {
        finder.find(By.id("rte-button-redo")).click();
    }

    public ViewPage save() {
        finder.find(By.id("rte-button-publish")).click();
        return pageBinder.bind(ViewPage.class);
    }

    public ViewPage cancel() {
        return cancel(ViewPage.class);
    }

    public <P> P cancel(Class<P> nextPage) {
        finder.find(By.id("rte-button-cancel")).click();
        return pageBinder.bind(nextPage);
    }
}
