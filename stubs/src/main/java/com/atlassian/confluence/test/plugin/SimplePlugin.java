// Stand-in for the wiki server's test-side handle of an installed plugin, by key.
package com.atlassian.confluence.test.plugin;

public class SimplePlugin implements Plugin {
    private final String key;

    public SimplePlugin(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
