/*
 * Integration tests that make a running instance send file notification emails and then check the
 * HTML that the test user receives. Each test acts through the rpc client or the files REST API:
 * it uploads a file, adds a version, comments, replies, mentions, deletes or resolves. It then
 * waits on getMail() for the growing count of emails and filters them to those addressed to
 * testUser. It skips the earlier emails and parses the last one with Jsoup, checking its header,
 * title, preview, actions, metadata and footer with inherited assertions. Private helpers build
 * the expected URIs. They also resolve a file id from an attachment id before sending comment
 * requests tied to an attachment version.
 */
package it.com.tormevex.confluence.plugins.files.notifications.email;

import com.atlassian.confluence.it.Attachment;
import com.atlassian.confluence.it.Attachment.AttachmentBuilder;
import com.atlassian.confluence.it.Page;
import com.atlassian.confluence.it.Space;
import com.atlassian.confluence.it.SpacePermission;
import com.atlassian.confluence.it.TestProperties;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.it.content.ViewAttachmentsBean;
import com.atlassian.confluence.it.mail.MailUtils;
import com.atlassian.confluence.json.json.JsonObject;
import com.atlassian.confluence.notifications.AttachmentCidHasher;
import com.atlassian.confluence.notifications.content.EmailActionLink;
import com.atlassian.confluence.notifications.content.EmailFooterActionLink;
import com.atlassian.confluence.plugins.files.api.CommentAnchorPin;
import com.atlassian.confluence.plugins.files.entities.FileCommentInput;
import com.atlassian.confluence.util.test.annotations.ExportedTestClass;
import com.atlassian.confluence.web.UrlBuilder;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Tests share the testData page and images, the rpc client, httpClient and the mail store from the
 * base class. Each test reads the email it checks as the last one addressed to testUser, after
 * stepping past the notifications that earlier setup steps produced.
 */
@ExportedTestClass
public class FileContentEmailNotificationsTest extends AbstractFileContentEmailNotificationsTest {
    /**
     * Expected link behind the actor's name and avatar in each email header, since every action
     * here that is checked in a header is done as the admin user. It is built once from the base
     * URL of instance 1 plus "/display/~" and the admin's name.
     */
    private static final URI ADMIN_PROFILE_URI = URI.create(new UrlBuilder(TestProperties.getBaseUrl(1) + "/display/~" + User.ADMIN.getName()).toUrl());
    /**
     * The cid: constants are the content-id references that the email's inline images must use.
     * The assertions compare them with image sources in the parsed HTML, so a renamed icon in the
     * templates makes the matching tests fail.
     */
    private static final String FILE_TITLE_ICON_CID = "cid:file-content-image-icon";
    private static final String FOOTER_DESKTOP_LOGO_CID = "cid:footer-desktop-logo";
    private static final String COMMENT_TITLE_ICON_CID = "cid:file-content-comment-icon";
    private static final String FOOTER_FILE_ICON_CID = "cid:file-footer-file-details-icon";
    /**
     * Action icons carry a plugin-key style id, unlike the short ids for title, footer and file
     * icons above. A change to either form must be mirrored here exactly.
     */
    private static final String PAGE_ACTION_ICON_CID = "cid:com.atlassian.confluence.plugins.confluence-file-notifications_file-notifications-page-link-action_icon";
    private static final String REPLY_ACTION_ICON_CID = "cid:com.atlassian.confluence.plugins.confluence-file-notifications_file-notifications-reply-action_icon";
    private static final String LIKE_ACTION_ICON_CID = "cid:com.atlassian.confluence.plugins.confluence-file-notifications_file-notifications-like-action_icon";
    private static final String REOPEN_ACTION_ICON_CID = "cid:com.atlassian.confluence.plugins.confluence-file-notifications_file-notifications-reopen-action_icon";

    @Test
    public void testFileCreatedEmailNotificationPageWatcher() throws Exception {
        // Built from testData.image with a version comment. The same text is later expected back
        // in the email through assertVersionComment.
        Attachment newAttachment = AttachmentBuilder.from(testData.image).comment("This is version one of the attachment").build();
        rpc.createAttachment(testData.page, newAttachment);
        // Only emails addressed to testUser are kept, so mail to other recipients cannot shift
        // which message is taken as the first.
        Iterable<MimeMessage> receivedEmails = MailUtils.getEmailAddressedToUser(testUser, getMail().waitForMessages(1));
        // With a single expected email, the first one addressed to testUser is the file-added
        // notification.
        MimeMessage attachmentEmail = receivedEmails.iterator().next();
        verifyCorrectAPIHeader(attachmentEmail);

        // getBody supplies the HTML part that all later assertions query with selectors.
        Document doc = Jsoup.parse(getBody(attachmentEmail));

        // The avatar cid is derived from the admin's default avatar, so the check holds only while
        // the admin has no custom avatar.
        assertHeaderPattern(doc, ADMIN_PROFILE_URI, AttachmentCidHasher.calculateAvatarCidForDefaultAvatar(User.ADMIN),
                User.ADMIN.getDisplayName() + " added a file to a page");
        assertVersionComment(doc, "This is version one of the attachment");
        assertTitlePattern(doc, buildPermalinkForFile(newAttachment, testData.page), FILE_TITLE_ICON_CID, newAttachment.getTitle());
        // The image source is expected as the context path joined to the attachment's download
        // URL. It is relative to the server, not the full base URL.
        assertImagePreviewContent(doc, newAttachment.getVersion(), getContextPath() + newAttachment.getDownloadUrl());
        assertPreviewContentActions(doc, ImmutableList.of(
                new EmailActionLink(buildLinkForPage(testData.page), PAGE_ACTION_ICON_CID, testData.page.getTitle())));
        // For a page watcher the footer offers a stop-watching-page link for this page id followed
        // by the manage-notifications link. The list order is part of the expectation.
        assertFooterPattern(doc, FOOTER_DESKTOP_LOGO_CID, ImmutableList.of(
                EmailFooterActionLink.stopWatchingPageLink(getBaseUrl(), testData.page.getId()),
                EmailFooterActionLink.manageNotificationsLink(getBaseUrl())));
    }

    @Test
    public void testFileCreatedEmailNotificationSpaceWatcher() throws Exception {
        // The page watch is swapped for a space watch so that the notification reaches testUser
        // through the space. The footer then offers a stop-watching-space link keyed by the space
        // key instead of the page id.
        rpc.notifications.unwatchPageForUser(testData.page, testUser);
        rpc.notifications.watchSpace(testUser, testData.space);

        Attachment newAttachment = AttachmentBuilder.from(testData.image).comment("This is version one of the attachment").build();
        rpc.createAttachment(testData.page, newAttachment);
        Iterable<MimeMessage> receivedEmails = MailUtils.getEmailAddressedToUser(testUser, getMail().waitForMessages(1));
        MimeMessage attachmentEmail = receivedEmails.iterator().next();
        verifyCorrectAPIHeader(attachmentEmail);

        Document doc = Jsoup.parse(getBody(attachmentEmail));

        assertHeaderPattern(doc, ADMIN_PROFILE_URI, AttachmentCidHasher.calculateAvatarCidForDefaultAvatar(User.ADMIN),
                User.ADMIN.getDisplayName() + " added a file to a page");
        assertVersionComment(doc, "This is version one of the attachment");
        assertTitlePattern(doc, buildPermalinkForFile(newAttachment, testData.page), FILE_TITLE_ICON_CID, newAttachment.getTitle());
        assertImagePreviewContent(doc, newAttachment.getVersion(), getContextPath() + newAttachment.getDownloadUrl());
        assertPreviewContentActions(doc, ImmutableList.of(
                new EmailActionLink(buildLinkForPage(testData.page), PAGE_ACTION_ICON_CID, testData.page.getTitle())));
        assertFooterPattern(doc, FOOTER_DESKTOP_LOGO_CID, ImmutableList.of(
                EmailFooterActionLink.stopWatchingSpaceLink(getBaseUrl(), testData.space.getKey()),
                EmailFooterActionLink.manageNotificationsLink(getBaseUrl())));
    }

