// Stand-in for the wiki server's notification manager: the pages each user watches (a page's creator watches it
// once it is saved with notifications on).
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class NotificationManager {
    private final Map<String, Set<Long>> watchedPageIds = new ConcurrentHashMap<>();

    public void addContentNotification(ConfluenceUser user, Page page) {
        watchedPageIds.computeIfAbsent(user.getKey().getStringValue(), k -> ConcurrentHashMap.newKeySet()).add(page.getId());
    }

    public void removeAllNotificationsForUser(User user) {
        watchedPageIds.remove(((ConfluenceUser) user).getKey().getStringValue());
    }
}
