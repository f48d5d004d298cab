// Stand-in for the wiki server's test attachment model and its builder.
package com.atlassian.confluence.it;

public class Attachment {
    private long id;
    private long pageId;
    private String filename;
    private String contentType;
    private byte[] data;
    private String comment;
    private int version = 1;
    private boolean minorEdit;
    private boolean hidden;

    private Attachment() {
    }

    public static AttachmentBuilder builder() {
        return new AttachmentBuilder(new Attachment());
    }

    public long getId() {
        return id;
    }

    /** The title of an attachment is its file name. */
    public String getTitle() {
        return filename;
    }

    public String getFilename() {
        return filename;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** Takes the id, page and version that the server gave the attachment. */
    public void stored(long id, long pageId, int version) {
        this.id = id;
        this.pageId = pageId;
        this.version = version;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getData() {
        return data;
    }

    public String getComment() {
        return comment;
    }

    public boolean isMinorEdit() {
        return minorEdit;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** Path below the context path. */
    public String getDownloadUrl() {
        return "/download/attachments/" + pageId + "/" + filename;
    }

    public static class AttachmentBuilder {
        private final Attachment attachment;

        private AttachmentBuilder(Attachment attachment) {
            this.attachment = attachment;
        }

        public static AttachmentBuilder from(Attachment source) {
            Attachment copy = new Attachment();
            copy.id = source.id;
            copy.pageId = source.pageId;
            copy.filename = source.filename;
            copy.contentType = source.contentType;
            copy.data = source.data;
            copy.comment = source.comment;
            copy.version = source.version;
            copy.minorEdit = source.minorEdit;
            copy.hidden = source.hidden;
            return new AttachmentBuilder(copy);
        }

        public AttachmentBuilder filename(String filename) {
            attachment.filename = filename;
            return this;
        }

        public AttachmentBuilder contentType(String contentType) {
            attachment.contentType = contentType;
            return this;
        }

        public AttachmentBuilder data(byte[] data) {
            attachment.data = data;
            return this;
        }

        public AttachmentBuilder comment(String comment) {
            attachment.comment = comment;
            return this;
        }

        public AttachmentBuilder minorEdit(boolean minorEdit) {
            attachment.minorEdit = minorEdit;
            return this;
        }

        public AttachmentBuilder hidden(boolean hidden) {
            attachment.hidden = hidden;
            return this;
        }

        public Attachment build() {
            return from(attachment).attachment;
        }
    }
}
