// Stand-in for the wiki server's view-attachments action of a page, as the tests drive it in the browser session.
package com.atlassian.confluence.it.content;

import com.atlassian.confluence.notifications.visualregression.AbstractEmailAcceptanceTest.Logins;

import standin.wiki.Files;

public class ViewAttachmentsBean {
    private final long pageId;

    private ViewAttachmentsBean(long pageId) {
        this.pageId = pageId;
    }

    public static ViewAttachmentsBean viewAttachments(long pageId) {
        return new ViewAttachmentsBean(pageId);
    }

    /** Removes the version as the user logged in to the browser session. */
    public void removeVersion(String filename, int version) {
        Files.removeVersion(Logins.browserUser, Files.find(pageId, filename), version);
    }
}