    @Test
    public void testFileCreatedEmailNotificationPageWatcherAnonymousContributor() throws MessagingException {
        // Anonymous use must be enabled and the test space must grant anonymous view, page edit
        // and attachment create before a logged-out client can upload to the page.
        rpc.admin.permissions.enableAnonymousUseConfluence();
        rpc.admin.permissions.addSpaceAnonymousPermissions(Space.TEST.getKey(), SpacePermission.VIEW);
        rpc.admin.permissions.addSpaceAnonymousPermissions(Space.TEST.getKey(), SpacePermission.PAGE_EDIT);
        rpc.admin.permissions.addSpaceAnonymousPermissions(Space.TEST.getKey(), SpacePermission.ATTACHMENT_CREATE);

        Attachment newAttachment = AttachmentBuilder.from(testData.image).comment("This is version one of the attachment").build();
        // Logging out before switching to anonymous use makes the upload carry no admin identity.
        // Only the API header of the resulting email is checked, not its content.
        rpc.logOut();
        rpc.useAnonymously();
        rpc.createAttachment(testData.page, newAttachment);
        Iterable<MimeMessage> receivedEmails = MailUtils.getEmailAddressedToUser(testUser, getMail().waitForMessages(1));
        MimeMessage attachmentEmail = receivedEmails.iterator().next();
        verifyCorrectAPIHeader(attachmentEmail);
    }

    @Test
    public void testFileCreatedEmailNotificationSpaceWatcherAnonymousContributor() throws Exception {
        // Combines the space-watch switch with the anonymous upload setup. Watching and
        // permissions are set while still logged in as admin, before the client goes anonymous.
        rpc.notifications.unwatchPageForUser(testData.page, testUser);
        rpc.notifications.watchSpace(testUser, testData.space);
        rpc.admin.permissions.enableAnonymousUseConfluence();
        rpc.admin.permissions.addSpaceAnonymousPermissions(Space.TEST.getKey(), SpacePermission.VIEW);
        rpc.admin.permissions.addSpaceAnonymousPermissions(Space.TEST.getKey(), SpacePermission.PAGE_EDIT);
        rpc.admin.permissions.addSpaceAnonymousPermissions(Space.TEST.getKey(), SpacePermission.ATTACHMENT_CREATE);

        Attachment newAttachment = AttachmentBuilder.from(testData.image).comment("This is version one of the attachment").build();
        rpc.logOut();
        rpc.useAnonymously();
        rpc.createAttachment(testData.page, newAttachment);
        Iterable<MimeMessage> receivedEmails = MailUtils.getEmailAddressedToUser(testUser, getMail().waitForMessages(1));
        MimeMessage attachmentEmail = receivedEmails.iterator().next();
        verifyCorrectAPIHeader(attachmentEmail);
    }

    @Test
    public void testFileVersionUploadedEmailNotification() throws Exception {
        // The version comment is a script tag. The same string is later handed to
        // assertVersionComment and to the previous-version metadata check, so the template's
        // handling of markup in version comments is pinned here.
        Attachment oldAttachment = AttachmentBuilder.from(testData.image).comment("<script>alert('Hello world!')</script>").build();
        rpc.createAttachment(testData.page, oldAttachment);
        // Waiting for the file-added email first ensures the version email arrives second and can
        // be found by position.
        getMail().waitForMessages(1);

        // updateData uploads new content and returns the attachment with its new version number.
        Attachment newAttachment = rpc.attachments.updateData(oldAttachment);
        // The local copy is moved back one version to stand for the previous version. For example,
        // when the new version is 2, oldAttachment becomes version 1, which matches the "v. 1"
        // label expected below.
        oldAttachment.setVersion(newAttachment.getVersion() - 1);
        Iterator<MimeMessage> receivedEmailsIterator = MailUtils.getEmailAddressedToUser(testUser, getMail().waitForMessages(2)).iterator();
        receivedEmailsIterator.next(); // File added notification does not need to be verified here.
        MimeMessage attachmentEmail = receivedEmailsIterator.next();
        verifyCorrectAPIHeader(attachmentEmail);

        Document doc = Jsoup.parse(getBody(attachmentEmail));

        assertHeaderPattern(doc, ADMIN_PROFILE_URI, AttachmentCidHasher.calculateAvatarCidForDefaultAvatar(User.ADMIN),
                User.ADMIN.getDisplayName() + " uploaded a version of a file");
        assertVersionComment(doc, "<script>alert('Hello world!')</script>");
        assertTitlePattern(doc, buildPermalinkForFile(newAttachment, testData.page), FILE_TITLE_ICON_CID, newAttachment.getTitle());
        assertImagePreviewContent(doc, newAttachment.getVersion(), getContextPath() + newAttachment.getDownloadUrl());
        assertPreviewContentActions(doc, ImmutableList.of(
                new EmailActionLink(buildLinkForPage(testData.page), PAGE_ACTION_ICON_CID, testData.page.getTitle())));
        // Previous-version entries are expected without link targets or icons, only labels: the
        // file title and the old version number.
        assertPreviousVersionMetadata(doc, "<script>alert('Hello world!')</script>", ImmutableList.of(
                new EmailActionLink(URI.create(""), "", oldAttachment.getTitle()),
                new EmailActionLink(URI.create(""), "", "v. 1")));
        assertFooterPattern(doc, FOOTER_DESKTOP_LOGO_CID, ImmutableList.of(
                EmailFooterActionLink.stopWatchingPageLink(getBaseUrl(), testData.page.getId()),
                EmailFooterActionLink.manageNotificationsLink(getBaseUrl())));
    }

    /**
     * Updating an attachment with only a new version comment should not send a notification.
     */
    @Test
    public void testFileSameVersionUpdateDoesNotSendNotification() throws Exception {
        Attachment attachment = AttachmentBuilder.from(testData.image).comment("<script>alert('Hello world!')</script>").build();
        rpc.createAttachment(testData.page, attachment);
        getMail().waitForMessages(1);
        // Clearing the mailbox after the file-added email lets the check below expect exactly zero
        // messages.
        getMail().removeAllRecievedMessages();

        // updateAttachment changes only metadata here, a new version comment, and uploads no new
        // data.
        rpc.attachments.updateAttachment(AttachmentBuilder.from(attachment).comment("New version comment").build());
        // An email that is never sent cannot be waited for, so the test sleeps a fixed ten seconds
        // and then asserts the count. A slower server could deliver late and go unnoticed.
        Thread.sleep(10000L);

        assertEquals(0, getMail().getMessages().size());
    }

