// Stand-in for the wiki server's create-space dialog.
package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import com.atlassian.confluence.webdriver.pageobjects.PageObject;
import com.atlassian.confluence.webdriver.pageobjects.component.form.AddSpaceForm;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;

/**
 * selectSpaceBlueprint and next always throw UnsupportedOperationException in this stub, whereas
 * the wiki server's dialog carries out those steps.
 */
public class CreateSpaceDialog extends PageObject {
    public void selectSpaceBlueprint(String webItemKey) {
        throw new UnsupportedOperationException();
    }

    public AddSpaceForm clickBlankSpace() {
        dialog(".blank-space").click();
        return pageBinder.bind(AddSpaceForm.class);
    }

    public AddSpaceForm next() {
        throw new UnsupportedOperationException();
    }

    public TimedCondition isSubmitButtonEnabled() {
        return dialogSubmitButton().timed().isEnabled();
    }

    public <P> P waitForSubmitEnabledAndSubmit(Class<P> nextPage, Object... args) {
        Poller.waitUntilTrue(isSubmitButtonEnabled());
        dialogSubmitButton().click();
        return pageBinder.bind(nextPage, args);
    }

    public void submitExpectSpaceKeyError() {
        dialogSubmitButton().click();
        Poller.waitUntilTrue(dialog("input[name=spaceKey] ~ div.error").timed().isVisible());
    }
}
