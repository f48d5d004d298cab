// Stand-in for the wiki server's dialog that discards a page's unpublished changes.
package com.atlassian.confluence.webdriver.pageobjects.component.dialog;

import com.atlassian.confluence.webdriver.pageobjects.PageObject;

public class DiscardUnpublishedChangesDialog extends PageObject {
    public <P> P submitDiscardAndQuit(Class<P> nextPage) {
        throw new UnsupportedOperationException();
    }
}
