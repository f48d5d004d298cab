// Stand-in for the editor's page layout toolbar.
package com.atlassian.confluence.webdriver.pageobjects.component.editor;

import com.atlassian.confluence.webdriver.pageobjects.PageObject;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;

public class PageLayout2Toolbar extends PageObject {
    public void waitUntilVisibleAndNotAnimated() {
        Poller.waitUntilTrue(finder.find(By.id("page-layout-2-toolbar")).timed().isVisible());
    }

    public void removeSection() {
        finder.find(By.cssSelector("#page-layout-2-toolbar .remove-section")).click();
    }
}
