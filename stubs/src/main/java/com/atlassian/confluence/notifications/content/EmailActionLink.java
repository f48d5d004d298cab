// Stand-in for the wiki server's mail action link: target, icon cid and text.
package com.atlassian.confluence.notifications.content;

import java.net.URI;

public record EmailActionLink(URI url, String iconCid, String text) {
}
