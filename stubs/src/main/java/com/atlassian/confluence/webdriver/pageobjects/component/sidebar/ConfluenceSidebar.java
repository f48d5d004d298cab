// Stand-in for the wiki server's space sidebar.
package com.atlassian.confluence.webdriver.pageobjects.component.sidebar;

import com.atlassian.confluence.webdriver.pageobjects.PageObject;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;

import org.openqa.selenium.By;

public class ConfluenceSidebar extends PageObject {
    public void enterConfigureMode() {
        find(".configure-sidebar").click();
    }

    public TimedCondition isNavLinksSectionVisible() {
        return find(".sidebar-nav-config").timed().isVisible();
    }

    public void clickPagesNavOption() {
        find(".nav-pages-option").click();
    }

    public void clickDone() {
        find(".sidebar-done").click();
    }

    public BlueprintDialog clickCreateChildPage() {
        find(".create-child-page").click();
        return pageBinder.bind(BlueprintDialog.class);
    }

    private PageElement find(String selector) {
        return finder.find(By.cssSelector("#sidebar " + selector));
    }
}
