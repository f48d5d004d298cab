// Base of the stand-in page objects and components, standing in for no class of the wiki server: keeps
// the browser, binder and finder the binder binds them to.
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

    /** The locator of the create dialog's elements that the selector names. */
    protected static By inDialog(String selector) {
        return By.cssSelector("#create-dialog " + selector);
    }

    /** The element of the create dialog that the selector names. */
    protected PageElement dialog(String selector) {
        return finder.find(inDialog(selector));
    }

    /** The create dialog's submit button. */
    protected PageElement dialogSubmitButton() {
        return dialog(".create-dialog-create-button");
    }
}
