/*
 * Base class for browser-driven integration tests of blueprint page and space creation in
 * Confluence. The product, RPC and REST clients, element finder and script executor are injected
 * into static fields that every helper shares. UI helpers open the create dialog from the
 * dashboard or from the current page, optionally pick a space, select a template or blueprint
 * item, submit, and bind the resulting page object. REST helpers fetch content to check parent
 * links and index pages, create and delete spaces, and look up space blueprints by key.
 * installHelloPlugin replaces any installed copy of the hello blueprint plugin with the artifact
 * resolved from Maven.
 */
package it.com.tormevex.confluence.plugins.createcontent.webdriver;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.json.json.JsonObject;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.plugins.createcontent.rest.entities.BlueprintSpaceEntity;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.plugin.maven.MavenDependency;
import com.atlassian.confluence.test.plugin.maven.MavenDependencyHelper;
import com.atlassian.confluence.test.plugin.maven.MavenUploadablePlugin;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rest.api.ConfluenceRestSession;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.CreateSpaceDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.dialog.SpacePicker;
import com.atlassian.confluence.webdriver.pageobjects.component.form.AddSpaceForm;
import com.atlassian.confluence.webdriver.pageobjects.component.header.ConfluenceHeader;
import com.atlassian.confluence.webdriver.pageobjects.component.sidebar.SpacesHeader;
import com.atlassian.confluence.webdriver.pageobjects.page.DashboardPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.confluence.plugins.createcontent.pageobjects.HelloBlueprintWizard;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.core.MediaType;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.interactions.Actions;

/**
 * The injected fields are static, so every subclass and every instance shares one product, one set
 * of clients and one finder.
 */
public abstract class AbstractCreateContentTest {
    /**
     * refreshAoTables posts to the /refreshAoTables path under this admin base.
     */
    private static final String BLUEPRINTS_ADMIN_REST_PATH = "/rest/create-dialog/1.0/admin";
    /**
     * getSpaceBlueprintByModuleCompleteKey and createSpace build their URLs under this base.
     */
    private static final String SPACE_BLUEPRINTS_REST_PATH = "/rest/create-dialog/1.0/space-blueprint";
    private static final String HELLO_PLUGIN_GROUP_ID = "com.atlassian.confluence.plugins";
    private static final String HELLO_BLUEPRINT_ARTIFACT_ID = "hello-blueprint";
    private static final String HELLO_BLUEPRINT_ARTIFACT_VERSION = "1.2.13";
    private static final String HELLO_BLUEPRINT_PLUGIN_NAME = "Confluence Hello Blueprint";
    private static final String HELLO_BLUEPRINT_ITEM_KEY = "hello-blueprint-item";
    private static final String HOWDY_BLUEPRINT_ITEM_KEY = "view-result-blueprint-item";
    public static final String HELLO_BLUEPRINT_PLUGIN_KEY = "com.atlassian.confluence.plugins.hello-blueprint";
    /**
     * Dialog entry keys join the plugin key and the web item key with a colon, giving
     * "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint-item", which
     * selectBlueprint matches against data-item-module-complete-key.
     */
    public static final String HELLO_BLUEPRINT_CREATE_DIALOG_ENTRY = HELLO_BLUEPRINT_PLUGIN_KEY + ":" + HELLO_BLUEPRINT_ITEM_KEY;
    public static final String HOWDY_BLUEPRINT_CREATE_DIALOG_ENTRY = HELLO_BLUEPRINT_PLUGIN_KEY + ":" + HOWDY_BLUEPRINT_ITEM_KEY;
    /**
     * Module complete keys name the blueprint modules themselves, not the create dialog web items.
     */
    public static final String HELLO_BLUEPRINT_MODULE_COMPLETE_KEY = HELLO_BLUEPRINT_PLUGIN_KEY + ":hello-blueprint";
    public static final String HOWDY_BLUEPRINT_MODULE_COMPLETE_KEY = HELLO_BLUEPRINT_PLUGIN_KEY + ":view-result-blueprint";
    @Inject
    protected static ConfluenceTestedProduct product;
    @Inject
    protected static ConfluenceRpcClient rpcClient;
    @Inject
    protected static ConfluenceRestClient restClient;
    @Inject
    private static GlobalElementFinder finder;
    @Inject
    protected static JavascriptExecutor javascriptExecutor;

