// Stand-in for the wiki server's options of a content save.
package com.atlassian.confluence.core;

public interface SaveContext {
    boolean isUpdateLastModifier();
}
