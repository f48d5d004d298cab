// Stand-in for the wiki server's base event: an event object with its source.
package com.atlassian.confluence.event.events;

import java.util.EventObject;

public abstract class ConfluenceEvent extends EventObject {
    public ConfluenceEvent(Object source) {
        super(source);
    }
}
