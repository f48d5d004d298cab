/*
 * Runs each Synchrony browser suite through JUnit, one test method per suite, so a failure names
 * the suite it came from. Each check fails unless its suite passes with at least one test run.
 */
package it.com.tormevex.confluence.plugins.synchrony;

import org.junit.Test;

import static standin.wiki.Suites.assertPasses;

public class SynchronyBrowserSuitesTest {
    @Test
    public void multiBrowserSuitePasses() {
        assertPasses(SynchronyIntegrationTest.class);
    }

    @Test
    public void collaboratorsSuitePasses() {
        assertPasses(CollaboratorsTest.class);
    }

    @Test
    public void titleSyncSuitePasses() {
        assertPasses(TitleSyncTest.class);
    }

    @Test
    public void editorFormatSuitePasses() {
        assertPasses(EditorFormatTest.class);
    }

    @Test
    public void leaveEditorDialogSuitePasses() {
        assertPasses(LeaveEditorDialogTest.class);
    }
}
