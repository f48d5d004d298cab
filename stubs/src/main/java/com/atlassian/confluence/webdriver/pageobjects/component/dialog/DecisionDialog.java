// Stand-in for the wiki server's decisions blueprint dialog.
package com.atlassian.confluence.webdriver.pageobjects.component.dialog;

import com.atlassian.confluence.webdriver.pageobjects.PageObject;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;

public class DecisionDialog extends PageObject {
    public void waitUntilVisible() {
        Poller.waitUntilTrue(finder.find(By.cssSelector("#create-dialog .wizard")).timed().isVisible());
    }

    public void setPageTitle(String title) {
        PageElement field = finder.find(By.cssSelector("#create-dialog input[name=title]"));
        field.clear();
        field.type(title);
    }

    public CreatePage submit() {
        finder.find(By.cssSelector("#create-dialog .create-dialog-create-button")).click();
        return pageBinder.bind(CreatePage.class);
    }
}
