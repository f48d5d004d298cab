// Stand-in for the wiki server's URL builder: the URL it is given, kept as written.
package com.atlassian.confluence.web;

public class UrlBuilder {
    private final String url;

    public UrlBuilder(String url) {
        this.url = url;
    }

    public String toUrl() {
        return url;
    }
}
