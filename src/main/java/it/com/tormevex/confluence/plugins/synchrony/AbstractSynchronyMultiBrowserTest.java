/*
 * Base for tests that drive two Confluence sessions at once, one configured as Firefox and one as
 * Chrome. Class setup builds both products by setting the "webdriver.browser" system property to
 * each browser name just before the matching factory call. Before each test both windows get the
 * same size at different positions, and after the class the property is put back as it was. Each
 * driver also has its own screenshot rule.
 */
package it.com.tormevex.confluence.plugins.synchrony;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.pageobjects.TestedProductFactory;
import com.atlassian.webdriver.testing.rule.WebDriverScreenshotRule;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Point;

public abstract class AbstractSynchronyMultiBrowserTest extends AbstractSynchronyTest
{
    protected static ConfluenceTestedProduct productWithFirefox;
    protected static ConfluenceTestedProduct productWithChrome;

    protected static JavascriptExecutor firefoxJsExecutor;
    /**
     * Value of "webdriver.browser" before setup, or null if it was unset, so it can be restored
     * after the class.
     */
    private static String previousBrowser;

    @Rule
    public WebDriverScreenshotRule chromeScreenshot = new WebDriverScreenshotRule(() -> productWithChrome.getTester().getDriver());

    @Rule
    public WebDriverScreenshotRule firefoxScreenshot = new WebDriverScreenshotRule(() -> productWithFirefox.getTester().getDriver());

    @BeforeClass
    public static void setupBrowsers()
    {
        String firefoxBrowser = System.getProperty("multibrowser.firefox", "firefox");
        String chromeBrowser =  System.getProperty("multibrowser.chrome", "chrome");
        // Read before the two setProperty calls below overwrite it.
        previousBrowser = System.getProperty("webdriver.browser");

        System.setProperty("webdriver.browser", firefoxBrowser);
        productWithFirefox = TestedProductFactory.create(ConfluenceTestedProduct.class);

        System.setProperty("webdriver.browser", chromeBrowser);
        productWithChrome = TestedProductFactory.create(ConfluenceTestedProduct.class);
        // Cast of the Firefox driver so subclasses can run scripts in that browser; it throws
        // ClassCastException if the driver does not implement JavascriptExecutor.
        firefoxJsExecutor = (JavascriptExecutor) productWithFirefox.getTester().getDriver();
    }

    @Before
    public void setWindowSizeAndPosition()
    {
        setWindowSizeAndPosition(productWithChrome, new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT), new Point(0, 0));
        // Same size as the Chrome window but 230 pixels lower, so the two windows are offset
        // vertically.
        setWindowSizeAndPosition(productWithFirefox, new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT), new Point(0, 230));
    }

    @AfterClass
    public static void restoreBrowserSystemProperty() throws Exception
    {
        // System.setProperty throws NullPointerException on a null value, so an originally unset
        // property is cleared instead.
        if (previousBrowser != null)
        {
            System.setProperty("webdriver.browser", previousBrowser);
        }
        else
        {
            System.clearProperty("webdriver.browser");
        }
    }
}