    /**
     * If a file is uploaded using the minor file upload endpoint, no notification should be sent out.
     */
    @Test
    public void testAttachmentMinorUpdateDoesNotSendNotification() throws Exception {
        Attachment attachment = AttachmentBuilder.from(testData.image).comment("<script>alert('Hello world!')</script>").build();
        rpc.createAttachment(testData.page, attachment);
        getMail().waitForMessages(1);
        // The count is asserted before the minor upload so that an unchanged count of one
        // afterwards shows no new email was sent.
        assertEquals(1, getMail().getMessages().size());

        // minorEdit(true) marks the upload as a minor change; the expectation is that the count
        // stays at one after the fixed wait.
        rpc.attachments.updateData(AttachmentBuilder.from(attachment).comment("New version comment").minorEdit(true).build());
        Thread.sleep(10000L);
        assertEquals(1, getMail().getMessages().size());
    }

    /**
     * If a file is uploaded as hidden, no notification should be sent out.
     */
    @Test
    public void testHiddenAttachmentDoesNotSendNotification() throws Exception {
        Attachment attachment = AttachmentBuilder.from(testData.image).comment("<script>alert('Hello world!')</script>").build();
        rpc.createAttachment(testData.page, attachment);
        getMail().waitForMessages(1);
        assertEquals(1, getMail().getMessages().size());

        // Same pattern as the minor edit check, with the new version flagged hidden instead.
        rpc.attachments.updateData(AttachmentBuilder.from(attachment).comment("New version comment").hidden(true).build());
        Thread.sleep(10000L);
        assertEquals(1, getMail().getMessages().size());
    }

    @Test
    public void testFileCommentAddedEmailNotification() throws Exception {
        Attachment newAttachment = AttachmentBuilder.from(testData.image).comment("This is version one of the attachment").build();
        rpc.createAttachment(testData.page, newAttachment);
        getMail().waitForMessages(1);

        // A parent id of 0 makes a root comment: the permalink helper then omits the parent
        // segment. The anchor is null, so no anchor JSON is sent, and resolved is null, so no
        // resolved property is sent.
        long commentId = addCommentToFile(new FileCommentInput(0, null, "Test comment", null), newAttachment,
                testData.page, User.ADMIN);
        // Two emails are expected, the earlier file-added one and the comment one, so the comment
        // email is second in order.
        Iterator<MimeMessage> receivedEmailsIterator = MailUtils.getEmailAddressedToUser(testUser, getMail().waitForMessages(2)).iterator();
        receivedEmailsIterator.next(); // File added notification does not need to be verified here.
        MimeMessage attachmentEmail = receivedEmailsIterator.next();
        verifyCorrectAPIHeader(attachmentEmail);

        Document doc = Jsoup.parse(getBody(attachmentEmail));

        assertHeaderPattern(doc, ADMIN_PROFILE_URI, AttachmentCidHasher.calculateAvatarCidForDefaultAvatar(User.ADMIN),
                User.ADMIN.getDisplayName() + " commented on a file");
        // The title links to the comment permalink, which carries the attachment version and
        // comment id, not to the plain file permalink.
        assertTitlePattern(doc, buildPermalinkForFileComment(commentId, 0, newAttachment, testData.page),
                COMMENT_TITLE_ICON_CID, newAttachment.getTitle());
        assertCommentPreviewContent(doc, "Test comment");
        // An open comment offers Reply, pointing at the same comment permalink, and Like, pointing
        // at the likes action for the comment id.
        assertPreviewContentActions(doc, ImmutableList.of(
                new EmailActionLink(buildPermalinkForFileComment(commentId, 0, newAttachment, testData.page),
                        REPLY_ACTION_ICON_CID, "Reply"),
                new EmailActionLink(buildLikeCommentLink(commentId), LIKE_ACTION_ICON_CID, "Like")));
        // The file details expect three entries in order: the title and an unresolved-comment
        // count, both linking to the file permalink, then a version label with no link.
        assertFileDetailsMetadata(doc, FOOTER_FILE_ICON_CID, ImmutableList.of(
                new EmailActionLink(buildPermalinkForFile(newAttachment, testData.page), "", newAttachment.getTitle()),
                new EmailActionLink(buildPermalinkForFile(newAttachment, testData.page), "", "1 unresolved comment(s)"),
                new EmailActionLink(URI.create(""), "", "v. 1")));
        assertFooterPattern(doc, FOOTER_DESKTOP_LOGO_CID, ImmutableList.of(
                EmailFooterActionLink.stopWatchingPageLink(getBaseUrl(), testData.page.getId()),
                EmailFooterActionLink.manageNotificationsLink(getBaseUrl())));
    }

    @Test
    public void testFileCommentReplyEmailNotification() throws Exception {
        Attachment newAttachment = AttachmentBuilder.from(testData.image).comment("Some attachment comment").build();
        rpc.createAttachment(testData.page, newAttachment);
        // Waiting for each email before the next action keeps the order file added, root comment,
        // reply, which the iterator below relies on.
        getMail().waitForMessages(1); // File added notification does not need to be verified here.

        long commentId = addCommentToFile(new FileCommentInput(0, null, "Test comment", false), newAttachment,
                testData.page, User.ADMIN);
        getMail().waitForMessages(2);

        // Passing the root comment's id as the parent makes this a reply. Its permalink then holds
        // both ids, the parent first.
        long replyId = addCommentToFile(new FileCommentInput(commentId, null, "This is a reply comment", false),
                newAttachment, testData.page, User.ADMIN);
        Iterator<MimeMessage> receivedEmailsIterator = MailUtils.getEmailAddressedToUser(testUser, getMail().waitForMessages(3)).iterator();
        receivedEmailsIterator.next(); // File added notification does not need to be verified here.
        receivedEmailsIterator.next(); // Root comment notification does not need to be verified here.
        MimeMessage attachmentEmail = receivedEmailsIterator.next();
        verifyCorrectAPIHeader(attachmentEmail);

        Document doc = Jsoup.parse(getBody(attachmentEmail));

        assertHeaderPattern(doc, ADMIN_PROFILE_URI, AttachmentCidHasher.calculateAvatarCidForDefaultAvatar(User.ADMIN),
                User.ADMIN.getDisplayName() + " replied to a comment");
        assertTitlePattern(doc, buildPermalinkForFileComment(replyId, commentId, newAttachment, testData.page),
                COMMENT_TITLE_ICON_CID, newAttachment.getTitle());
        assertCommentPreviewContent(doc, "This is a reply comment");
        assertPreviewContentActions(doc, ImmutableList.of(
                new EmailActionLink(buildPermalinkForFileComment(replyId, commentId, newAttachment, testData.page),
                        REPLY_ACTION_ICON_CID, "Reply"),
                new EmailActionLink(buildLikeCommentLink(replyId), LIKE_ACTION_ICON_CID, "Like")));
        // A reply email also shows the parent comment: its author's name, profile link and avatar,
        // and its text "Test comment".
        assertCommentReplyFooter(doc, User.ADMIN.getDisplayName(), ADMIN_PROFILE_URI, AttachmentCidHasher.calculateAvatarCidForDefaultAvatar(User.ADMIN), "Test comment");
        assertFooterPattern(doc, FOOTER_DESKTOP_LOGO_CID, ImmutableList.of(
                EmailFooterActionLink.stopWatchingPageLink(getBaseUrl(), testData.page.getId()),
                EmailFooterActionLink.manageNotificationsLink(getBaseUrl())));
    }

