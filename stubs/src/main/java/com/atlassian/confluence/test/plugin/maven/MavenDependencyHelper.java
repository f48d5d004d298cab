// Stand-in for the wiki server's test-side resolver of Maven artifacts: an artifact resolves to the
// stand-in descriptor of its plugin, plugins/{artifactId}.xml on the classpath.
package com.atlassian.confluence.test.plugin.maven;

public class MavenDependencyHelper {
    public static MavenDependency resolve(String groupId, String artifactId, String version) {
        return new MavenDependency("plugins/" + artifactId + ".xml");
    }
}
