/*
 * Shared setup and assertion helpers for acceptance tests that check notification emails about
 * file content. setUp logs in as admin over RPC, creates the test page, clears received mail, then
 * creates a test user who watches that page and holds every space permission except admin. It also
 * switches on the file annotation and preview site features and logs the browser in as admin.
 * tearDown switches those same five features off before the parent cleanup runs. Subclasses
 * trigger file actions and pass the parsed email Document to the assert helpers, which either
 * delegate to the shared email pattern assertions or select elements by CSS class and compare
 * counts, text, link targets with analytics stripped, and image sources.
 */
package it.com.tormevex.confluence.plugins.files.notifications.email;

import com.atlassian.confluence.it.TestData;
import com.atlassian.confluence.it.TestProperties;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.notifications.content.AnalyticsUrlRemover;
import com.atlassian.confluence.notifications.content.EmailActionLink;
import com.atlassian.confluence.notifications.content.EmailFooter;
import com.atlassian.confluence.notifications.content.EmailFooterActionLink;
import com.atlassian.confluence.notifications.content.EmailHeader;
import com.atlassian.confluence.notifications.content.EmailPageTitle;
import com.atlassian.confluence.notifications.visualregression.AbstractEmailAcceptanceTest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import static com.atlassian.confluence.it.User.ADMIN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public abstract class AbstractFileContentEmailNotificationsTest extends AbstractEmailAcceptanceTest {
    protected static final String READABLE_URL_DARK_FEATURE = "confluence.readable.url";
    /**
     * Fetched once per test instance; setUp and subclasses rely on its page and space.
     */
    final TestData testData = getData();
    User testUser;
    HttpClient httpClient;

    @Override
    public void setUp() throws Exception {
        super.setUp();

        rpc.logIn(ADMIN);

        rpc.createPage(testData.page);

        // Runs after the page is created, so any mail from creating it is discarded before the
        // test user starts watching.
        getMail().removeAllRecievedMessages();

        testUser = createTestUser();
        // Watching plus the permission grant below give the test user both the page subscription
        // and access to the space content the emails describe.
        rpc.notifications.watchPageForUser(testData.page, testUser);

        rpc.grantAllPermissionsExceptAdmin(testUser, testData.space);

        // tearDown disables each of these by name, so any feature added here must also be added
        // there.
        rpc.getDarkFeaturesHelper().enableSiteFeatures(
                "file-annotations",
                "file-annotations.likes",
                "pdf-preview",
                "previews.file-service",
                "previews.sharing"
        );

        rpc.getDarkFeaturesHelper().loadEnabledSiteFeatures(ADMIN, new String[] {READABLE_URL_DARK_FEATURE});

        httpClient = new HttpClient();

        logins().logInFast(ADMIN);
    }

    @Override
    public void tearDown() throws Exception {
        // Mirrors the five features enabled in setUp and runs before super.tearDown.
        rpc.getDarkFeaturesHelper().disableSiteFeature("file-annotations");
        rpc.getDarkFeaturesHelper().disableSiteFeature("file-annotations.likes");
        rpc.getDarkFeaturesHelper().disableSiteFeature("pdf-preview");
        rpc.getDarkFeaturesHelper().disableSiteFeature("previews.file-service");
        rpc.getDarkFeaturesHelper().disableSiteFeature("previews.sharing");

        super.tearDown();
    }

    String getContextPath() {
        return TestProperties.getTestProperty("context.confluence.path");
    }

    void assertHeaderPattern(Document email, URI avatarUri, String avatarCid, String title) {
        // Header, title, action and footer checks go through getEmailPatternAssertions; the
        // remaining helpers parse the Document directly.
        getEmailPatternAssertions().assertHeaderPattern(email, new EmailHeader(avatarUri, avatarCid, title));
    }

    void assertVersionComment(Document email, String comment) {
        // Exactly one span must match, and its text carries the literal "Version comment: " prefix
        // before the comment.
        List<Element> elements = email.select(".confluence-file-notifications-version-comment span");
        assertEquals(1, elements.size());
        assertEquals("Version comment: " + comment, elements.get(0).text());
    }

    void assertTitlePattern(Document email, URI titleUri, String titleIconCid, String title) {
        getEmailPatternAssertions().assertPageTitlePattern(email, new EmailPageTitle(titleUri, titleIconCid, title));
    }

    /**
     * Requires exactly one preview image whose src path equals srcPath; the query string is only
     * inspected for a parameter named version, e.g. src "/download/a.png?version=3&api=v2" passes
     * for version 3 and path "/download/a.png", and a src with no version parameter passes the
     * loop without a version check.
     */
    void assertImagePreviewContent(Document email, int version, String srcPath) {
        List<Element> elements = email.select(".confluence-file-notifications-email-preview-cell img");
        assertEquals(1, elements.size());
        Element imageElement = elements.get(0);

        try {
            URIBuilder imageSrc = new URIBuilder(imageElement.attr("src"));
            assertEquals(srcPath, imageSrc.getPath());
            for (NameValuePair nameValuePair : imageSrc.getQueryParams()) {
                if (nameValuePair.getName().equals("version")) {
                    assertEquals(String.valueOf(version), nameValuePair.getValue());
                }
            }
        } catch (URISyntaxException e) {
            // A malformed src attribute becomes a test failure instead of an exception escaping
            // the test.
            fail("Could not parse expected URI");
        }
    }

    void assertCommentPreviewContent(Document email, String comment) {
        // The child combinator matches only spans directly under the preview cell, unlike the
        // like-comment helper below, which looks inside .like-comment-container.
        List<Element> elements = email.select(".confluence-file-notifications-email-preview-cell > span");
        assertEquals(1, elements.size());
        Element commentElement = elements.get(0);
        assertEquals(comment, commentElement.text());
    }

    protected void assertLikedCommentPreviewContent(Document email, String comment) {
        List<Element> elements = email.select(".confluence-file-notifications-email-preview-cell " +
                ".like-comment-container span");
        assertEquals(1, elements.size());
        Element commentElement = elements.get(0);
        assertEquals(comment, commentElement.text());
    }

    void assertPreviewContentActions(Document email, List<EmailActionLink> actions) {
        getEmailPatternAssertions().assertActionPattern(email, actions);
    }

    /**
     * Requires exactly one .file-details block titled "Previous version:"; each
     * .footer-metadata-links element becomes one EmailActionLink built from the first descendant
     * of its .metadata-link, with analytics removed from the href and an empty middle argument,
     * and the resulting array must equal actionLinks in both order and count.
     */
    void assertPreviousVersionMetadata(Document email, String versionComment, List<EmailActionLink> actionLinks) {
        Elements elements = email.select(".file-details");
        assertEquals(1, elements.size());
        assertEquals("Previous version:", email.select(".footer-title-cell").text());

        assertArrayEquals(actionLinks.toArray(), elements.select(".footer-metadata-links").stream()
                .map(element -> {
                    // get(0) throws if a metadata link has no descendant, which ends the test with
                    // an exception rather than an assertion message.
                    Element link = element.select(".metadata-link *").get(0);
                    return new EmailActionLink(
                            AnalyticsUrlRemover.removeAnalytics(link.attr("href")),
                            "",
                            link.text()
                    );
                }).toArray());

        assertEquals(versionComment, elements.select(".file-version-comment-cell").text());
    }

    /**
     * Same link comparison as assertPreviousVersionMetadata but under the "File details:" title,
     * plus exactly one .metadata-icon anywhere in the email whose src must equal iconSrc.
     */
    void assertFileDetailsMetadata(Document email, String iconSrc, List<EmailActionLink> actionLinks) {
        Elements elements = email.select(".file-details");
        assertEquals(1, elements.size());
        assertEquals("File details:", email.select(".footer-title-cell").text());

        assertArrayEquals(actionLinks.toArray(), elements.select(".footer-metadata-links").stream()
                .map(element -> {
                    Element link = element.select(".metadata-link *").get(0);
                    return new EmailActionLink(
                            AnalyticsUrlRemover.removeAnalytics(link.attr("href")),
                            "",
                            link.text()
                    );
                }).toArray());


        List<Element> fileDetailsIcon = email.select(".metadata-icon");
        assertEquals(1, fileDetailsIcon.size());

        assertEquals(iconSrc, fileDetailsIcon.get(0).attr("src"));
    }

    /**
     * Checks the single quoted parent comment in a reply email: display name, the avatar link with
     * analytics removed, the avatar image source and the comment body text.
     */
    void assertCommentReplyFooter(Document email, String userDisplayName, URI avatarHref, String avatarIconSrc, String commentBody) {
        Elements elements = email.select(".ancestor-comment");
        assertEquals(1, elements.size());
        assertEquals(userDisplayName, elements.select(".ancestor-display-name-cell").text());
        assertEquals(
                avatarHref,
                AnalyticsUrlRemover.removeAnalytics(elements.select(".ancestor-avatar a").attr("href"))
        );
        // Selecting by the id header-avatar-image inside the ancestor block keeps it apart from
        // other elements in the email.
        assertEquals(avatarIconSrc, elements.select("#header-avatar-image").attr("src"));
        assertEquals(commentBody, elements.select(".ancestor-body-cell").text());
    }

    void assertPageTitleLozenge(Document email, String lozengeText) {
        // Only lozenges inside the page title pattern count, and there must be exactly one.
        Elements elements = email.select("#page-title-pattern .aui-lozenge");
        assertEquals(1, elements.size());
        assertEquals(lozengeText, elements.text());
    }

    void assertFooterPattern(Document email, String footerLogoCid, List<EmailFooterActionLink> actions) {
        getEmailPatternAssertions().assertFooterPattern(email, new EmailFooter(actions, footerLogoCid));
    }
}
