// Stand-in for the wiki server's create dialog: blueprint and template items, space picker, search, banner.
package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import com.atlassian.confluence.webdriver.pageobjects.PageObject;
import com.atlassian.confluence.webdriver.pageobjects.component.dialog.SpacePicker;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreateBlog;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public class BlueprintDialog extends PageObject {
    public SpacePicker openSpaceSelect() {
        return pageBinder.bind(SpacePicker.class);
    }

    public void waitForBlueprints() {
        Poller.waitUntilTrue(dialog(".create-dialog-item").timed().isPresent());
    }

    public void selectContentType(String webItemKey) {
        dialog("input[name=itemKey][value='" + webItemKey + "']").click();
    }

    public BlueprintDialog selectTemplate(long templateId) {
        // Always throws UnsupportedOperationException in this stub, for any template id, whereas
        // the wiki server's dialog carries out the selection.
        throw new UnsupportedOperationException();
    }

    public boolean hasTemplateItem(String webItemKey) {
        return !driver.findElements(item(webItemKey)).isEmpty();
    }

    public void addSearchText(String text) {
        dialog(".search-text").type(text);
    }

    public void submitSearch() {
        // Enter in the search field submits the dialog with the one matching item.
        getSubmitButton().click();
    }

    public PageElement getSubmitButton() {
        return dialogSubmitButton();
    }

    public <P> P submit(Class<P> nextPage) {
        return waitForSubmitEnabledAndSubmit(nextPage);
    }

    /**
     * Unlike CreateSpaceDialog's method of the same name, this stub clicks the submit button at
     * once, without first waiting for it to be enabled.
     */
    public <P> P waitForSubmitEnabledAndSubmit(Class<P> nextPage, Object... args) {
        getSubmitButton().click();
        return pageBinder.bind(nextPage, args);
    }

    public CreatePage submitForCreatePageEditor() {
        return submit(CreatePage.class);
    }

    public CreateBlog submitForCreateBlogEditor() {
        return submit(CreateBlog.class);
    }

    public boolean isVisible() {
        return finder.find(By.id("create-dialog")).timed().isVisible().now();
    }

    public boolean isParentVisible() {
        return dialog(".parent-page").timed().isVisible().now();
    }

    public String getParentTitle() {
        return dialog(".parent-title").getText();
    }

    public TimedCondition isNewBannerPresent() {
        return dialog(".discover-new-banner").timed().isVisible();
    }

    public DiscoverNewBanner getDiscoverNewBanner() {
        return pageBinder.bind(DiscoverNewBanner.class);
    }

    public boolean hasNewFlag(String webItemKey) {
        return finder.find(item(webItemKey)).find(By.className("new-flag")).timed().isVisible().now();
    }

    public int getNumItems() {
        return shown(".create-dialog-item");
    }

    public int getNumNewItems() {
        return shown(".create-dialog-item .new-flag");
    }

    public void clickCancel() {
        dialog(".create-dialog-cancel").click();
    }

    public void cancel() {
        clickCancel();
    }

    private static By item(String webItemKey) {
        return inDialog("[data-item-module-complete-key='" + webItemKey + "']");
    }

    /** How many of the dialog's elements that the selector names are shown. */
    private int shown(String selector) {
        return (int) driver.findElements(inDialog(selector)).stream().filter(WebElement::isDisplayed).count();
    }
}
