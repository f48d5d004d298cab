// Stand-in for the wiki server's base of its pages: a page with metadata and the site header.
package com.atlassian.confluence.webdriver.pageobjects.page;

import com.atlassian.confluence.webdriver.pageobjects.PageObject;
import com.atlassian.confluence.webdriver.pageobjects.component.header.ConfluenceHeader;

import org.openqa.selenium.JavascriptExecutor;

public abstract class ConfluenceAbstractPage extends PageObject {
    public String getMetadata(String key) {
        return (String) ((JavascriptExecutor) driver).executeScript("return AJS.Meta.get(arguments[0]);", key);
    }

    public ConfluenceHeader getHeader() {
        return pageBinder.bind(ConfluenceHeader.class);
    }
}
