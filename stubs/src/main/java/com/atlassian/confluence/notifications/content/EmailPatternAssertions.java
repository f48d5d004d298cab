// Stand-in for the wiki server's mail pattern assertions: match the header, title, action and footer
// patterns of a mail's HTML. Link targets are compared without their analytics parameters.
package com.atlassian.confluence.notifications.content;

import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import static com.atlassian.confluence.notifications.content.AnalyticsUrlRemover.removeAnalytics;
import static org.junit.Assert.assertEquals;

public class EmailPatternAssertions {
    /** #header-pattern: .header-avatar a > img#header-avatar-image, and #header-text-container. */
    public void assertHeaderPattern(Document email, EmailHeader header) {
        Element pattern = single(email, "#header-pattern");
        assertEquals(header.avatarUri(), removeAnalytics(pattern.select(".header-avatar a").attr("href")));
        assertEquals(header.avatarCid(), pattern.select("#header-avatar-image").attr("src"));
        assertEquals(header.title(), pattern.select("#header-text-container").text());
    }

    /** #page-title-pattern: img#page-title-pattern-icon-image and #page-title-pattern-header a. */
    public void assertPageTitlePattern(Document email, EmailPageTitle title) {
        Element pattern = single(email, "#page-title-pattern");
        assertEquals(title.iconCid(), pattern.select("#page-title-pattern-icon-image").attr("src"));
        Elements link = pattern.select("#page-title-pattern-header a");
        assertEquals(title.titleUri(), removeAnalytics(link.attr("href")));
        assertEquals(title.title(), link.text());
    }

    /** #action-pattern: one .action-pattern-item per action, each with an img and an a. */
    public void assertActionPattern(Document email, List<EmailActionLink> actions) {
        Element pattern = single(email, "#action-pattern");
        assertEquals(actions, pattern.select(".action-pattern-item").stream()
                .map(item -> new EmailActionLink(removeAnalytics(item.select("a").attr("href")),
                        item.select("img").attr("src"), item.select("a").text()))
                .toList());
    }

    /** #footer-pattern: img#footer-pattern-logo and one a per .footer-pattern-link. */
    public void assertFooterPattern(Document email, EmailFooter footer) {
        Element pattern = single(email, "#footer-pattern");
        assertEquals(footer.logoCid(), pattern.select("#footer-pattern-logo").attr("src"));
        assertEquals(footer.actions(), pattern.select(".footer-pattern-link a").stream()
                .map(link -> new EmailFooterActionLink(removeAnalytics(link.attr("href")), link.text()))
                .toList());
    }

    private static Element single(Document email, String selector) {
        Elements found = email.select(selector);
        assertEquals(selector, 1, found.size());
        return found.first();
    }
}
