// Stand-in for the header's spaces menu.
package com.atlassian.confluence.webdriver.pageobjects.component.sidebar;

import com.atlassian.confluence.webdriver.pageobjects.PageObject;

import org.openqa.selenium.By;

public class SpacesHeader extends PageObject {
    public void clickCreateSpace() {
        finder.find(By.cssSelector("#space-menu .create-space")).click();
    }
}
