// Stand-in for the wiki server's mail header pattern: author avatar link, avatar cid and header text.
package com.atlassian.confluence.notifications.content;

import java.net.URI;

public record EmailHeader(URI avatarUri, String avatarCid, String title) {
}
