// Stand-in base of the wiki server's page objects and components: keeps the browser, binder and finder
// the binder binds them to.
package com.atlassian.confluence.webdriver.pageobjects;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;

import javax.inject.Inject;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

public abstract class PageObject {
    @Inject
    protected WebDriver driver;
    @Inject
    protected PageBinder pageBinder;
    @Inject
    protected GlobalElementFinder finder;

    /** The element of the create dialog that the selector names. */
    protected PageElement dialog(String selector) {
        return finder.find(By.cssSelector("#create-dialog " + selector));
    }
}
