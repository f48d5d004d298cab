// Stand-in for the wiki server's remover of the analytics parameters that mail links carry.
package com.atlassian.confluence.notifications.content;

import java.net.URI;
import java.util.Arrays;
import java.util.stream.Collectors;

public class AnalyticsUrlRemover {
    /**
     * Drops the query parameters named "src", "src.*" or "utm_*"; the rest of the URL is kept as
     * written, so it equals a URL built without them.
     */
    public static URI removeAnalytics(String url) {
        int hash = url.indexOf('#');
        String fragment = hash < 0 ? "" : url.substring(hash);
        String rest = hash < 0 ? url : url.substring(0, hash);
        int question = rest.indexOf('?');
        if (question < 0) {
            return URI.create(url);
        }
        String query = Arrays.stream(rest.substring(question + 1).split("&"))
                .filter(parameter -> !isAnalytics(parameter.split("=", 2)[0]))
                .collect(Collectors.joining("&"));
        return URI.create(rest.substring(0, question) + (query.isEmpty() ? "" : "?" + query) + fragment);
    }

    private static boolean isAnalytics(String name) {
        return name.equals("src") || name.startsWith("src.") || name.startsWith("utm_");
    }
}
