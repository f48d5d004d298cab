// Stand-in for the wiki server's RPC global permissions; the server keeps grants under these names.
package com.atlassian.confluence.test.rpc.api.permissions;

public enum GlobalPermission {
    USE_CONFLUENCE, CREATE_SPACE, CONFLUENCE_ADMIN, SYSTEM_ADMIN
}
