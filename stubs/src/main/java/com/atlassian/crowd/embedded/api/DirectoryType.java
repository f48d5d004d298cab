// Stand-in for the wiki server's kinds of user directory.
package com.atlassian.crowd.embedded.api;

public enum DirectoryType {
    INTERNAL
}
