// Stand-in for the wiki server's older RPC test helper and its admin, notification and attachment parts.
package com.atlassian.confluence.it.rpc;

import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.it.Attachment;
import com.atlassian.confluence.it.Page;
import com.atlassian.confluence.it.Space;
import com.atlassian.confluence.it.SpacePermission;
import com.atlassian.confluence.it.User;

import java.util.Arrays;
import java.util.List;

import standin.wiki.Files;
import standin.wiki.Watches;
import standin.wiki.Wiki;

/** Calls act on the stand-in server as the logged-in user, or anonymously after logging out. */
public class WikiRpc {
    public final Admin admin = new Admin();
    public final Notifications notifications = new Notifications();
    public final Attachments attachments = new Attachments();
    private final DarkFeaturesHelper darkFeaturesHelper = new DarkFeaturesHelper();
    private String user;

    public void logIn(User user) {
        if (Wiki.get().userFor(user.getName(), user.getPassword()) == null) {
            throw new IllegalArgumentException("Bad credentials for " + user.getName());
        }
        this.user = user.getName();
    }

    public void logOut() {
        user = null;
    }

    public void useAnonymously() {
        user = null;
    }

    public void createPage(Page page) {
        Wiki.Page created = Wiki.get().addPage(page.getSpace().getKey(), page.getTitle(), "");
        created.author = user;
        page.setId(created.id);
    }

    public void createAttachment(Page page, Attachment attachment) {
        attachments.addAttachments(page.getContentId(), attachment);
    }

    public void removeAttachment(long pageId, String filename) {
        Files.remove(user, Files.find(pageId, filename));
    }

    public void grantAllPermissionsExceptAdmin(User user, Space space) {
        Wiki wiki = Wiki.get();
        for (com.atlassian.confluence.test.rpc.api.permissions.SpacePermission permission
                : com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.REGULAR_PERMISSIONS) {
            wiki.grant(wiki.spaces.get(space.getKey()), user.getName(), permission.name());
        }
    }

    /** A user's id is the user name. */
    public UserInformation getUserInformation(User user) {
        return new UserInformation(Wiki.get().users.get(user.getName()).name);
    }

    public DarkFeaturesHelper getDarkFeaturesHelper() {
        return darkFeaturesHelper;
    }

    public static class Admin {
        public final Permissions permissions = new Permissions();
    }

    public static class Permissions {
        public void enableAnonymousUseConfluence() {
            Wiki.get().anonymousAccess = true;
        }

        public void addSpaceAnonymousPermissions(String spaceKey, SpacePermission permission) {
            Wiki.get().spaces.get(spaceKey).anonymousPermissions.add(permission.name());
        }
    }

    /** Watches are the server's relations "user:watch:pageId" and "user:watch-space:spaceKey". */
    public static class Notifications {
        public void watchPageForUser(Page page, User user) {
            Wiki.get().relations.add(Watches.pageWatch(user.getName(), page.getId()));
        }

        public void unwatchPageForUser(Page page, User user) {
            Wiki.get().relations.remove(Watches.pageWatch(user.getName(), page.getId()));
        }

        public void watchSpace(User user, Space space) {
            Wiki.get().relations.add(Watches.spaceWatch(user.getName(), space.getKey(), null));
        }
    }

    public class Attachments {
        /** Uploads the attachment's data as a new version of the stored file; returns the new version. */
        public Attachment updateData(Attachment attachment) {
            Files.File file = Files.files.get(attachment.getId());
            Files.Version version = Files.update(user, file, attachment.getData(), attachment.getComment(),
                    attachment.isMinorEdit(), attachment.isHidden());
            Attachment updated = Attachment.AttachmentBuilder.from(attachment).build();
            updated.stored(file.id, file.pageId, version.number);
            return updated;
        }

        /** Changes the comment of the stored file's current version. */
        public void updateAttachment(Attachment attachment) {
            Files.files.get(attachment.getId()).latest().comment = attachment.getComment();
        }

        public List<Attachment> addAttachments(ContentId pageId, Attachment... attachments) {
            List<Files.File> files = Files.add(user, pageId.asLong(), Arrays.stream(attachments)
                    .map(a -> new Files.Upload(a.getFilename(), a.getContentType(), a.getData(), a.getComment())).toList());
            for (int i = 0; i < attachments.length; i++) {
                Files.File file = files.get(i);
                attachments[i].stored(file.id, file.pageId, file.latest().number);
            }
            return Arrays.asList(attachments);
        }
    }

    /** Site features ("dark features") of the server. */
    public static class DarkFeaturesHelper {
        public void enableSiteFeatures(String... features) {
            Wiki.get().siteFeatures.addAll(Arrays.asList(features));
        }

        /** Turns the features on for the site, as the given user. */
        public void loadEnabledSiteFeatures(User user, String[] features) {
            enableSiteFeatures(features);
        }

        public void disableSiteFeature(String feature) {
            Wiki.get().siteFeatures.remove(feature);
        }

        public boolean isSiteFeatureEnabled(String feature) {
            return Wiki.get().siteFeatures.contains(feature);
        }
    }

    public static class UserInformation {
        private final String id;

        public UserInformation(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
