// Stand-in for the wiki server's test-side plugin that can be uploaded: its key, descriptor resource and classes.
package com.atlassian.confluence.test.plugin;

import java.util.List;

public class UploadablePlugin implements Plugin {
    private final String key;
    private final String descriptor;
    private final List<Class<?>> classes;

    public UploadablePlugin(String key, String descriptor, List<Class<?>> classes) {
        this.key = key;
        this.descriptor = descriptor;
        this.classes = classes;
    }

    public String getKey() {
        return key;
    }

    /** The classpath resource of the plugin's descriptor. */
    public String getDescriptor() {
        return descriptor;
    }

    public List<Class<?>> getClasses() {
        return classes;
    }
}
