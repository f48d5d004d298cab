package it.com.tormevex.confluence.plugins.createcontent.pageobjects;

import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;

import javax.inject.Inject;

import org.openqa.selenium.By;

/**
 * The hello blueprint's wizard in the create dialog: a first page, then a form for the new page's
 * title and a name, which opens the editor on the new page.
 */
public class HelloBlueprintWizard {
    private static final By TITLE_FIELD = By.cssSelector("#create-dialog input[name=title]");
    private static final By NAME_FIELD = By.cssSelector("#create-dialog input[name=name]");

    @Inject
    private PageBinder pageBinder;
    @Inject
    private GlobalElementFinder finder;

    public HelloBlueprintWizard clickThroughToTitleForm() {
        finder.find(By.cssSelector("#create-dialog .wizard-next")).click();
        Poller.waitUntilTrue(finder.find(TITLE_FIELD).timed().isVisible());
        return this;
    }

    public HelloBlueprintWizard setTitle(String title) {
        return setField(TITLE_FIELD, title);
    }

    public HelloBlueprintWizard setName(String name) {
        return setField(NAME_FIELD, name);
    }

    public CreatePage submitAndExpectEditor() {
        finder.find(By.cssSelector("#create-dialog .wizard-submit")).click();
        return pageBinder.bind(CreatePage.class);
    }

    /** Goes back from the wizard's first page to the dialog's list of items. */
    public BlueprintDialog back() {
        finder.find(By.cssSelector("#create-dialog .wizard-back")).click();
        return pageBinder.bind(BlueprintDialog.class);
    }

    /** Keeps the form's own name, sets the title and saves the page the wizard creates. */
    public ViewPage fillDefaultsAndSave(String title) {
        return clickThroughToTitleForm().setTitle(title).submitAndExpectEditor().save();
    }

    private HelloBlueprintWizard setField(By field, String value) {
        finder.find(field).clear().type(value);
        return this;
    }
}
