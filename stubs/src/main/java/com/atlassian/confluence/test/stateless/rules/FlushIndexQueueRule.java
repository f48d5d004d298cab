// Stand-in for the wiki server's test library rule: flushes the index queue after each test. The
// stand-in server applies every change at once, so its queue is always empty.
package com.atlassian.confluence.test.stateless.rules;

import org.junit.rules.ExternalResource;

public class FlushIndexQueueRule extends ExternalResource {
    public void flushIndexQueue() {
    }
}
