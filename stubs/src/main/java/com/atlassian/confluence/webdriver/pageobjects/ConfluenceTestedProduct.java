// Stand-in for the wiki server's tested product: one browser, with logins and navigation to its pages.
package com.atlassian.confluence.webdriver.pageobjects;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.webdriver.pageobjects.page.DashboardPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.EditContentPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.webdriver.AtlassianWebDriver;
import com.atlassian.webdriver.pageobjects.WebDriverTester;

import standin.wiki.Wiki;
import standin.wiki.browser.Browser;

public class ConfluenceTestedProduct {
    private final WebDriverTester tester;
    private final PageBinder pageBinder;

    public ConfluenceTestedProduct(AtlassianWebDriver driver) {
        tester = new WebDriverTester(driver);
        pageBinder = new PageBinder(driver);
    }

    public WebDriverTester getTester() {
        return tester;
    }

    public PageBinder getPageBinder() {
        return pageBinder;
    }

    /** Binds the page object and goes to its address (its getUrl()). */
    public <P> P visit(Class<P> pageClass, Object... args) {
        P page = pageBinder.bind(pageClass, args);
        try {
            go((String) pageClass.getMethod("getUrl").invoke(page));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No address for " + pageClass, e);
        }
        return page;
    }

    public <P> P login(UserWithDetails user, Class<P> pageClass, Object... args) {
        signIn(user);
        return visit(pageClass, args);
    }

    public void logOut() {
        ((Browser) tester.getDriver()).signIn(null, null);
    }

    public void refresh() {
        tester.getDriver().navigate().refresh();
    }

    public DashboardPage gotoHomePage() {
        return visit(DashboardPage.class);
    }

    public ViewPage loginAndView(UserWithDetails user, Content content) {
        signIn(user);
        return viewPage(content);
    }

    public EditContentPage loginAndEdit(UserWithDetails user, Content content) {
        signIn(user);
        go("/pages/editpage.action?pageId=" + content.getId().asLong());
        return pageBinder.bind(EditContentPage.class);
    }

    public CreatePage loginAndCreatePage(UserWithDetails user, Space space) {
        signIn(user);
        go("/pages/createpage.action?spaceKey=" + space.getKey());
        return pageBinder.bind(CreatePage.class);
    }

    public ViewPage viewPage(String pageId) {
        go("/pages/viewpage.action?pageId=" + pageId);
        return pageBinder.bind(ViewPage.class);
    }

    public ViewPage viewPage(ContentId pageId) {
        return viewPage(String.valueOf(pageId.asLong()));
    }

    public ViewPage viewPage(Content page) {
        go("/pages/viewpage.action?pageId=" + page.getId().asLong());
        return pageBinder.bind(ViewPage.class, page);
    }

    private void signIn(UserWithDetails user) {
        ((Browser) tester.getDriver()).signIn(user.getUsername(), user.getPassword());
    }

    private void go(String path) {
        tester.getDriver().get(Wiki.get().baseUrl + path);
    }
}
