// Stand-in for the webdriver library's jQuery locator: finds elements with the page's $ in the browser.
package com.atlassian.webdriver.utils.by;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

public final class ByJquery {
    private ByJquery() {
    }

    public static By $(String selector) {
        return new By() {
            @Override
            @SuppressWarnings("unchecked")
            public List<WebElement> findElements(SearchContext context) {
                JavascriptExecutor browser = (JavascriptExecutor) context;
                return (List<WebElement>) browser.executeScript("return $(arguments[0]).get();", selector);
            }

            @Override
            public String toString() {
                return "By.jQuery: " + selector;
            }
        };
    }
}
