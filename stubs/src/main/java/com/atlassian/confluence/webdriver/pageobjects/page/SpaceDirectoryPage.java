// Stand-in for the wiki server's space directory page.
package com.atlassian.confluence.webdriver.pageobjects.page;

import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.CreateSpaceDialog;

import org.openqa.selenium.By;

public class SpaceDirectoryPage extends ConfluenceAbstractPage {
    public String getUrl() {
        return "/spacedirectory/view.action";
    }

    public CreateSpaceDialog clickAddSpaceFromBlueprint() {
        finder.find(By.id("addSpaceLink")).click();
        return pageBinder.bind(CreateSpaceDialog.class);
    }
}
