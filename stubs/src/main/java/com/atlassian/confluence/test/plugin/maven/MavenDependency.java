// Stand-in for the wiki server's test-side resolved Maven artifact: the descriptor resource of its plugin.
package com.atlassian.confluence.test.plugin.maven;

public class MavenDependency {
    private final String descriptor;

    public MavenDependency(String descriptor) {
        this.descriptor = descriptor;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
