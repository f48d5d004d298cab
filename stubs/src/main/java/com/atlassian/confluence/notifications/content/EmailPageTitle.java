// Stand-in for the wiki server's mail title pattern: title link, icon cid and title text.
package com.atlassian.confluence.notifications.content;

import java.net.URI;

public record EmailPageTitle(URI titleUri, String iconCid, String title) {
}
