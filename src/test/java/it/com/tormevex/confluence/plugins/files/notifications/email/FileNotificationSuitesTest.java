/*
 * Runs the file-content email notification suite and fails unless it passes with at least one test
 * run.
 */
package it.com.tormevex.confluence.plugins.files.notifications.email;

import org.junit.Test;

import static standin.wiki.Suites.assertPasses;

public class FileNotificationSuitesTest {
    @Test
    public void fileNotificationSuitePasses() {
        assertPasses(FileContentEmailNotificationsTest.class);
    }
}
