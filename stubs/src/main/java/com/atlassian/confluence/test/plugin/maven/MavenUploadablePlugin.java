// Stand-in for the wiki server's test-side plugin uploaded from a Maven artifact: the artifact's stand-in
// descriptor, which the server reads like any other.
package com.atlassian.confluence.test.plugin.maven;

import com.atlassian.confluence.test.plugin.UploadablePlugin;

import java.util.List;

public class MavenUploadablePlugin extends UploadablePlugin {
    public MavenUploadablePlugin(String key, String name, MavenDependency dependency) {
        super(key, dependency.getDescriptor(), List.of());
    }
}