    @Test
    public void testFileCommentReplyToAnonymousEmailNotification() throws MessagingException, IOException {
        // Besides the upload permissions, anonymous users also get the comment permission so that
        // User.ANONYMOUS can post the root comment below.
        rpc.admin.permissions.enableAnonymousUseConfluence();
        rpc.admin.permissions.addSpaceAnonymousPermissions(Space.TEST.getKey(), SpacePermission.VIEW);
        rpc.admin.permissions.addSpaceAnonymousPermissions(Space.TEST.getKey(), SpacePermission.PAGE_EDIT);
        rpc.admin.permissions.addSpaceAnonymousPermissions(Space.TEST.getKey(), SpacePermission.ATTACHMENT_CREATE);
        rpc.admin.permissions.addSpaceAnonymousPermissions(Space.TEST.getKey(), SpacePermission.COMMENT);

        Attachment newAttachment = AttachmentBuilder.from(testData.image).comment("Some attachment comment").build();
        rpc.createAttachment(testData.page, newAttachment);
        getMail().waitForMessages(1); // File added notification does not need to be verified here.

        // Both the file id lookup and the comment post are made with the anonymous user's
        // credentials.
        long anonymousCommentId = addCommentToFile(new FileCommentInput(0, null, "Test comment", false), newAttachment,
                testData.page, User.ANONYMOUS);
        getMail().waitForMessages(2);

        long replyId = addCommentToFile(new FileCommentInput(anonymousCommentId, null, "This is a reply comment", false), newAttachment,
                testData.page, User.ADMIN);
        Iterator<MimeMessage> receivedEmailsIterator = MailUtils.getEmailAddressedToUser(testUser, getMail().waitForMessages(3)).iterator();
        receivedEmailsIterator.next(); // File added notification does not need to be verified here.
        receivedEmailsIterator.next(); // Root comment notification does not need to be verified here.
        MimeMessage attachmentEmail = receivedEmailsIterator.next();
        verifyCorrectAPIHeader(attachmentEmail);

        Document doc = Jsoup.parse(getBody(attachmentEmail));

        assertHeaderPattern(doc, ADMIN_PROFILE_URI, AttachmentCidHasher.calculateAvatarCidForDefaultAvatar(User.ADMIN),
                User.ADMIN.getDisplayName() + " replied to a comment");
        assertTitlePattern(doc, buildPermalinkForFileComment(replyId, anonymousCommentId, newAttachment, testData.page),
                COMMENT_TITLE_ICON_CID, newAttachment.getTitle());
        assertCommentPreviewContent(doc, "This is a reply comment");
        assertPreviewContentActions(doc, ImmutableList.of(
                new EmailActionLink(buildPermalinkForFileComment(replyId, anonymousCommentId, newAttachment, testData.page),
                        REPLY_ACTION_ICON_CID, "Reply"),
                new EmailActionLink(buildLikeCommentLink(replyId), LIKE_ACTION_ICON_CID, "Like")));
        // Unlike the reply test for the admin's own comment, no parent-comment footer is checked
        // here, only the common footer.
        assertFooterPattern(doc, FOOTER_DESKTOP_LOGO_CID, ImmutableList.of(
                EmailFooterActionLink.stopWatchingPageLink(getBaseUrl(), testData.page.getId()),
                EmailFooterActionLink.manageNotificationsLink(getBaseUrl())));
    }

    @Test
    public void testFileDeletedEmailNotification() throws Exception {
        Attachment newAttachment = AttachmentBuilder.from(testData.image).comment("Some attachment comment").build();
        rpc.createAttachment(testData.page, newAttachment);
        getMail().waitForMessages(1); // File added notification does not need to be verified here.

        // The attachment is removed by page id and file title, not by attachment id.
        rpc.removeAttachment(testData.page.getId(), newAttachment.getTitle());
        Iterator<MimeMessage> receivedEmailsIterator = MailUtils.getEmailAddressedToUser(testUser, getMail().waitForMessages(2)).iterator();
        receivedEmailsIterator.next(); // File added notification does not need to be verified here.
        MimeMessage attachmentEmail = receivedEmailsIterator.next();
        verifyCorrectAPIHeader(attachmentEmail);

        Document doc = Jsoup.parse(getBody(attachmentEmail));

        assertHeaderPattern(doc, ADMIN_PROFILE_URI, AttachmentCidHasher.calculateAvatarCidForDefaultAvatar(User.ADMIN),
                User.ADMIN.getDisplayName() + " removed a file from a page");
        // After removal the title links to the page, not to a file permalink, and the DELETED
        // lozenge marks the change.
        assertTitlePattern(doc, buildLinkForPage(testData.page), FILE_TITLE_ICON_CID, newAttachment.getTitle());
        assertPageTitleLozenge(doc, "DELETED");
        assertPreviewContentActions(doc, ImmutableList.of(
                new EmailActionLink(buildLinkForPage(testData.page), PAGE_ACTION_ICON_CID, testData.page.getTitle())));
        assertFooterPattern(doc, FOOTER_DESKTOP_LOGO_CID, ImmutableList.of(
                EmailFooterActionLink.stopWatchingPageLink(getBaseUrl(), testData.page.getId()),
                EmailFooterActionLink.manageNotificationsLink(getBaseUrl())));
    }

    @Test
    public void testFileVersionDeletedEmailNotification() throws Exception {
        Attachment newAttachment = AttachmentBuilder.from(testData.image).comment("Some attachment comment").build();
        rpc.createAttachment(testData.page, newAttachment);
        getMail().waitForMessages(1); // File added notification does not need to be verified here.

        // Uploading again creates version 2, the version removed below.
        rpc.attachments.updateData(newAttachment);
        getMail().waitForMessages(2); // Update version notification does not need to be verified here.

        ViewAttachmentsBean viewAttachmentsBean = ViewAttachmentsBean.viewAttachments(testData.page.getId());
        // Version 2 is removed by filename, leaving version 1 as the only one.
        viewAttachmentsBean.removeVersion(newAttachment.getFilename(), 2);
        Iterator<MimeMessage> receivedEmailsIterator = MailUtils.getEmailAddressedToUser(testUser, getMail().waitForMessages(3)).iterator();
        receivedEmailsIterator.next(); // File added notification does not need to be verified here.
        receivedEmailsIterator.next(); // Update version notification does not need to be verified here.
        MimeMessage attachmentEmail = receivedEmailsIterator.next();
        verifyCorrectAPIHeader(attachmentEmail);

        Document doc = Jsoup.parse(getBody(attachmentEmail));

        // Only the header, the title linking to the page and the page action are checked for a
        // version removal; footer and metadata are not asserted.
        assertHeaderPattern(doc, ADMIN_PROFILE_URI, AttachmentCidHasher.calculateAvatarCidForDefaultAvatar(User.ADMIN),
                User.ADMIN.getDisplayName() + " removed a version of a file");
        assertTitlePattern(doc, buildLinkForPage(testData.page), FILE_TITLE_ICON_CID, newAttachment.getTitle());
        assertPreviewContentActions(doc, ImmutableList.of(
                new EmailActionLink(buildLinkForPage(testData.page), PAGE_ACTION_ICON_CID, testData.page.getTitle())));
    }

