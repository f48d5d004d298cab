// Stand-in for the wiki server's user directory.
package com.atlassian.crowd.embedded.api;

public interface Directory {
    Long getId();
}
