// Stand-in for the wiki server's captured outgoing mail, as the email tests read it: messages are
// fetched from the server's outbox into this client's list.
package com.atlassian.confluence.it.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import javax.mail.internet.MimeMessage;

import standin.wiki.Wiki;

public class MailServer {
    private static final long TIMEOUT_MILLIS = 5000;
    private final List<MimeMessage> messages = new ArrayList<>();

    /** Waits until at least count messages were received, or the timeout passed; returns all received so far. */
    public List<MimeMessage> waitForMessages(int count) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (getMessages().size() < count && System.currentTimeMillis() < end) {
            LockSupport.parkNanos(50_000_000);
        }
        return getMessages();
    }

    public List<MimeMessage> getMessages() {
        List<MimeMessage> outbox = Wiki.get().outbox;
        List<MimeMessage> fetched = new ArrayList<>(outbox);
        outbox.removeAll(fetched);
        messages.addAll(fetched);
        return new ArrayList<>(messages);
    }

    /** Drops every message received so far, fetched or not. */
    public void removeAllRecievedMessages() {
        messages.clear();
        Wiki.get().outbox.clear();
    }
}
