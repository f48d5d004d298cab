// Stand-in for the wiki server's test-side plugin handle: a plugin known by its key.
package com.atlassian.confluence.test.plugin;

public interface Plugin {
    String getKey();
}
