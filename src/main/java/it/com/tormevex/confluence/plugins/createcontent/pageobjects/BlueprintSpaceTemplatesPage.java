package it.com.tormevex.confluence.plugins.createcontent.pageobjects;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentBlueprint;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentTemplateRef;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

import javax.inject.Inject;

import org.openqa.selenium.By;

/**
 * A space's templates page: the space's content blueprints, each of which can be disabled for the
 * space, and their templates, whose content can be edited for the space.
 */
public class BlueprintSpaceTemplatesPage {
    @Inject
    private GlobalElementFinder finder;

    private final Space space;

    public BlueprintSpaceTemplatesPage(Space space) {
        this.space = space;
    }

    public String getUrl() {
        return "/spaces/templates.action?key=" + space.getKey();
    }

    public void disable(ItContentBlueprint blueprint) {
        String key = blueprint.getModuleCompleteKey();
        PageElement row = finder.find(By.cssSelector("[data-blueprint-key='" + key + "']"));
        row.find(By.className("disable-blueprint")).click();
        // The row offers to enable the blueprint again once it is disabled.
        Poller.waitUntilTrue(row.find(By.className("enable-blueprint")).timed().isVisible());
    }

    public void editAndSaveTemplateContent(ItContentTemplateRef template, String content) {
        String key = template.getModuleCompleteKey();
        finder.find(By.cssSelector("[data-template-key='" + key + "'] .edit-template")).click();
        PageElement body = finder.find(By.cssSelector("#template-form textarea[name=content]"));
        Poller.waitUntilTrue(body.timed().isVisible());
        body.clear().type(content);
        finder.find(By.cssSelector("#template-form .save-template")).click();
        // Saving leaves the form for the list of templates.
        Poller.waitUntilFalse(body.timed().isPresent());
    }
}
