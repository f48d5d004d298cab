// Stand-in for the wiki server's RPC test client: sessions as the admin.
package com.atlassian.confluence.test.rpc.api;

public class ConfluenceRpcClient {
    public ConfluenceRpcSession getAdminSession() {
        return new ConfluenceRpcSession();
    }
}
