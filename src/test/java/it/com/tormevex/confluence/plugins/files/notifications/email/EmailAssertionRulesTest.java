/*
 * Calls the suite's assertImagePreviewContent on small jsoup documents, each holding one preview
 * cell with one img.
 */
package it.com.tormevex.confluence.plugins.files.notifications.email;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;

import static org.junit.Assert.assertThrows;

/** The suite's preview check compares the image path, and its version only when the source names one. */
public class EmailAssertionRulesTest {
    /**
     * The anonymous subclass exists only because the suite class is abstract.
     */
    private final AbstractFileContentEmailNotificationsTest suite = new AbstractFileContentEmailNotificationsTest() {
    };

    @Test
    public void imagePreviewVersionIsCheckedOnlyWhenTheSourceNamesOne() {
        // Source version 2 against expected 2 passes, no version passes, version 1 fails, and a
        // different path fails even when the version is right.
        suite.assertImagePreviewContent(preview("/download/a.png?version=2"), 2, "/download/a.png");
        suite.assertImagePreviewContent(preview("/download/a.png"), 2, "/download/a.png");
        assertThrows(AssertionError.class, () -> suite.assertImagePreviewContent(preview("/download/a.png?version=1"), 2, "/download/a.png"));
        assertThrows(AssertionError.class, () -> suite.assertImagePreviewContent(preview("/download/b.png?version=2"), 2, "/download/a.png"));
    }

    private static Document preview(String src) {
        return Jsoup.parse("<div class=\"confluence-file-notifications-email-preview-cell\"><img src=\"" + src + "\"></div>");
    }
}
