// The stand-in wiki server's file notification mail: one plain HTML mail per recipient for each file event.
package standin.wiki;

import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.notifications.AttachmentCidHasher;
import com.atlassian.confluence.notifications.content.EmailFooterActionLink;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import standin.wiki.Files.Comment;
import standin.wiki.Files.File;
import standin.wiki.Files.Version;

public final class FileMail {
    /** Mail of the notifications API carries this header. */
    public static final String API_HEADER = "X-Notification-Api";
    public static final String API = "files";
    private static final String PLUGIN_KEY = "com.atlassian.confluence.plugins.confluence-file-notifications";

    private FileMail() {
    }

    static void filesAdded(String actor, List<File> files) {
        Wiki.Page page = page(files.get(0));
        send(actor, page, files.size() == 1 ? "added a file to a page" : "added files to a page", watchers(page, actor),
                body -> files.forEach(file -> fileItem(body, file, page)));
    }

    static void versionUploaded(String actor, File file, Version previous) {
        Wiki.Page page = page(file);
        send(actor, page, "uploaded a version of a file", watchers(page, actor), body -> {
            fileItem(body, file, page);
            details(body, "Previous version:", "", file.filename, "", "v. " + previous.number)
                    .appendElement("span").addClass("file-version-comment-cell").text(Objects.toString(previous.comment, ""));
        });
    }

    /** A file or version removal: the title links to the page; a file gone from the server is marked deleted. */
    static void fileEvent(String actor, File file, String phrase) {
        Wiki.Page page = page(file);
        send(actor, page, phrase, watchers(page, actor), body -> {
            Element item = div(body, "file-content-list-item");
            title(item, pageLink(page), fileIcon(file), file.filename, Files.files.containsKey(file.id) ? null : "DELETED");
            actions(item, "page-link", pageLink(page), page.title);
        });
    }

    static void commentEvent(String actor, Comment comment, String phrase) {
        File file = Files.files.get(comment.fileId);
        commentMail(actor, comment, phrase, watchers(page(file), actor));
    }

    /** Each user that the comment's body links to gets a mail of the mention. */
    static void mentions(String actor, Comment comment) {
        // Every user linked in the body gets the mention mail, whether or not they watch anything,
        // and there is no check that they may view the page, which real Confluence makes before
        // notifying a mentioned user.
        List<Wiki.User> mentioned = new ArrayList<>();
        for (Element link : Jsoup.parseBodyFragment(comment.body).select("a[data-linked-resource-type=userinfo]")) {
            Wiki.User user = Wiki.get().users.get(link.attr("data-linked-resource-id"));
            if (user != null && !user.name.equals(actor) && !mentioned.contains(user)) {
                mentioned.add(user);
            }
        }
        commentMail(actor, comment, "mentioned you in a comment on a file", mentioned);
    }

    /** The title and actions follow the comment's state: deleted (gone from the server), resolved or open. */
    private static void commentMail(String actor, Comment comment, String phrase, List<Wiki.User> to) {
        File file = Files.files.get(comment.fileId);
        Wiki.Page page = page(file);
        boolean deleted = !Files.comments.containsKey(comment.id);
        String filePermalink = preview(file) + file.filename;
        String permalink = deleted ? filePermalink : preview(file) + comment.version + "%2F"
                + (comment.parentId == 0 ? "" : comment.parentId + "%2F") + comment.id + "%2F" + file.filename;
        send(actor, page, phrase, to, body -> {
            Element item = div(body, "file-content-list-item");
            title(item, permalink, "cid:file-content-comment-icon", file.filename, deleted ? "DELETED" : comment.resolved ? "RESOLVED" : null);
            div(item, "confluence-file-notifications-email-preview-cell").appendElement("span").text(text(comment.body));
            if (comment.resolved && !deleted) {
                actions(item, "reopen", permalink, "Reopen");
            } else if (!deleted) {
                actions(item, "reply", permalink, "Reply", "like", Wiki.get().baseUrl + "/plugins/likes/like.action?contentId=" + comment.id, "Like");
            }
            // The details link to the file unless the comment stands on an older version of it.
            boolean linked = deleted || comment.version == file.latest().number;
            long unresolved = Files.unresolved(file, comment.version);
            List<String> links = new ArrayList<>(List.of(linked ? filePermalink : "", file.filename));
            if (linked && unresolved > 0) {
                links.addAll(List.of(filePermalink, unresolved + " unresolved comment(s)"));
            }
            links.addAll(List.of("", "v. " + comment.version));
            details(body, "File details:", links.toArray(new String[0]));
            Comment parent = Files.comments.get(comment.parentId);
            if (parent != null) {
                Element ancestor = div(body, "ancestor-comment");
                avatar(ancestor.appendElement("span").addClass("ancestor-avatar"), parent.author);
                ancestor.appendElement("span").addClass("ancestor-display-name-cell").text(displayName(parent.author));
                ancestor.appendElement("span").addClass("ancestor-body-cell").text(text(parent.body));
            }
        });
    }

