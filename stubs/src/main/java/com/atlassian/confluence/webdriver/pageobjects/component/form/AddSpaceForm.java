// Stand-in for the create-space dialog's form: name, key and privacy.
package com.atlassian.confluence.webdriver.pageobjects.component.form;

import com.atlassian.confluence.webdriver.pageobjects.PageObject;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.WebElement;

public class AddSpaceForm extends PageObject {
    /** Types the name and waits until the key suggested for it is the expected one. */
    public void appendToNameAndWaitForValidation(String name, String expectedKey) {
        dialog("input[name=name]").type(name);
        Poller.waitUntilEquals(expectedKey, () -> dialog("input[name=spaceKey]").getValue());
    }

    public void setPermissionPrivate(boolean permissionPrivate) {
        if (isPermissionPrivate() != permissionPrivate) {
            privateBox().click();
        }
    }

    public boolean isPermissionPrivate() {
        return privateBox().isSelected();
    }

    private WebElement privateBox() {
        return driver.findElement(inDialog("input[name=private]"));
    }
}