    /**
     * Each call builds a new Actions on the current driver, so queued actions are never shared
     * between callers.
     */
    public Actions getKeyboard() {
        return new Actions(product.getTester().getDriver());
    }

    /**
     * If the plugin is already installed it is uninstalled through the REST session and then
     * installed again through RPC, so the server ends up running a freshly uploaded copy.
     */
    public static void installHelloPlugin() {
        MavenDependency pluginDependency = MavenDependencyHelper.resolve(HELLO_PLUGIN_GROUP_ID, HELLO_BLUEPRINT_ARTIFACT_ID, HELLO_BLUEPRINT_ARTIFACT_VERSION);
        MavenUploadablePlugin plugin = new MavenUploadablePlugin(HELLO_BLUEPRINT_PLUGIN_KEY, HELLO_BLUEPRINT_PLUGIN_NAME, pluginDependency);
        if (rpcClient.getAdminSession().getPluginComponent().isPluginInstalled(plugin)) {
            restClient.getAdminSession().getPluginComponent().uninstallPlugin(plugin);
        }

        rpcClient.getAdminSession().getPluginComponent().installPlugin(plugin);
    }

    public static void refreshAoTables() {
        // The response is not read, so a failed refresh does not fail the caller.
        restClient.getAdminSession().resource(BLUEPRINTS_ADMIN_REST_PATH + "/refreshAoTables").type("application/json").post(ClientResponse.class, "");
    }

    public String getSpaceKey(ViewPage viewPage) {
        return viewPage.getMetadata("space-key");
    }

    public ViewPage loginAndNavigateToSpace(UserWithDetails user, Space space) {
        // Views the space homepage through its reference, so the Space passed in must carry a
        // homepage reference.
        return product.loginAndView(user, space.getHomepageRef().get());
    }

    /**
     * Navigates to the dashboard and keeps whatever space the dialog preselects.
     */
    public CreatePage openCreateDialogAndChooseTemplate(long templateId) {
        BlueprintDialog createDialog = openCreateDialog();
        return selectTemplate(createDialog, templateId);
    }

    /**
     * Unlike the other overload, this picks the space first and selects the template without
     * scrolling it into view.
     */
    public CreatePage openCreateDialogAndChooseTemplate(long templateId, Space space) {
        BlueprintDialog createDialog = openCreateDialog();
        SpacePicker spacePicker = createDialog.openSpaceSelect();
        spacePicker.selectSpace(space);
        return createDialog.selectTemplate(templateId).waitForSubmitEnabledAndSubmit(CreatePage.class);
    }

    /**
     * Binds the header on whatever page the browser currently shows instead of navigating to the
     * dashboard.
     */
    public BlueprintDialog openCreateDialogOnCurrentPage() {
        ConfluenceHeader confluenceHeader = product.getPageBinder().bind(ConfluenceHeader.class);
        return confluenceHeader.openBlueprintDialog();
    }

    public CreatePage loginAndChooseTemplate(UserWithDetails user, Space space, long templateId) {
        BlueprintDialog createDialog = loginAndOpenCreateDialog(user);
        createDialog.openSpaceSelect().selectSpace(space);
        return selectTemplate(createDialog, templateId);
    }

    public <T> T openCreateDialogAndChooseBlueprintFromPage(Class<T> pageClass, String webItemKey) {
        BlueprintDialog createDialog = getBlueprintsHeader().openBlueprintDialog();
        return selectBlueprint(createDialog, pageClass, webItemKey);
    }