    @Test
    public void testFileCommentDeletedEmailNotification() throws Exception {
        Attachment newAttachment = AttachmentBuilder.from(testData.image).comment("Some attachment comment").build();
        rpc.createAttachment(testData.page, newAttachment);
        getMail().waitForMessages(1); // File added notification does not need to be verified here.

        long commentId = addCommentToFile(new FileCommentInput(0, null, "Test comment", false), newAttachment,
                testData.page, User.ADMIN);
        getMail().waitForMessages(2); // Comment added notification does not need to be verified here.

        // The delete goes through the REST helper and is expected to answer 204.
        deleteCommentFromFile(newAttachment, testData.page, commentId, User.ADMIN);
        Iterator<MimeMessage> receivedEmailsIterator = MailUtils.getEmailAddressedToUser(testUser, getMail().waitForMessages(3)).iterator();
        receivedEmailsIterator.next(); // File added notification does not need to be verified here.
        receivedEmailsIterator.next(); // Comment created notification does not need to be verified here.
        MimeMessage attachmentEmail = receivedEmailsIterator.next();
        verifyCorrectAPIHeader(attachmentEmail);

        Document doc = Jsoup.parse(getBody(attachmentEmail));

        assertHeaderPattern(doc, ADMIN_PROFILE_URI, AttachmentCidHasher.calculateAvatarCidForDefaultAvatar(User.ADMIN),
                User.ADMIN.getDisplayName() + " deleted a comment on a file");
        // A deleted comment can no longer be linked to, so the title points at the file permalink
        // while keeping the comment icon.
        assertTitlePattern(doc, buildPermalinkForFile(newAttachment, testData.page), COMMENT_TITLE_ICON_CID, newAttachment.getTitle());
        assertPageTitleLozenge(doc, "DELETED");
        assertCommentPreviewContent(doc, "Test comment");
        // The unresolved-count entry seen on new comments is not expected here; only the title and
        // version label remain.
        assertFileDetailsMetadata(doc, FOOTER_FILE_ICON_CID, ImmutableList.of(
                new EmailActionLink(buildPermalinkForFile(newAttachment, testData.page), "", newAttachment.getTitle()),
                new EmailActionLink(URI.create(""), "", "v. 1")));
        assertFooterPattern(doc, FOOTER_DESKTOP_LOGO_CID, ImmutableList.of(
                EmailFooterActionLink.stopWatchingPageLink(getBaseUrl(), testData.page.getId()),
                EmailFooterActionLink.manageNotificationsLink(getBaseUrl())));
    }

    @Test
    public void testFileCommentResolvedEmailNotification() throws Exception {
        Attachment newAttachment = AttachmentBuilder.from(testData.image).comment("Some attachment comment").build();
        rpc.createAttachment(testData.page, newAttachment);
        getMail().waitForMessages(1); // File added notification does not need to be verified here.

        long commentId = addCommentToFile(new FileCommentInput(0, null, "Comment to be resolved", false),
                newAttachment, testData.page, User.ADMIN);
        getMail().waitForMessages(2); // Comment added notification does not need to be verified here.

        // The update carries only resolved=true: parent 0 and a null body.
        resolveCommentOnFile(new FileCommentInput(0, null, null, true),
                newAttachment, testData.page, commentId, User.ADMIN);
        Iterator<MimeMessage> receivedEmailsIterator = MailUtils.getEmailAddressedToUser(testUser, getMail().waitForMessages(3)).iterator();
        receivedEmailsIterator.next(); // File added notification does not need to be verified here.
        receivedEmailsIterator.next(); // New comment notification does not need to be verified here.
        MimeMessage attachmentEmail = receivedEmailsIterator.next();
        verifyCorrectAPIHeader(attachmentEmail);

        Document doc = Jsoup.parse(getBody(attachmentEmail));

        assertHeaderPattern(doc, ADMIN_PROFILE_URI, AttachmentCidHasher.calculateAvatarCidForDefaultAvatar(User.ADMIN),
                User.ADMIN.getDisplayName() + " resolved a comment on a file");
        assertTitlePattern(doc, buildPermalinkForFileComment(commentId, 0, newAttachment, testData.page),
                COMMENT_TITLE_ICON_CID, newAttachment.getTitle());
        assertPageTitleLozenge(doc, "RESOLVED");
        assertCommentPreviewContent(doc, "Comment to be resolved");
        // A resolved comment offers a single Reopen action in place of Reply and Like.
        assertPreviewContentActions(doc, ImmutableList.of(
                new EmailActionLink(buildPermalinkForFileComment(commentId, 0, newAttachment, testData.page),
                        REOPEN_ACTION_ICON_CID, "Reopen")));
        assertFileDetailsMetadata(doc, FOOTER_FILE_ICON_CID, ImmutableList.of(
                new EmailActionLink(buildPermalinkForFile(newAttachment, testData.page), "", newAttachment.getTitle()),
                new EmailActionLink(URI.create(""), "", "v. 1")));
        assertFooterPattern(doc, FOOTER_DESKTOP_LOGO_CID, ImmutableList.of(
                EmailFooterActionLink.stopWatchingPageLink(getBaseUrl(), testData.page.getId()),
                EmailFooterActionLink.manageNotificationsLink(getBaseUrl())));
    }

    /**
     * When a comment on a file is added with a user mention, it should send the user that was mentioned a notification
     * email.
     */
    @Test
    public void testFileCommentMentionEmailNotification() throws Exception {
        // testUser stops watching the page, so the footer expected at the end lacks a
        // stop-watching link.
        rpc.notifications.unwatchPageForUser(testData.page, testUser);
        Attachment newAttachment = AttachmentBuilder.from(testData.image).comment("Some attachment comment").build();
        rpc.createAttachment(testData.page, newAttachment);
        // Comment body in storage format holding a user link to testUser, with base URL, user id,
        // profile link and display name. The email preview is expected to render it as "@"
        // followed by the display name.
        String mentionComment = "<p><a class=\"confluence-link\" data-base-url=\"" + getBaseUrl() + "\" data-linked-resource-id=\"" +
                rpc.getUserInformation(testUser).getId() + "\" data-linked-resource-type=\"userinfo\" href=\"" +
                getBaseUrl() + "/display/~" + testUser.getUsername() +"\" data-linked-resource-default-alias=\"" + testUser.getDisplayName() +
                "\">" + testUser.getDisplayName() + "</a></p>";
        // The mention is posted by the admin, so the header still names the admin as actor.
        long commentId = addCommentToFile(new FileCommentInput(0, null, mentionComment, null),
                newAttachment, testData.page, User.ADMIN);
        // Two emails are awaited but their order is not fixed, so the header text is inspected
        // below to pick the mention email.
        Iterator<MimeMessage> receivedEmailsIterator = MailUtils.getEmailAddressedToUser(testUser, getMail().waitForMessages(2)).iterator();
        MimeMessage attachmentEmail = receivedEmailsIterator.next(); // The file added or mention email, can be either
        verifyCorrectAPIHeader(attachmentEmail);

        Document doc = Jsoup.parse(getBody(attachmentEmail));
        // If the first email is not the mention email, the mention email is the next one.
        if (!doc.select("#header-text-container").get(0).text().contains("mention")) {
            attachmentEmail = receivedEmailsIterator.next();
            verifyCorrectAPIHeader(attachmentEmail);

            doc = Jsoup.parse(getBody(attachmentEmail));
        }

        assertHeaderPattern(doc, ADMIN_PROFILE_URI, AttachmentCidHasher.calculateAvatarCidForDefaultAvatar(User.ADMIN),
                User.ADMIN.getDisplayName() + " mentioned you in a comment on a file");
        assertTitlePattern(doc, buildPermalinkForFileComment(commentId, 0, newAttachment, testData.page),
                COMMENT_TITLE_ICON_CID, newAttachment.getTitle());
        // The preview is expected to show the mention text only, not the surrounding paragraph
        // markup.
        assertCommentPreviewContent(doc, "@" + testUser.getDisplayName());
        assertFileDetailsMetadata(doc, FOOTER_FILE_ICON_CID, ImmutableList.of(
                new EmailActionLink(buildPermalinkForFile(newAttachment, testData.page), "", newAttachment.getTitle()),
                new EmailActionLink(buildPermalinkForFile(newAttachment, testData.page), "", "1 unresolved comment(s)"),
                new EmailActionLink(URI.create(""), "", "v. 1")));
        // With the page watch removed, the footer holds only the manage-notifications link.
        assertFooterPattern(doc, FOOTER_DESKTOP_LOGO_CID, ImmutableList.of(
                EmailFooterActionLink.manageNotificationsLink(getBaseUrl())));
    }

