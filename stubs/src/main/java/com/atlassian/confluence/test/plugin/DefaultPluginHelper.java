// Stand-in for the wiki server's test-side plugin helper over its RPC client.
package com.atlassian.confluence.test.plugin;

import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;

public class DefaultPluginHelper implements PluginHelper {
    private final ConfluenceRpcClient rpcClient;

    public DefaultPluginHelper(ConfluenceRpcClient rpcClient, ConfluenceRestClient restClient) {
        this.rpcClient = rpcClient;
    }

    public void installPlugin(UploadablePlugin plugin) {
        rpcClient.getAdminSession().getPluginComponent().installPlugin(plugin);
    }
}
