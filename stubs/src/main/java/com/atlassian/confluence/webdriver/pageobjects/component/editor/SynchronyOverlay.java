// Stand-in for the collaborative editor's overlay: avatars of the windows editing the same draft.
package com.atlassian.confluence.webdriver.pageobjects.component.editor;

import com.atlassian.confluence.webdriver.pageobjects.PageObject;
import com.atlassian.pageobjects.elements.query.Poller;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;

public class SynchronyOverlay extends PageObject {
    public void waitUntilAvatarListVisible(long timeoutMillis) {
        waitUntilVisible(By.cssSelector("#avatar-list .avatar"), timeoutMillis);
    }

    public void waitUntilPresenceButtonVisible(long timeoutMillis) {
        waitUntilVisible(By.id("presence-button"), timeoutMillis);
    }

    public void clickPresenceButton() {
        finder.find(By.id("presence-button")).click();
    }

    public void waitUntilMoreAvatarDialogVisible() {
        Poller.waitUntilTrue(finder.find(By.id("more-avatars-dialog")).timed().isVisible());
    }

    private void waitUntilVisible(By by, long timeoutMillis) {
        Poller.waitUntil(null, finder.find(by).timed().isVisible(), Matchers.is(true), Poller.by(timeoutMillis));
    }
}