    public ConfluenceHeader getBlueprintsHeader() {
        return product.getPageBinder().bind(ConfluenceHeader.class);
    }

    /**
     * Passes if the actual parent id matches any expected page: with expected ids [10, 20] and
     * actual parent 20 it passes, and with no expected pages the list is empty and it fails.
     */
    public void assertParentPage(ViewPage childPage, Content... expectedParentPage) {
        long id;
        if (childPage.getPageEntity() == null) {
            // No page entity bound, so read the page id from the page metadata
            String stringId = (String)javascriptExecutor.executeScript("return AJS.Meta.get('page-id');");
            id = Long.parseLong(stringId);
        } else {
            id = childPage.getPageId();
        }

        // getExistingPage asserts that the page exists, so a missing child page fails before the
        // parent comparison.
        Content actualPage = getExistingPage(id);
        Assert.assertThat("Incorrect ID for parent page", Arrays.stream(expectedParentPage).map(page -> page.getId().asLong()).collect(Collectors.toList()), Matchers.hasItem(actualPage.getParentId().asLong()));
    }

    /**
     * Fetches as admin with ancestors and space expanded; the assertion makes a missing page fail
     * the test rather than return null.
     */
    public Content getExistingPage(long id) {
        Content content = restClient.getAdminSession().contentService().find(new Expansion("ancestors"), new Expansion("space")).withId(ContentId.of(ContentType.PAGE, id)).fetchOrNull();
        Assert.assertThat(content, Matchers.notNullValue());
        return content;
    }

    /**
     * Matches on space and exact title, and fails the test when nothing is found.
     */
    public Content getExistingPage(Space space, String expectedIndexPageTitle) {
        Content content = restClient.getAdminSession().contentService().find(new Expansion("space")).withSpace(space).withTitle(expectedIndexPageTitle).fetchOrNull();
        Assert.assertThat(content, Matchers.notNullValue());
        return content;
    }

    /**
     * Visiting the dashboard navigates away from the current page before the dialog opens.
     */
    public BlueprintDialog openCreateDialog() {
        return product.visit(DashboardPage.class).getHeader().openBlueprintDialog();
    }

    public BlueprintDialog loginAndOpenCreateDialog(UserWithDetails user) {
        DashboardPage dashboardPage = product.login(user, DashboardPage.class);
        return dashboardPage.getHeader().openBlueprintDialog();
    }

    /**
     * The tile is found by its data-template-id and scrolled into view before the dialog selects
     * it, then submit waits until the button is enabled.
     */
    private CreatePage selectTemplate(BlueprintDialog createDialog, long templateId) {
        PageElement template = finder.find(By.cssSelector("[data-template-id='" + templateId + "']"));
        template.javascript().execute("arguments[0].scrollIntoView(true);");
        return createDialog.selectTemplate(templateId).waitForSubmitEnabledAndSubmit(CreatePage.class);
    }

    public CreatePage loginAndSelectHelloBlueprint(UserWithDetails user, Space space, String newPageTitle) {
        HelloBlueprintWizard wizard = loginAndChooseBlueprint(user, space, HelloBlueprintWizard.class, HELLO_BLUEPRINT_CREATE_DIALOG_ENTRY);
        // The wizard fills in the caller's title and the fixed name "Uncle Bob", and submitting is
        // expected to open the editor.
        return wizard.clickThroughToTitleForm().setTitle(newPageTitle).setName("Uncle Bob").submitAndExpectEditor();
    }

    /**
     * A null space keeps the space the dialog preselects.
     */
    public <T> T loginAndChooseBlueprint(UserWithDetails user, Space space, Class<T> pageClass, String createDialogWebItemKey) {
        BlueprintDialog createDialog = loginAndOpenCreateDialog(user);
        if (space != null) {
            createDialog.openSpaceSelect().selectSpace(space);
        }

        return selectBlueprint(createDialog, pageClass, createDialogWebItemKey);
    }

