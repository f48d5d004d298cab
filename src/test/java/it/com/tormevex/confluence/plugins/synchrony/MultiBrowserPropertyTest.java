/*
 * Sets or clears the JVM-wide webdriver.browser property, calls setupBrowsers and then
 * restoreBrowserSystemProperty, and reads the property back.
 */
package it.com.tormevex.confluence.plugins.synchrony;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The multi-browser base puts back the browser property it found, or clears one that was unset. */
public class MultiBrowserPropertyTest {
    @Test
    public void restoresTheBrowserPropertyItFound() throws Exception {
        System.setProperty("webdriver.browser", "opera");
        AbstractSynchronyMultiBrowserTest.setupBrowsers();
        AbstractSynchronyMultiBrowserTest.restoreBrowserSystemProperty();
        assertEquals("opera", System.getProperty("webdriver.browser"));

        // Clearing the property here also leaves it unset for the tests that run after this one.
        System.clearProperty("webdriver.browser");
        AbstractSynchronyMultiBrowserTest.setupBrowsers();
        AbstractSynchronyMultiBrowserTest.restoreBrowserSystemProperty();
        assertNull(System.getProperty("webdriver.browser"));
    }
}
