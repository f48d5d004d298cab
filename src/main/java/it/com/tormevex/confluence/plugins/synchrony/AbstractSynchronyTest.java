/*
 * Shared base for collaborative-editing tests. A class rule keeps the collaborative editor plugin
 * enabled, and each test sets a system property marking it as a live Synchrony test. Static
 * helpers switch two site-wide dark features through an admin REST session to give three modes:
 * both off, both on, or shared drafts on with Synchrony off. A window helper sizes and places a
 * product's browser.
 */
package it.com.tormevex.confluence.plugins.synchrony;

import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.stateless.rules.EnsurePluginStateRule;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;

import javax.inject.Inject;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.rules.RuleChain;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;

public class AbstractSynchronyTest
{
    /**
     * Window size used by subclasses for every browser they drive.
     */
    protected static final int WINDOW_WIDTH = 1451;
    protected static final int WINDOW_HEIGHT = 800;

    private static final String COLLABORATIVE_PLUGIN_KEY = "com.atlassian.confluence.plugins.confluence-collaborative-editor-plugin";

    @ClassRule
    public static RuleChain ensureEnabled = RuleChain.emptyRuleChain()
            .around(EnsurePluginStateRule.ensurePluginState()
                    .ensureEnabled(COLLABORATIVE_PLUGIN_KEY)
                    .build());

    /**
     * Filled by injection; every static helper below uses it, so it must be set before they are
     * called.
     */
    @Inject
    protected static ConfluenceRestClient restClient;

    @Before
    public void setLiveSynchrony() throws Exception
    {
        System.setProperty("live.synchrony.test", "true");
    }

    /**
     * Turns both features off, which gives the editor without collaborative editing.
     */
    protected static void disableCollaborativeEditing() {
        restClient.getAdminSession().getDarkFeatureComponent().disableSiteFeature("site-wide.shared-drafts");
        restClient.getAdminSession().getDarkFeatureComponent().disableSiteFeature("site-wide.synchrony");
    }

    protected static void enableCollaborativeEditing() {
        restClient.getAdminSession().getDarkFeatureComponent().enableSiteFeatures("site-wide.shared-drafts");
        restClient.getAdminSession().getDarkFeatureComponent().enableSiteFeatures("site-wide.synchrony");
    }

    /**
     * Limited mode: shared drafts stay on while the live Synchrony feature is off.
     */
    protected static void enableLimitedMode() {
        restClient.getAdminSession().getDarkFeatureComponent().enableSiteFeatures("site-wide.shared-drafts");
        restClient.getAdminSession().getDarkFeatureComponent().disableSiteFeature("site-wide.synchrony");
    }

    /**
     * Sets the size first and then moves the window to the given top-left point.
     */
    protected void setWindowSizeAndPosition(ConfluenceTestedProduct product, Dimension dimension, Point point)
    {
        product.getTester().getDriver().manage().window().setSize(dimension);
        product.getTester().getDriver().manage().window().setPosition(point);
    }
}