    /**
     * Scrolls the item into view so selectContentType can click it, then submits and binds
     * pageClass as the resulting page.
     */
    public <T> T selectBlueprint(BlueprintDialog createDialog, Class<T> pageClass, String createDialogWebItemKey) {
        PageElement blueprint = finder.find(By.cssSelector("[data-item-module-complete-key='" + createDialogWebItemKey + "']"));
        blueprint.javascript().execute("arguments[0].scrollIntoView(true);");
        createDialog.selectContentType(createDialogWebItemKey);
        return createDialog.waitForSubmitEnabledAndSubmit(pageClass);
    }

    public <T> T openCreateDialogAndChooseBlueprint(Class<T> pageClass, String createDialogWebItemKey) {
        BlueprintDialog createDialog = openCreateDialog();
        return selectBlueprint(createDialog, pageClass, createDialogWebItemKey);
    }

    public <T> T openCreateDialogFromPageAndChooseBlueprint(UserWithDetails user, Content pageToView, Class<T> pageClass, String webItemKey) {
        // Viewing the page first makes the dialog open from that page rather than from the
        // dashboard.
        product.loginAndView(user, pageToView);
        BlueprintDialog blueprintDialog = getBlueprintsHeader().openBlueprintDialog();
        return selectBlueprint(blueprintDialog, pageClass, webItemKey);
    }

    public CreateSpaceDialog loginAndOpenCreateSpaceDialog(UserWithDetails user) {
        product.login(user, DashboardPage.class);
        return openCreateSpaceDialog();
    }

    public CreateSpaceDialog openCreateSpaceDialog() {
        ConfluenceHeader header = product.getPageBinder().bind(ConfluenceHeader.class);
        // The spaces menu must be open before SpacesHeader is bound and its create link is
        // clicked.
        header.openSpacesMenu();
        SpacesHeader spacesHeader = product.getPageBinder().bind(SpacesHeader.class);
        spacesHeader.clickCreateSpace();
        return handleWelcomeSpaceDialog();
    }

    // Gets past the space welcome dialog if it shows up, then binds the create space dialog
    private CreateSpaceDialog handleWelcomeSpaceDialog() {
        PageElement startCreatingSpace = finder.find(By.cssSelector("#space-welcome-dialog .start-creating-space"));
        // Waits at most two seconds for the welcome dialog; if it never appears the create space
        // dialog is bound directly, and if it does, the button must also be visible and enabled
        // before the click.
        if (startCreatingSpace.timed().isPresent().by(2L, TimeUnit.SECONDS)) {
            Poller.waitUntilTrue(startCreatingSpace.timed().isVisible());
            Poller.waitUntilTrue(startCreatingSpace.timed().isEnabled());
            startCreatingSpace.click();
        }

        return product.getPageBinder().bind(CreateSpaceDialog.class);
    }

    /**
     * Picks the space blueprint, moves to the name form, fills in name and key, waits for
     * validation, then submits and lands on the new space's view page.
     */
    public ViewPage createSpaceFromSpaceDialog(UserWithDetails user, String spaceName, String spaceKey, String spaceDialogWebItemKey) {
        CreateSpaceDialog spaceBlueprintDialog = loginAndOpenCreateSpaceDialog(user);
        spaceBlueprintDialog.selectSpaceBlueprint(spaceDialogWebItemKey);
        AddSpaceForm form = spaceBlueprintDialog.next();
        form.appendToNameAndWaitForValidation(spaceName, spaceKey);
        return spaceBlueprintDialog.waitForSubmitEnabledAndSubmit(ViewPage.class);
    }

    public SpaceBlueprint getSpaceBlueprintByModuleCompleteKey(String key, UserWithDetails user) {
        // Fetches as the given user and maps the JSON reply directly onto SpaceBlueprint.
        return restClient.createSession(user).resource(SPACE_BLUEPRINTS_REST_PATH + "/byKey/" + key).accept("application/json").get(SpaceBlueprint.class);
    }

