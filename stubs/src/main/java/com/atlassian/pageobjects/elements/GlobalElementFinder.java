// Stand-in for the page-objects library's element finder: page elements located from the whole page.
package com.atlassian.pageobjects.elements;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

public class GlobalElementFinder {
    private final WebDriver driver;

    public GlobalElementFinder(WebDriver driver) {
        this.driver = driver;
    }

    public PageElement find(By by) {
        return new PageElement(driver, null, by);
    }
}