    @Test
    public void testFileCommentAddedToPreviousVersionNotification() throws Exception {
        Attachment oldAttachment = AttachmentBuilder.from(testData.image).comment("<script>alert('Hello world!')</script>").build();
        rpc.createAttachment(testData.page, oldAttachment);
        getMail().waitForMessages(1); // File added notification does not need to be verified here.

        // updateData returns the new latest version. oldAttachment is then set one below it so the
        // comment is posted against the earlier version through the attachmentVersion query
        // parameter.
        Attachment newAttachment = rpc.attachments.updateData(oldAttachment); // Update the attachment to have a non-latest version to add the comment on
        oldAttachment.setVersion(newAttachment.getVersion() - 1);
        getMail().waitForMessages(2); // New version notification does not need to be verified here.

        // The comment goes on oldAttachment, so its permalink carries the earlier version number.
        long commentId = addCommentToFile(new FileCommentInput(0, null, "Test comment", null),
                oldAttachment, testData.page, User.ADMIN);
        Iterator<MimeMessage> receivedEmailsIterator = MailUtils.getEmailAddressedToUser(testUser, getMail().waitForMessages(3)).iterator();
        receivedEmailsIterator.next(); // File added notification does not need to be verified here.
        receivedEmailsIterator.next(); // New version notification does not need to be verified here.
        MimeMessage attachmentEmail = receivedEmailsIterator.next();
        verifyCorrectAPIHeader(attachmentEmail);

        Document doc = Jsoup.parse(getBody(attachmentEmail));

        assertHeaderPattern(doc, ADMIN_PROFILE_URI, AttachmentCidHasher.calculateAvatarCidForDefaultAvatar(User.ADMIN),
                User.ADMIN.getDisplayName() + " commented on a file");
        assertTitlePattern(doc, buildPermalinkForFileComment(commentId, 0, oldAttachment, testData.page),
                COMMENT_TITLE_ICON_CID, oldAttachment.getTitle());
        assertCommentPreviewContent(doc, "Test comment");
        assertPreviewContentActions(doc, ImmutableList.of(
                new EmailActionLink(buildPermalinkForFileComment(commentId, 0, oldAttachment, testData.page),
                        REPLY_ACTION_ICON_CID, "Reply"),
                new EmailActionLink(buildLikeCommentLink(commentId), LIKE_ACTION_ICON_CID, "Like")));
        // For a comment on a non-latest version, the file details are expected with no link
        // targets: just the title and the "v. 1" label.
        assertFileDetailsMetadata(doc, FOOTER_FILE_ICON_CID, ImmutableList.of(
                new EmailActionLink(URI.create(""), "", oldAttachment.getTitle()),
                new EmailActionLink(URI.create(""), "", "v. 1")));
        assertFooterPattern(doc, FOOTER_DESKTOP_LOGO_CID, ImmutableList.of(
                EmailFooterActionLink.stopWatchingPageLink(getBaseUrl(), testData.page.getId()),
                EmailFooterActionLink.manageNotificationsLink(getBaseUrl())));
    }

    @Test
    public void testFileCommentDeletedFromPreviousVersionNotification() throws Exception {
        Attachment oldAttachment = AttachmentBuilder.from(testData.image).comment("<script>alert('Hello world!')</script>").build();
        rpc.createAttachment(testData.page, oldAttachment);
        getMail().waitForMessages(1); // File added notification does not need to be verified here.

        Attachment newAttachment = rpc.attachments.updateData(oldAttachment); // Update the attachment to have a non-latest version to add the comment on
        oldAttachment.setVersion(newAttachment.getVersion() - 1);
        getMail().waitForMessages(2); // New version notification does not need to be verified here.

        long commentId = addCommentToFile(new FileCommentInput(0, null, "Test comment", null),
                oldAttachment, testData.page, User.ADMIN);
        getMail().waitForMessages(3); // Comment added notification does not need to be verified here.

        // Deletion also targets the earlier version through oldAttachment's version number.
        deleteCommentFromFile(oldAttachment, testData.page, commentId, User.ADMIN);
        Iterator<MimeMessage> receivedEmailsIterator = MailUtils.getEmailAddressedToUser(testUser, getMail().waitForMessages(4)).iterator();
        receivedEmailsIterator.next(); // File added notification does not need to be verified here.
        receivedEmailsIterator.next(); // New version notification does not need to be verified here.
        receivedEmailsIterator.next(); // New comment notification does not need to be verified here.
        MimeMessage attachmentEmail = receivedEmailsIterator.next();
        verifyCorrectAPIHeader(attachmentEmail);

        Document doc = Jsoup.parse(getBody(attachmentEmail));

        assertHeaderPattern(doc, ADMIN_PROFILE_URI, AttachmentCidHasher.calculateAvatarCidForDefaultAvatar(User.ADMIN),
                User.ADMIN.getDisplayName() + " deleted a comment on a file");
        // Even though the comment was on the earlier version, the title is expected to link to the
        // file permalink built from the latest attachment.
        assertTitlePattern(doc, buildPermalinkForFile(newAttachment, testData.page), COMMENT_TITLE_ICON_CID, newAttachment.getTitle());
        assertPageTitleLozenge(doc, "DELETED");
        assertCommentPreviewContent(doc, "Test comment");
        assertFileDetailsMetadata(doc, FOOTER_FILE_ICON_CID, ImmutableList.of(
                new EmailActionLink(buildPermalinkForFile(newAttachment, testData.page), "", newAttachment.getTitle()),
                new EmailActionLink(URI.create(""), "", "v. 1")));
        assertFooterPattern(doc, FOOTER_DESKTOP_LOGO_CID, ImmutableList.of(
                EmailFooterActionLink.stopWatchingPageLink(getBaseUrl(), testData.page.getId()),
                EmailFooterActionLink.manageNotificationsLink(getBaseUrl())));
    }

