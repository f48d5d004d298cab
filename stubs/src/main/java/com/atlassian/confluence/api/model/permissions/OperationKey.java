// Stand-in for the wiki server's operation keys.
package com.atlassian.confluence.api.model.permissions;

public enum OperationKey {
    READ, UPDATE, CREATE, DELETE
}
