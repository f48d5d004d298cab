// Stand-in for the wiki server's event fired when a page created from a blueprint is saved.
package com.atlassian.confluence.plugins.createcontent.api.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class BlueprintPageCreateEvent extends ConfluenceEvent {
    public BlueprintPageCreateEvent(Object source) {
        super(source);
    }
}