    /**
     * A comment is added to a non-latest version of a file and then resolved. A resolve notification should be sent.
     */
    @Test
    public void testFileCommentResolvedFromPreviousFileVersionNotification() throws Exception {
        Attachment oldAttachment = AttachmentBuilder.from(testData.image).comment("<script>alert('Hello world!')</script>").build();
        rpc.createAttachment(testData.page, oldAttachment);
        getMail().waitForMessages(1); // File added notification does not need to be verified here.

        Attachment newAttachment = rpc.attachments.updateData(oldAttachment); // Update the attachment to have a non-latest version to add the comment on
        oldAttachment.setVersion(newAttachment.getVersion() - 1);
        getMail().waitForMessages(2); // New version notification does not need to be verified here.

        long commentId = addCommentToFile(new FileCommentInput(0, null, "Comment to be resolved", null),
                oldAttachment, testData.page, User.ADMIN);
        getMail().waitForMessages(3); // Comment added notification does not need to be verified here.

        // The resolve request is sent with oldAttachment's version, matching the version the
        // comment was posted on.
        resolveCommentOnFile(new FileCommentInput(0, null, null, true),
                oldAttachment, testData.page, commentId, User.ADMIN);
        Iterator<MimeMessage> receivedEmailsIterator = MailUtils.getEmailAddressedToUser(testUser, getMail().waitForMessages(4)).iterator();
        receivedEmailsIterator.next(); // File added notification does not need to be verified here.
        receivedEmailsIterator.next(); // New version notification does not need to be verified here.
        receivedEmailsIterator.next(); // New comment notification does not need to be verified here.
        MimeMessage attachmentEmail = receivedEmailsIterator.next();
        verifyCorrectAPIHeader(attachmentEmail);

        Document doc = Jsoup.parse(getBody(attachmentEmail));

        assertHeaderPattern(doc, ADMIN_PROFILE_URI, AttachmentCidHasher.calculateAvatarCidForDefaultAvatar(User.ADMIN),
                User.ADMIN.getDisplayName() + " resolved a comment on a file");
        // The title link is the comment permalink for the earlier version, but the expected link
        // text is the latest attachment's title.
        assertTitlePattern(doc, buildPermalinkForFileComment(commentId, 0, oldAttachment, testData.page),
                COMMENT_TITLE_ICON_CID, newAttachment.getTitle());
        assertPageTitleLozenge(doc, "RESOLVED");
        assertCommentPreviewContent(doc, "Comment to be resolved");
        assertPreviewContentActions(doc, ImmutableList.of(
                new EmailActionLink(buildPermalinkForFileComment(commentId, 0, oldAttachment, testData.page),
                        REOPEN_ACTION_ICON_CID, "Reopen")));
        // As with the other previous-version cases, the file details carry labels but no link
        // targets.
        assertFileDetailsMetadata(doc, FOOTER_FILE_ICON_CID, ImmutableList.of(
                new EmailActionLink(URI.create(""), "", newAttachment.getTitle()),
                new EmailActionLink(URI.create(""), "", "v. 1")));
        assertFooterPattern(doc, FOOTER_DESKTOP_LOGO_CID, ImmutableList.of(
                EmailFooterActionLink.stopWatchingPageLink(getBaseUrl(), testData.page.getId()),
                EmailFooterActionLink.manageNotificationsLink(getBaseUrl())));
    }

    @Test
    public void testAttachmentBatchUploadNotification() throws Exception {
        Attachment attachmentOne = AttachmentBuilder.from(testData.image).build();
        // The second file gets its own filename so the two uploads are separate files, not
        // versions of one.
        Attachment attachmentTwo = AttachmentBuilder.from(testData.image2).filename("TestLogo").build();
        // Both files are sent in one call, which is expected to yield a single "added files" email
        // rather than one per file.
        List<Attachment> attachmentList =
                rpc.attachments.addAttachments(testData.page.getContentId(), attachmentOne, attachmentTwo);
        // The returned attachments replace the local ones so that permalinks and download URLs use
        // the ids and versions the server assigned. The list is read in the order the files were
        // passed.
        attachmentOne = attachmentList.get(0);
        attachmentTwo = attachmentList.get(1);
        
        Iterator<MimeMessage> receivedEmailsIterator = MailUtils.getEmailAddressedToUser(testUser,
                getMail().waitForMessages(1)).iterator();
        MimeMessage attachmentEmail = receivedEmailsIterator.next();
        verifyCorrectAPIHeader(attachmentEmail);

        Document doc = Jsoup.parse(getBody(attachmentEmail));

        assertHeaderPattern(doc, ADMIN_PROFILE_URI,
                AttachmentCidHasher.calculateAvatarCidForDefaultAvatar(User.ADMIN),
                User.ADMIN.getDisplayName() + " added files to a page");

        // The header and footer are shared by the whole batch email, so they are checked once on
        // the full document before it is split per file.
        assertFooterPattern(doc, FOOTER_DESKTOP_LOGO_CID, ImmutableList.of(
                EmailFooterActionLink.stopWatchingPageLink(getBaseUrl(), testData.page.getId()),
                EmailFooterActionLink.manageNotificationsLink(getBaseUrl())));
        
        // Working on a clone keeps the original intact for the second file's check after list
        // items are removed.
        Document firstAttachmentDoc = doc.clone();
        // The email lists both attachments. Remove the second attachment to validate the first.
        firstAttachmentDoc.select(".file-content-list-item").get(1).remove();
        assertTitlePattern(firstAttachmentDoc, buildPermalinkForFile(attachmentOne, testData.page),
                FILE_TITLE_ICON_CID, attachmentOne.getTitle());
        assertImagePreviewContent(firstAttachmentDoc, attachmentOne.getVersion(),
                getContextPath() + attachmentOne.getDownloadUrl());
        assertPreviewContentActions(firstAttachmentDoc, ImmutableList.of(
                new EmailActionLink(buildLinkForPage(testData.page), PAGE_ACTION_ICON_CID,
                        testData.page.getTitle())));

        // Each single-file assertion expects to find one file entry, so each clone keeps exactly
        // one list item.
        Document secondAttachmentDoc = doc.clone();
        // The email lists both attachments. Remove the first attachment to validate the second.
        secondAttachmentDoc.select(".file-content-list-item").get(0).remove();
        assertTitlePattern(secondAttachmentDoc, buildPermalinkForFile(attachmentTwo, testData.page),
                FILE_TITLE_ICON_CID, attachmentTwo.getTitle());
        assertImagePreviewContent(secondAttachmentDoc, attachmentTwo.getVersion(),
                getContextPath() + attachmentTwo.getDownloadUrl());
        assertPreviewContentActions(secondAttachmentDoc, ImmutableList.of(
                new EmailActionLink(buildLinkForPage(testData.page), PAGE_ACTION_ICON_CID,
                        testData.page.getTitle())));
    }

    /**
     * Builds the page link with a preview parameter whose path is URL-encoded: "%2F" is "/". For
     * page 100, attachment 200 and title "a.png" the parameter is "preview=%2F100%2F200%2Fa.png".
     */
    private URI buildPermalinkForFile(Attachment attachment, Page page) {
        try {
            return URI.create(new UrlBuilder(buildLinkForPage(page).toString() + "?preview=%2F" + page.getId() + "%2F" +
                    attachment.getId() + "%2F" + attachment.getTitle()).toUrl());
        } catch (Exception e) {
            // fail throws an AssertionError, so the return after it is never reached; it exists
            // because the method must return a value.
            fail("Error constructing permalink for attachment: " + attachment.getTitle());
            return null;
        }
    }

    /**
     * Like the file permalink, with the attachment version, an optional parent id and the comment
     * id added. Page 100, attachment 200, version 1, parent 0 and comment 300 give
     * "%2F100%2F200%2F1%2F300%2Fa.png"; with parent 250 it becomes
     * "%2F100%2F200%2F1%2F250%2F300%2Fa.png".
     */
    private URI buildPermalinkForFileComment(long commentId, long parentId, Attachment attachment, Page page) {
        try {
            return URI.create(new UrlBuilder(buildLinkForPage(page).toString() + "?preview=%2F" + page.getId() + "%2F" +
                    attachment.getId() + "%2F" + attachment.getVersion() + "%2F" + (parentId == 0 ? "" : parentId + "%2F") +
                    commentId + "%2F" + attachment.getTitle()).toUrl());
        } catch (Exception e) {
            fail("Error constructing permalink for attachment comment: " + attachment.getTitle());
            return null;
        }
    }

