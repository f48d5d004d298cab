// Stand-in for the create dialog's banner of items the user has not seen yet.
package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import com.atlassian.confluence.webdriver.pageobjects.PageObject;

import org.openqa.selenium.WebElement;

public class DiscoverNewBanner extends PageObject {
    public String getLinkText() {
        return link().getText();
    }

    public void toggleNewFilter() {
        link().click();
    }

    public void dismiss() {
        dialog(".discover-new-banner .dismiss").click();
    }

    /** The banner's shown link: the count of new items, or "show all" while they are filtered. */
    private WebElement link() {
        return driver.findElements(inDialog(".discover-new-banner a")).stream()
                .filter(WebElement::isDisplayed).findFirst().orElseThrow();
    }
}
