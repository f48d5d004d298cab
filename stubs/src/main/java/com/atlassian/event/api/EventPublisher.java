// Stand-in for the wiki server's event publisher: listeners register and unregister with it.
package com.atlassian.event.api;

public interface EventPublisher {
    void register(Object listener);

    void unregister(Object listener);
}
