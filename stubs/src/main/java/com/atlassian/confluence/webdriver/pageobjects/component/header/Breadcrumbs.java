// Stand-in for the wiki server's breadcrumbs above a page.
package com.atlassian.confluence.webdriver.pageobjects.component.header;

import com.atlassian.confluence.webdriver.pageobjects.PageObject;

import org.openqa.selenium.By;

public class Breadcrumbs extends PageObject {
    public int getBreadcrumbCount() {
        return driver.findElements(By.cssSelector("#breadcrumbs li")).size();
    }
}