    /**
     * Each recipient gets a separate HTML document whose images are cid: references, yet no image
     * parts are attached, because wiki.mail stores only a single text/html body; real Confluence
     * notification mail carries those images as inline parts.
     */
    private static void send(String actor, Wiki.Page page, String phrase, List<Wiki.User> to, Consumer<Element> content) {
        Wiki wiki = Wiki.get();
        for (Wiki.User user : to) {
            Document doc = Document.createShell(wiki.baseUrl);
            Element header = div(doc.body(), null).id("header-pattern");
            avatar(header.appendElement("span").addClass("header-avatar"), actor);
            header.appendElement("span").id("header-text-container").text(displayName(actor) + " " + phrase);
            content.accept(doc.body());
            Element footer = div(doc.body(), null).id("footer-pattern");
            footer.appendElement("img").id("footer-pattern-logo").attr("src", "cid:footer-desktop-logo");
            List<EmailFooterActionLink> links = new ArrayList<>();
            if (wiki.relations.contains(Watches.pageWatch(user.name, page.id))) {
                links.add(EmailFooterActionLink.stopWatchingPageLink(wiki.baseUrl, page.id));
            }
            if (wiki.relations.contains(Watches.spaceWatch(user.name, page.spaceKey, null))) {
                links.add(EmailFooterActionLink.stopWatchingSpaceLink(wiki.baseUrl, page.spaceKey));
            }
            links.add(EmailFooterActionLink.manageNotificationsLink(wiki.baseUrl));
            for (EmailFooterActionLink link : links) {
                footer.appendElement("span").addClass("footer-pattern-link").appendElement("a").attr("href", link.url().toString()).text(link.text());
            }
            wiki.mail(user.email, displayName(actor) + " " + phrase, doc.outerHtml(), Map.of(API_HEADER, API));
        }
    }

    /** Users watching the page or its space, but not the one who acted. */
    private static List<Wiki.User> watchers(Wiki.Page page, String actor) {
        // Recipients come from page and space watch relations alone, with no check that they may
        // view the page, whereas real Confluence notifies only users who may view the content.
        Wiki wiki = Wiki.get();
        return wiki.users.values().stream().filter(u -> !u.name.equals(actor)
                && (wiki.relations.contains(Watches.pageWatch(u.name, page.id)) || wiki.relations.contains(Watches.spaceWatch(u.name, page.spaceKey, null)))).toList();
    }

    private static void fileItem(Element body, File file, Wiki.Page page) {
        Element item = div(body, "file-content-list-item");
        Version version = file.latest();
        title(item, preview(file) + file.filename, fileIcon(file), file.filename, null);
        if (version.comment != null) {
            div(item, "confluence-file-notifications-version-comment").appendElement("span").text("Version comment: " + version.comment);
        }
        Element preview = div(item, "confluence-file-notifications-email-preview-cell");
        if (file.contentType.startsWith("image/")) {
            preview.appendElement("img").attr("src", URI.create(Wiki.get().baseUrl).getPath() + "/download/attachments/"
                    + file.pageId + "/" + file.filename + "?version=" + version.number);
        }
        actions(item, "page-link", pageLink(page), page.title);
    }

