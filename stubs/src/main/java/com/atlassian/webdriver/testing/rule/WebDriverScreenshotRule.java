// Stand-in for the webdriver testing library's screenshot rule: when a test fails, saves the browser's page.
package com.atlassian.webdriver.testing.rule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.openqa.selenium.WebDriver;

public class WebDriverScreenshotRule extends TestWatcher {
    private final Supplier<? extends WebDriver> driver;

    public WebDriverScreenshotRule(Supplier<? extends WebDriver> driver) {
        this.driver = driver;
    }

    /** Writes the page source to target/webdriverTests/Class.method.html. */
    @Override
    protected void failed(Throwable e, Description description) {
        try {
            String name = description.getClassName() + "." + description.getMethodName() + ".html";
            Path file = Path.of("target", "webdriverTests", name);
            Files.createDirectories(file.getParent());
            Files.writeString(file, driver.get().getPageSource());
        } catch (IOException | RuntimeException ignored) {
            // A page that can't be saved must not hide the test's own failure.
        }
    }
}
