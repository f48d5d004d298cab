// Stand-in for the wiki server's mail footer links: stop watching and manage notifications.
package com.atlassian.confluence.notifications.content;

import java.net.URI;

public record EmailFooterActionLink(URI url, String text) {
    public static EmailFooterActionLink stopWatchingPageLink(String baseUrl, long pageId) {
        return new EmailFooterActionLink(URI.create(baseUrl + "/notifications/stop-watching?pageId=" + pageId), "Stop watching page");
    }

    public static EmailFooterActionLink stopWatchingSpaceLink(String baseUrl, String spaceKey) {
        return new EmailFooterActionLink(URI.create(baseUrl + "/notifications/stop-watching?spaceKey=" + spaceKey), "Stop watching space");
    }

    public static EmailFooterActionLink manageNotificationsLink(String baseUrl) {
        return new EmailFooterActionLink(URI.create(baseUrl + "/notifications/manage"), "Manage notifications");
    }
}
