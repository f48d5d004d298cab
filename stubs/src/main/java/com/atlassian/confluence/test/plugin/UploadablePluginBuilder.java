// Stand-in for the wiki server's test-side builder of an uploadable plugin from classpath resources and classes.
package com.atlassian.confluence.test.plugin;

import java.util.ArrayList;
import java.util.List;

public class UploadablePluginBuilder {
    private final String key;
    private String descriptor;
    private final List<Class<?>> classes = new ArrayList<>();

    public UploadablePluginBuilder(String key, String name) {
        this.key = key;
    }

    /** The one resource the suites add is the plugin's descriptor, the only one the server reads. */
    public UploadablePluginBuilder addClasspathResource(String name, String classpathResource) {
        descriptor = classpathResource;
        return this;
    }

    public UploadablePluginBuilder addJavaClass(Class<?> type) {
        classes.add(type);
        return this;
    }

    public UploadablePlugin buildUploadablePlugin() {
        return new UploadablePlugin(key, descriptor, classes);
    }
}
