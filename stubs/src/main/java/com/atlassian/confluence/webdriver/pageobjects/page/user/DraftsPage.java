// Stand-in for the wiki server's list of the user's drafts.
package com.atlassian.confluence.webdriver.pageobjects.page.user;

import com.atlassian.confluence.webdriver.pageobjects.page.ConfluenceAbstractPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.EditorPage;

import org.openqa.selenium.By;

public class DraftsPage extends ConfluenceAbstractPage {
    public String getUrl() {
        return "/users/viewmydrafts.action";
    }

    public EditorPage resumeDraftForContent(String title) {
        finder.find(By.id("my-drafts")).find(By.linkText(title)).click();
        return pageBinder.bind(EditorPage.class);
    }
}