    private static void title(Element parent, String href, String iconCid, String text, String lozenge) {
        Element title = div(parent, null).id("page-title-pattern");
        title.appendElement("img").id("page-title-pattern-icon-image").attr("src", iconCid);
        title.appendElement("span").id("page-title-pattern-header").appendElement("a").attr("href", href).text(text);
        if (lozenge != null) {
            title.appendElement("span").addClass("aui-lozenge").text(lozenge);
        }
    }

    /** Actions as (kind, href, text) triples; each icon is the plugin's image of that kind. */
    private static void actions(Element parent, String... actions) {
        Element pattern = div(parent, null).id("action-pattern");
        for (int i = 0; i < actions.length; i += 3) {
            Element item = div(pattern, "action-pattern-item");
            item.appendElement("img").attr("src", "cid:" + PLUGIN_KEY + "_file-notifications-" + actions[i] + "-action_icon");
            item.appendElement("a").attr("href", actions[i + 1]).text(actions[i + 2]);
        }
    }

    /** The file-details footer: links as (href, text) pairs, an empty href giving plain text. */
    private static Element details(Element body, String title, String... links) {
        Element details = div(body, "file-details");
        details.appendElement("span").addClass("footer-title-cell").text(title);
        details.appendElement("img").addClass("metadata-icon").attr("src", "cid:file-footer-file-details-icon");
        for (int i = 0; i < links.length; i += 2) {
            Element cell = div(details, "footer-metadata-links").appendElement("span").addClass("metadata-link");
            (links[i].isEmpty() ? cell.appendElement("span") : cell.appendElement("a").attr("href", links[i])).text(links[i + 1]);
        }
        return details;
    }

    private static void avatar(Element parent, String user) {
        Element link = parent.appendElement("a");
        if (user != null) {
            link.attr("href", Wiki.get().baseUrl + "/display/~" + user);
        }
        link.appendElement("img").id("header-avatar-image").attr("src", AttachmentCidHasher.avatarCid(Objects.toString(user, "")));
    }

    private static Element div(Element parent, String cls) {
        Element div = parent.appendElement("div");
        return cls == null ? div : div.addClass(cls);
    }

    private static String displayName(String user) {
        return user == null ? "Anonymous" : Wiki.get().users.get(user).fullName;
    }

    /** A comment body as text, each user link shown as @ and the user's name. */
    private static String text(String body) {
        Document doc = Jsoup.parseBodyFragment(body);
        for (Element link : doc.select("a[data-linked-resource-type=userinfo]")) {
            Wiki.User user = Wiki.get().users.get(link.attr("data-linked-resource-id"));
            link.text("@" + (user == null ? link.text() : user.fullName));
        }
        return doc.text();
    }

    private static String fileIcon(File file) {
        return "cid:file-content-" + file.contentType.split("/")[0] + "-icon";
    }

    private static Wiki.Page page(File file) {
        return Wiki.get().pages.get(file.pageId);
    }

    /** The start of the address of the file's preview on its page. */
    private static String preview(File file) {
        return pageLink(page(file)) + "?preview=%2F" + file.pageId + "%2F" + file.id + "%2F";
    }

    /** The page's address: the readable form when that site feature is on. */
    private static String pageLink(Wiki.Page page) {
        Wiki wiki = Wiki.get();
        String title = URLEncoder.encode(page.title, StandardCharsets.UTF_8);
        return wiki.siteFeatures.contains("confluence.readable.url")
                ? wiki.baseUrl + "/spaces/" + page.spaceKey + "/pages/" + ContentId.of(ContentType.PAGE, page.id).serialise() + "/" + title
                : wiki.baseUrl + "/display/" + page.spaceKey + "/" + title;
    }
}
