// Stand-in for the create dialog's space picker.
package com.atlassian.confluence.webdriver.pageobjects.component.dialog;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.webdriver.pageobjects.PageObject;

public class SpacePicker extends PageObject {
    public void pickSpace(Space space) {
        dialog("select[name=spaceKey] option[value='" + space.getKey() + "']").click();
    }

    public void selectSpace(Space space) {
        pickSpace(space);
    }
}
