// Stand-in for the wiki server's notification manager. No suite reads watches, so the stand-in keeps none.
package com.atlassian.confluence.core;

import com.atlassian.user.User;

import org.springframework.stereotype.Component;

@Component
public class NotificationManager {
    public void removeAllNotificationsForUser(User user) {
    }
}
