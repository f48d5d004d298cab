// Stand-in for the wiki server's page restrictions dialog.
package com.atlassian.confluence.webdriver.pageobjects.component.dialog;

import com.atlassian.confluence.webdriver.pageobjects.PageObject;

public class RestrictionsDialog extends PageObject {
    public void addViewRestrictionToCurrentUser() {
        throw new UnsupportedOperationException();
    }
}
