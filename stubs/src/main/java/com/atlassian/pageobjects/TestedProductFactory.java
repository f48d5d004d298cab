// Stand-in for the page-objects library's product factory: creates a tested product on a new stand-in browser.
package com.atlassian.pageobjects;

import com.atlassian.webdriver.AtlassianWebDriver;

import standin.wiki.browser.Browser;

public final class TestedProductFactory {
    private TestedProductFactory() {
    }

    public static <P> P create(Class<P> productClass) {
        try {
            return productClass.getConstructor(AtlassianWebDriver.class).newInstance(new Browser());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + productClass, e);
        }
    }
}
