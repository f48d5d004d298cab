// Stand-in for the wiki server's kinds of operation target.
package com.atlassian.confluence.api.model.permissions;

public enum TargetType {
    PAGE
}
