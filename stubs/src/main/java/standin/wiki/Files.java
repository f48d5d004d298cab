// The stand-in wiki server's files: attachments of pages with their versions, comments on file versions,
// and the notification mail that their changes send.
package standin.wiki;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Files {
    public static final Map<Long, File> files = new ConcurrentHashMap<>();
    public static final Map<Long, Comment> comments = new ConcurrentHashMap<>();

    private Files() {
    }

    public record Upload(String filename, String contentType, byte[] data, String comment) {
    }

    public static final class Version {
        public final int number;
        public final byte[] data;
        public String comment;

        Version(int number, byte[] data, String comment) {
            this.number = number;
            this.data = data;
            this.comment = comment;
        }
    }

    public static final class File {
        public final long id = Wiki.get().nextId();
        public final long pageId;
        public final String filename;
        public final String contentType;
        public final List<Version> versions = new CopyOnWriteArrayList<>();

        File(long pageId, String filename, String contentType) {
            this.pageId = pageId;
            this.filename = filename;
            this.contentType = contentType;
        }

        public Version latest() {
            return versions.get(versions.size() - 1);
        }

        public Version version(int number) {
            return versions.stream().filter(v -> v.number == number).findFirst().orElseThrow();
        }
    }

    public static final class Comment {
        public final long id = Wiki.get().nextId();
        public final long fileId;
        public final int version;
        /** 0 for a root comment. */
        public final long parentId;
        public final String author;
        public String body;
        public boolean resolved;

        Comment(long fileId, int version, long parentId, String author, String body) {
            this.fileId = fileId;
            this.version = version;
            this.parentId = parentId;
            this.author = author;
            this.body = body;
        }
    }

    /** The page's file of that name, or null. */
    public static File find(long pageId, String filename) {
        return files.values().stream().filter(f -> f.pageId == pageId && f.filename.equals(filename)).findFirst().orElse(null);
    }

    /** Adds new files to the page, for a user who may attach files in its space; one mail tells of all of them. */
    public static List<File> add(String actor, long pageId, List<Upload> uploads) {
        Wiki.Page page = Wiki.get().pages.get(pageId);
        if (!Wiki.get().hasSpacePermission(actor, page.spaceKey, "ATTACHMENT_CREATE")) {
            throw new SecurityException(actor + " may not attach files in " + page.spaceKey);
        }
        List<File> added = new ArrayList<>();
        for (Upload upload : uploads) {
            File file = new File(pageId, upload.filename(), upload.contentType());
            file.versions.add(new Version(1, upload.data(), upload.comment()));
            files.put(file.id, file);
            added.add(file);
        }
        FileMail.filesAdded(actor, added);
        return added;
    }

    /** Stores new data as the next version; a minor edit or a hidden file sends no mail. */
    public static Version update(String actor, File file, byte[] data, String comment, boolean minorEdit, boolean hidden) {
        Version previous = file.latest();
        Version version = new Version(previous.number + 1, data, comment);
        file.versions.add(version);
        if (!minorEdit && !hidden) {
            FileMail.versionUploaded(actor, file, previous);
        }
        return version;
    }

    public static void remove(String actor, File file) {
        files.remove(file.id);
        comments.values().removeIf(c -> c.fileId == file.id);
        FileMail.fileEvent(actor, file, "removed a file from a page");
    }

    public static void removeVersion(String actor, File file, int number) {
        file.versions.remove(file.version(number));
        comments.values().removeIf(c -> c.fileId == file.id && c.version == number);
        FileMail.fileEvent(actor, file, "removed a version of a file");
    }

    /** A comment on a version, by a user who may comment in the page's space. */
    public static Comment comment(String actor, File file, int version, long parentId, String body, boolean resolved) {
        if (!Wiki.get().hasSpacePermission(actor, Wiki.get().pages.get(file.pageId).spaceKey, "COMMENT")) {
            throw new SecurityException(actor + " may not comment");
        }
        Comment comment = new Comment(file.id, version, parentId, actor, body);
        comment.resolved = resolved;
        comments.put(comment.id, comment);
        FileMail.commentEvent(actor, comment, parentId == 0 ? "commented on a file" : "replied to a comment");
        FileMail.mentions(actor, comment);
        return comment;
    }

    public static void deleteComment(String actor, Comment comment) {
        comments.remove(comment.id);
        FileMail.commentEvent(actor, comment, "deleted a comment on a file");
    }

    /** Changes the body when one is given, and the resolved state; resolving sends mail. */
    public static void updateComment(String actor, Comment comment, String body, boolean resolved) {
        if (body != null) {
            comment.body = body;
        }
        boolean resolving = resolved && !comment.resolved;
        comment.resolved = resolved;
        if (resolving) {
            FileMail.commentEvent(actor, comment, "resolved a comment on a file");
        }
    }

    /** The comments on a version that are not resolved. */
    public static long unresolved(File file, int version) {
        return comments.values().stream().filter(c -> c.fileId == file.id && c.version == version && !c.resolved).count();
    }
}
