// Stand-in for the wiki server's page view.
package com.atlassian.confluence.webdriver.pageobjects.page.content;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.webdriver.pageobjects.component.RenderedContent;
import com.atlassian.confluence.webdriver.pageobjects.component.dialog.RestrictionsDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.header.Breadcrumbs;
import com.atlassian.confluence.webdriver.pageobjects.component.sidebar.ConfluenceSidebar;
import com.atlassian.confluence.webdriver.pageobjects.page.ConfluenceAbstractPage;
import com.atlassian.pageobjects.elements.PageElement;

import org.openqa.selenium.By;

/**
 * waitUntilEditorResourcesArePreloaded and openRestrictionsDialog always throw
 * UnsupportedOperationException in this stub, whereas the wiki server's page view carries them
 * out.
 */
public class ViewPage extends ConfluenceAbstractPage {
    private Content pageEntity;

    public ViewPage() {
    }

    /** Bound for a known page, which {@link #getPageEntity()} then returns. */
    public ViewPage(Content pageEntity) {
        this.pageEntity = pageEntity;
    }

    public Content getPageEntity() {
        return pageEntity;
    }

    public long getPageId() {
        return getMetadataLong("page-id");
    }

    public long getMetadataLong(String key) {
        return Long.parseLong(getMetadata(key));
    }

    public String getTitle() {
        return finder.find(By.id("title-text")).getText();
    }

    public PageElement getMainContent() {
        return finder.find(By.id("main-content"));
    }

    public RenderedContent getRenderedContent() {
        return new RenderedContent(getMainContent());
    }

    public EditContentPage edit() {
        finder.find(By.id("editPageLink")).click();
        return pageBinder.bind(EditContentPage.class);
    }

    public void waitUntilEditorResourcesArePreloaded() {
        throw new UnsupportedOperationException();
    }

    public Breadcrumbs getBreadcrumbs() {
        return pageBinder.bind(Breadcrumbs.class);
    }

    public ConfluenceSidebar getSidebar() {
        return pageBinder.bind(ConfluenceSidebar.class);
    }

    public RestrictionsDialog openRestrictionsDialog() {
        throw new UnsupportedOperationException();
    }
}
