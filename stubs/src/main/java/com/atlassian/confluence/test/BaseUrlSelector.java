// Stand-in for the wiki server's base-URL selector: answers the stand-in server's base URL.
package com.atlassian.confluence.test;

import standin.wiki.Wiki;

public class BaseUrlSelector {
    public String getBaseUrl() {
        return Wiki.get().baseUrl;
    }
}
