/*
 * Runs the blank-space, discover-new and create-content cloud suites, one test method each.
 * Suites.assertPasses fails with the suite's name and failures unless the suite passes with at
 * least one test run.
 */
package standin.createcontent;

import it.com.tormevex.confluence.plugins.createcontent.cloud.CreateContentCloudTests;
import it.com.tormevex.confluence.plugins.createcontent.webdriver.BlankSpaceBlueprintsTest;
import it.com.tormevex.confluence.plugins.createcontent.webdriver.DiscoverNewBlueprintsTest;

import org.junit.Test;

import static standin.wiki.Suites.assertPasses;

public class CreateDialogSuitesTest {
    @Test
    public void blankSpaceSuitePasses() {
        assertPasses(BlankSpaceBlueprintsTest.class);
    }

    @Test
    public void discoverNewSuitePasses() {
        assertPasses(DiscoverNewBlueprintsTest.class);
    }

    @Test
    public void createContentCloudSuitePasses() {
        assertPasses(CreateContentCloudTests.class);
    }
}
