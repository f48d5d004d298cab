// Stand-in for the wiki server's decisions blueprint dialog.
package com.atlassian.confluence.webdriver.pageobjects.component.dialog;

import com.atlassian.confluence.webdriver.pageobjects.PageObject;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.pageobjects.elements.query.Poller;

public class DecisionDialog extends PageObject {
    public void waitUntilVisible() {
        Poller.waitUntilTrue(dialog(".wizard").timed().isVisible());
    }

    public void setPageTitle(String title) {
        dialog("input[name=title]").clear().type(title);
    }

    public CreatePage submit() {
        dialogSubmitButton().click();
        return pageBinder.bind(CreatePage.class);
    }
}
