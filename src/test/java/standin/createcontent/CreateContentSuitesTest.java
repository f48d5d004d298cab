package standin.createcontent;

import it.com.tormevex.confluence.plugins.createcontent.harness.CreateContentBatchedTests;
import it.com.tormevex.confluence.plugins.createcontent.webdriver.BlueprintEventTest;
import it.com.tormevex.confluence.plugins.createcontent.webdriver.ExportedBlueprintTemplatesTest;
import it.com.tormevex.confluence.plugins.createcontent.webdriver.NotificationsTest;

import org.junit.Test;

import static standin.wiki.Suites.assertPasses;

/** Each create-content suite passes on the stand-in server. */
public class CreateContentSuitesTest {
    @Test
    public void blueprintEventSuitePasses() {
        assertPasses(BlueprintEventTest.class);
    }

    @Test
    public void exportedBlueprintTemplatesSuitePasses() {
        assertPasses(ExportedBlueprintTemplatesTest.class);
    }

    @Test
    public void notificationsSuitePasses() {
        assertPasses(NotificationsTest.class);
    }

    /** The batch runs the create-content suites above among the others that match its pattern. */
    @Test
    public void batchedSuitesPass() {
        assertPasses(CreateContentBatchedTests.class);
    }
}
