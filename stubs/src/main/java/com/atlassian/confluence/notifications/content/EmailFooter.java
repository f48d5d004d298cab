// Stand-in for the wiki server's mail footer pattern: its links and logo cid.
package com.atlassian.confluence.notifications.content;

import java.util.List;

public record EmailFooter(List<EmailFooterActionLink> actions, String logoCid) {
}
