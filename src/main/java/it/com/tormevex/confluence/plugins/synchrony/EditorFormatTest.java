/*
 * Checks that editing and saving a page whose storage-format content links to an attachment does
 * not drop that link, when none of the fixtures shown uploads the file. Fixtures build a user, a
 * space granting that user regular permissions, and a page by that user holding the link. Class
 * setup logs in and views the page once. The single test checks for the filename before and after
 * an unchanged edit-save round trip.
 */
package it.com.tormevex.confluence.plugins.synchrony;

import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.PageFixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(ConfluenceStatelessTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorFormatTest extends AbstractSynchronyTest {
    /**
     * Refers to the file by name only, with no attachment uploaded, so the link points at a file
     * the page does not have.
     */
    private static final String ATTACHMENT_LINK_XHTML =
            "<ac:link><ri:attachment ri:filename=\"File 1.docx\"/></ac:link>";

    @Inject
    private static ConfluenceTestedProduct product;

    @Fixture
    private static UserFixture user = UserFixture.userFixture().build();

    @Fixture
    private static SpaceFixture space = SpaceFixture.spaceFixture()
            .permission(user, SpacePermission.REGULAR_PERMISSIONS)
            .build();

    /**
     * Content is given in storage representation, so the link is stored as written.
     */
    @Fixture
    private static PageFixture page = PageFixture.pageFixture()
            .author(user)
            .space(space)
            .title("page")
            .content(ATTACHMENT_LINK_XHTML, ContentRepresentation.STORAGE)
            .build();

    /**
     * Set once in before() and shared by every test in the class.
     */
    private static ViewPage viewPage;

    @BeforeClass
    public static void before() throws Exception {
        // Needs the user and page fixtures already built, since get() returns their created
        // instances.
        viewPage = product.loginAndView(user.get(), page.get());
    }

    @Test
    public void testEditingNoneExistentAttachmentDoesNotChangeEditorFormat() throws Exception {
        // Confirms the link renders before editing, so a failure after saving can be laid on the
        // save.
        Assert.assertThat("Attachment link is not found on the page!",
                viewPage.getRenderedContent().getTextTimed().byDefaultTimeout(),
                Matchers.containsString("File 1.docx"));

        // Opens the editor and saves without changes, returning the reloaded view.
        ViewPage saved = viewPage.edit().save();

        Assert.assertThat("Saving a non-existent attachment link removed the link!",
                saved.getRenderedContent().getTextTimed().byDefaultTimeout(),
                Matchers.containsString("File 1.docx"));
    }
}