    /**
     * The page link format follows the site setting named by READABLE_URL_DARK_FEATURE, so
     * expected links match whichever form the instance renders.
     */
    private URI buildLinkForPage(Page page) {
        try {
            if (rpc.getDarkFeaturesHelper().isSiteFeatureEnabled(READABLE_URL_DARK_FEATURE)) {
                // Readable form: "/spaces/KEY/pages/" followed by the serialised content id and
                // the encoded title.
                return URI.create(new UrlBuilder(getBaseUrl() + "/spaces/" + page.getSpace().getKey() + "/pages/"
                        + page.getContentId().serialise() + "/" + URLEncoder.encode(page.getTitle(), "UTF-8")).toUrl());
            } else {
                // Classic form: "/display/KEY/" and the title, encoded by URLEncoder so spaces
                // become "+". A page "My Page" gives "/display/KEY/My+Page".
                return URI.create(new UrlBuilder(getBaseUrl() + "/display/" + page.getSpace().getKey() + "/" +
                        URLEncoder.encode(page.getTitle(), "UTF-8")).toUrl());
            }
        } catch (Exception e) {
            fail("Error constructing link for page: " + page.getTitle());
            return null;
        }
    }

    /**
     * Expected Like target: the likes action with the comment id as contentId, for example
     * "contentId=300".
     */
    private URI buildLikeCommentLink(long commentId) {
        try {
            return URI.create(new UrlBuilder(getBaseUrl() + "/plugins/likes/like.action?contentId=" + commentId)
                    .toUrl());
        } catch (Exception e) {
            fail("Error constructing like comment link for comment: " + commentId);
            return null;
        }
    }

    /**
     * Posts a comment through the files REST API in two steps. It first resolves the file id from
     * the attachment id, then posts the comment JSON to that file for the given attachment
     * version, and returns the new comment's id.
     */
    private long addCommentToFile(FileCommentInput commentInput, Attachment attachment, Page page, User user) {
        try {
            // Look up the fileId of the attachment on the page
            GetMethod getMethod = new GetMethod(getBaseUrl() + "/rest/files/1.0/files/content/" + page.getId() +
                    "/byAttachmentId?attachmentId=" + attachment.getId() +
                    "&os_username=" + user.getName() +
                    "&os_password=" + user.getPassword());
            // Only this lookup carries the user's name and password as query parameters; the POST
            // below goes through the same httpClient without them.
            httpClient.executeMethod(getMethod);
            // The file id read from "id" in the lookup response, not the attachment id, addresses
            // the comment endpoints. Any exception parsing a non-JSON body is caught below and
            // reported as a failed creation.
            long fileId = new JSONObject(getMethod.getResponseBodyAsString()).getLong("id");

            JsonObject fileCommentInput = new JsonObject();
            // parentId is always sent; 0 marks a root comment, as the tests use it.
            fileCommentInput.setProperty("parentId", commentInput.getParentId());
            fileCommentInput.setProperty("commentBody", commentInput.getCommentBody());
            // A pin anchor is sent as page, x and y with type "pin", and is added only when the
            // input has an anchor.
            if (commentInput.getAnchor() != null) {
                CommentAnchorPin commentAnchor = (CommentAnchorPin) commentInput.getAnchor();
                JsonObject anchor = new JsonObject();
                anchor.setProperty("page", commentAnchor.getPage());
                anchor.setProperty("x", commentAnchor.getX());
                anchor.setProperty("y", commentAnchor.getY());
                anchor.setProperty("type", "pin");
                fileCommentInput.setProperty("anchor", anchor);
            }
            // resolved is sent as the string "true" or "false", and is left out entirely when the
            // input holds null.
            if (commentInput.isResolved() != null) {
                fileCommentInput.setProperty("resolved", commentInput.isResolved().toString());
            }
            PostMethod postMethod =
                    new PostMethod(getBaseUrl() + "/rest/files/1.0/files/" + fileId + "/comments" +
                            "?attachmentVersion=" + attachment.getVersion());
            postMethod.setRequestHeader("Accept", "application/json");
            postMethod.setRequestEntity(new StringRequestEntity(fileCommentInput.serialize(), "application/json",
                    "UTF-8"));
            // assertEquals throws an AssertionError, which catch (Exception) does not catch, so a
            // wrong status surfaces as an assertion failure rather than the generic message below.
            assertEquals(200, httpClient.executeMethod(postMethod));
            // The returned id is the one the tests use for permalinks, like links and later delete
            // or resolve calls.
            return new JSONObject(postMethod.getResponseBodyAsString()).getLong("id");
        } catch (Exception e) {
            fail("Failed to create file comment");
        }
        // Reached only if fail returns, which it does not, since it throws.
        return -1;
    }

    /**
     * Uses the same file id lookup as the comment helper, then deletes the comment for the given
     * attachment version and expects 204.
     */
    private void deleteCommentFromFile(Attachment attachment, Page page, long commentId, User user) {
        try {
            // Look up the fileId of the attachment on the page
            GetMethod getMethod = new GetMethod(getBaseUrl() + "/rest/files/1.0/files/content/" + page.getId() +
                    "/byAttachmentId?attachmentId=" + attachment.getId() +
                    "&os_username=" + user.getName() +
                    "&os_password=" + user.getPassword());
            httpClient.executeMethod(getMethod);
            long fileId = new JSONObject(getMethod.getResponseBodyAsString()).getLong("id");

            DeleteMethod deleteMethod = new DeleteMethod(getBaseUrl() + "/rest/files/1.0/files/" + fileId +
                    "/comments/" + commentId + "?attachmentVersion=" + attachment.getVersion());
            assertEquals(204, httpClient.executeMethod(deleteMethod));
        } catch (Exception e) {
            fail("Failed to delete file comment");
        }
    }

    /**
     * Updates a comment through PUT on the comment's URL for the attachment version. The tests
     * send only resolved=true, to produce the resolve notification.
     */
    private void resolveCommentOnFile(FileCommentInput commentInput, Attachment attachment, Page page, long commentId,
            User user) {
        try {
            // Look up the fileId of the attachment on the page
            GetMethod getMethod = new GetMethod(getBaseUrl() + "/rest/files/1.0/files/content/" + page.getId() +
                    "/byAttachmentId?attachmentId=" + attachment.getId() +
                    "&os_username=" + user.getName() +
                    "&os_password=" + user.getPassword());
            httpClient.executeMethod(getMethod);
            long fileId = new JSONObject(getMethod.getResponseBodyAsString()).getLong("id");

            JsonObject fileCommentInput = new JsonObject();
            // parentId and commentBody are sent even when the body is null, as in the resolve
            // calls.
            fileCommentInput.setProperty("parentId", commentInput.getParentId());
            fileCommentInput.setProperty("commentBody", commentInput.getCommentBody());
            if (commentInput.isResolved() != null) {
                fileCommentInput.setProperty("resolved", commentInput.isResolved().toString());
            }
            PutMethod putMethod =
                    new PutMethod(getBaseUrl() + "/rest/files/1.0/files/" + fileId + "/comments/" +
                            commentId + "?attachmentVersion=" + attachment.getVersion());
            putMethod.setRequestHeader("Accept", "application/json");
            putMethod.setRequestEntity(
                    new StringRequestEntity(fileCommentInput.serialize(), "application/json", "UTF-8"));
            // A status other than 200 fails through assertEquals; other exceptions from the lookup
            // or request reach the catch and its message.
            assertEquals(200, httpClient.executeMethod(putMethod));
        } catch (Exception e) {
            fail("Failed to resolve file comment");
        }
    }
}
