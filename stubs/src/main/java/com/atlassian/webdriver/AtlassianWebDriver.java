// Stand-in for the webdriver library's browser type: a browser that also runs scripts.
package com.atlassian.webdriver;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

public interface AtlassianWebDriver extends WebDriver, JavascriptExecutor {
}