    /**
     * Posts a JSON body as the creator; blueprintId must be non-null because it is converted with
     * toString, and context values are sent as strings.
     */
    public BlueprintSpaceEntity createSpace(String spaceKey, String spaceName, String spaceDescription, UUID blueprintId, Map<String, Object> context, UserWithDetails creator) {
        JsonObject entity = new JsonObject();
        entity.setProperty("spaceKey", spaceKey).setProperty("name", spaceName).setProperty("description", spaceDescription).setProperty("spaceBlueprintId", blueprintId.toString()).setProperty("context", buildContextJson(context));
        return restClient.createSession(creator).resource(SPACE_BLUEPRINTS_REST_PATH + "/create-space").type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).post(BlueprintSpaceEntity.class, entity.serialize());
    }

    public void deleteSpaceIfExists(String spaceKey) {
        ConfluenceRestSession adminSession = restClient.getAdminSession();
        // Deletes the space with that key and waits for the long-running deletion task to finish;
        // when no space has the key, the mapping steps are skipped and nothing is deleted.
        adminSession.spaceService().find().withKeys(spaceKey).fetch().map(foundSpace -> adminSession.spaceService().delete(foundSpace).getId()).map(taskId ->
                adminSession.longTask().waitForLongTaskResult(taskId.serialise(), "unable to delete space: " + spaceKey));
    }

    /**
     * Every value is stored as its toString form, so {"count": 3} becomes "count": "3", and a null
     * value throws NullPointerException.
     */
    private JsonObject buildContextJson(Map<String, Object> context) {
        JsonObject contextJson = new JsonObject();
        for (String key : context.keySet()) {
            contextJson.setProperty(key, context.get(key).toString());
        }

        return contextJson;
    }

    public ViewPage saveEditorAndCheckIndexPageContent(CreatePage editor, Space space, String indexPageTitle) {
        // Saves the editor, then checks that the index page lists the newly saved page.
        ViewPage newPage = editor.save();
        return goToIndexPageAndCheckContent(space, indexPageTitle, getExistingPage(newPage.getPageId()));
    }

    public ViewPage goToIndexPageAndCheckContent(Space space, String expectedIndexPageTitle, Content... expectedListedPages) {
        // The title assertion fails right away, while the content check polls, because the listed
        // pages may render after the page loads.
        Content indexPage = getIndexPage(space, expectedIndexPageTitle);
        ViewPage indexPageView = product.viewPage(indexPage);
        Assert.assertThat("Incorrect index page title", indexPageView.getTitle(), Matchers.is(expectedIndexPageTitle));
        Poller.waitUntil("Index page content did not contain expected page titles", indexPageView.getMainContent().timed().getText(), listedPageTitlesMatcher(expectedListedPages));
        return indexPageView;
    }

    public void setPageRestrictions(ViewPage page) {
        // Adds a view restriction for the current user, then clicks the dialog's save button to
        // apply it.
        page.openRestrictionsDialog().addViewRestrictionToCurrentUser();
        PageElement saveButton = finder.find(By.id("page-restrictions-dialog-save-button"));
        saveButton.click();
    }

    private Content getIndexPage(Space space, String expectedIndexPageTitle) {
        // The index queue is flushed first so that pending indexing finishes before the title
        // lookup.
        rpcClient.getAdminSession().getSystemComponent().flushIndexQueue();
        return getExistingPage(space, expectedIndexPageTitle);
    }

    /**
     * Builds one containsString matcher per expected title and combines them with allOf, so with
     * titles "A" and "B" the text must contain both. The raw List cast lets the list be passed to
     * allOf, and with no titles the matcher accepts any text.
     */
    private static Matcher<? super String> listedPageTitlesMatcher(Content... expectedListedPages) {
        return Matchers.allOf((List)Arrays.stream(expectedListedPages).map(listedPage -> Matchers.containsString(listedPage.getTitle())).collect(Collectors.toList()));
    }
}
