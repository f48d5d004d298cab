// Stand-in for the wiki server's rich text editor: its content area, toolbar and buttons.
package com.atlassian.confluence.webdriver.pageobjects.component.editor;

import com.atlassian.confluence.webdriver.pageobjects.PageObject;
import com.atlassian.pageobjects.elements.query.TimedCondition;

import org.openqa.selenium.By;

public class Editor extends PageObject {
    public EditorContent getContent() {
        return pageBinder.bind(EditorContent.class);
    }

    public TimedCondition isEditorCurrentlyActive() {
        return finder.find(By.id(EditorContent.FRAME)).timed().isVisible();
    }

    public TimedCondition isBlanketVisible() {
        return finder.find(By.className("aui-blanket")).timed().isVisible();
    }

    /** Puts the content in a layout section and shows the layout toolbar. */
    public PageLayout2Toolbar showPageLayout2Menu() {
        finder.find(By.id("rte-button-pagelayout")).click();
        return pageBinder.bind(PageLayout2Toolbar.class);
    }

    public void clickEdit() {
        throw new UnsupportedOperationException();
    }

    public void clickSave() {
        throw new UnsupportedOperationException();
    }

    public void clickCancel() {
        throw new UnsupportedOperationException();
    }
}
