// Stand-in for the wiki server's dashboard page.
package com.atlassian.confluence.webdriver.pageobjects.page;

import org.openqa.selenium.Alert;

public class DashboardPage extends ConfluenceAbstractPage {
    public String getUrl() {
        return "/dashboard.action";
    }

    /** The browser's open alert; throws NoAlertPresentException when there is none. */
    public Alert getAlert() {
        return driver.switchTo().alert();
    }
}
