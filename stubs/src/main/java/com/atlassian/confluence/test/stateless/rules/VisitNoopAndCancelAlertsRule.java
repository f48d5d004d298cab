// Stand-in for the wiki server's test library rule: after each test, dismisses any alert in each
// product's browser and leaves it on a page of no content.
package com.atlassian.confluence.test.stateless.rules;

import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;

import java.util.List;

import org.junit.rules.ExternalResource;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.WebDriver;

import standin.wiki.Wiki;

public class VisitNoopAndCancelAlertsRule extends ExternalResource {
    private final List<ConfluenceTestedProduct> products;

    public VisitNoopAndCancelAlertsRule() {
        this(null);
    }

    public VisitNoopAndCancelAlertsRule(List<ConfluenceTestedProduct> products) {
        this.products = products;
    }

    @Override
    protected void after() {
        for (ConfluenceTestedProduct each : products != null ? products : List.of(ConfluenceStatelessTestRunner.product())) {
            WebDriver driver = each.getTester().getDriver();
            driver.get(Wiki.get().baseUrl + "/noop");
            try {
                driver.switchTo().alert().dismiss();
            } catch (NoAlertPresentException e) {
                // nothing to cancel
            }
        }
    }
}
