// Stand-in for the webdriver library's tester: holds the browser a tested product drives.
package com.atlassian.webdriver.pageobjects;

import com.atlassian.webdriver.AtlassianWebDriver;

public class WebDriverTester {
    private final AtlassianWebDriver driver;

    public WebDriverTester(AtlassianWebDriver driver) {
        this.driver = driver;
    }

    public AtlassianWebDriver getDriver() {
        return driver;
    }
}
