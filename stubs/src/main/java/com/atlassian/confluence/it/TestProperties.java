// Stand-in for the wiki server's test properties: base URLs and settings of the instances under test.
package com.atlassian.confluence.it;

import java.net.URI;

import standin.wiki.Wiki;

public class TestProperties {
    /** Every instance is the one stand-in server. */
    public static String getBaseUrl(int instance) {
        return Wiki.get().baseUrl;
    }

    /** The context path is the path of the server's base URL; other names are read from system properties. */
    public static String getTestProperty(String name) {
        return name.equals("context.confluence.path") ? URI.create(Wiki.get().baseUrl).getPath() : System.getProperty(name);
    }
}
