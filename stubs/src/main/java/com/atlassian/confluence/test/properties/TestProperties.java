// Stand-in for the wiki server's test properties: names the stand-in server's default users group.
package com.atlassian.confluence.test.properties;

import standin.wiki.Wiki;

public final class TestProperties {
    public static final String DEFAULT_USERS_GROUP = Wiki.USERS_GROUP;

    private TestProperties() {
    }
}
