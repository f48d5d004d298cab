// Stand-in for the wiki server's test-side facade over its outgoing mail: reads messages from the
// server's outbox, oldest first.
package com.atlassian.confluence.test.mail;

import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;

import java.util.List;
import java.util.concurrent.locks.LockSupport;

import javax.mail.internet.MimeMessage;

import standin.wiki.Wiki;

public class MailFacade {
    private static final long TIMEOUT_MILLIS = 10000;

    public MailFacade(ConfluenceRpcClient rpcClient, ConfluenceRestClient restClient) {
    }

    /** Starts capturing: mail sent before now is dropped. */
    public void start() {
        Wiki.get().outbox.clear();
    }

    /** The stand-in's capture is the server's outbox itself: there is nothing to stop. */
    public void stop() {
    }

    /** The stand-in server sends its mail at once: its queue is always empty. */
    public void flushMailQueue() {
    }

    /** Takes the oldest message from the outbox, waiting for one to be sent. */
    public MimeMessage waitForMessage() {
        List<MimeMessage> outbox = Wiki.get().outbox;
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (outbox.isEmpty()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No mail was sent");
            }
            LockSupport.parkNanos(50_000_000);
        }
        return outbox.remove(0);
    }
}
