// Stand-in for the wiki server's test-side plugin helper.
package com.atlassian.confluence.test.plugin;

public interface PluginHelper {
    void installPlugin(UploadablePlugin plugin);
}
