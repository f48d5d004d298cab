// Stand-in for the wiki server's site header.
package com.atlassian.confluence.webdriver.pageobjects.component.header;

import com.atlassian.confluence.webdriver.pageobjects.PageObject;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;

import org.openqa.selenium.By;

public class ConfluenceHeader extends PageObject {
    public BlueprintDialog openBlueprintDialog() {
        finder.find(By.id("create-page-button")).click();
        return pageBinder.bind(BlueprintDialog.class);
    }

    public void openSpacesMenu() {
        finder.find(By.id("space-menu-link")).click();
    }
}
